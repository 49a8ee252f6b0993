/*
 * Launches one spore bolt projectile built from the spell's values, unless the bound-spell
 * override handles the cast. The spore parameters are not read here; they reach the projectile
 * through configure(values).
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.CraftedSporeBoltProjectile;
import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;

/** Advanced - a single bolt that releases homing spores; the spore behaviour lives in CraftedSporeBoltProjectile. */
public class SporeBoltSpellTemplate implements SpellMakerTemplate {

    @Override public String id() { return "spore_bolt"; }
    @Override public TemplateCategory category() { return TemplateCategory.ADVANCED; }
    @Override public String displayName() { return "Spore Bolt"; }

    @Override
    public List<ParamDef> params() {
        // An ArrayList copy, so the shared spell-only parameters can be appended after it.
        List<ParamDef> p = new ArrayList<>(List.of(
                ParamDef.itemParam("mainVisual", "minecraft:slime_ball", "Visual"),
                ParamDef.particleParam("particle", "minecraft:spore_blossom_air", "Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:nature", "School"),
                ParamDef.intParam("sporeCount", 6, "Number of Spores (1-16)"),
                ParamDef.floatParam("sporeSearchRadius", 14f, "Radius to Find Spore Targets"),
                ParamDef.floatParam("damage", 5f, "Damage Per Spore"),
                ParamDef.floatParam("radius", 1.5f, "Spore Explosion Radius"),
                ParamDef.floatParam("turnStrength", 0.35f, "Spore Turn Strength (0-1)"),
                ParamDef.intParam("homingLifetimeTicks", 70, "Spore Lifetime (ticks)"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")));
        p.addAll(SpellMakerUtil.spellOnlyParams());
        return p;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        // A true result from the override helper means the bolt is never created.
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) return;

        CraftedSporeBoltProjectile bolt = new CraftedSporeBoltProjectile(level, caster);
        // Parameters and model id are set before the bolt is handed to launch, so it is fully
        // configured when passed on.
        bolt.configure(values);
        bolt.setModelId(values.getString("mainVisualModel", ""));
        // This class computes no direction or position itself; the shared
        // ImpactSpellTemplate.launch helper receives the level, caster and configured bolt.
        ImpactSpellTemplate.launch(level, caster, bolt);
    }
}
