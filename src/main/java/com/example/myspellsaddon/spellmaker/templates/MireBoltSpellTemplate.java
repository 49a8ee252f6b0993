/*
 * Builds a CraftedMireBoltProjectile, hands it the full ParamValues through configure, sets its
 * model id and passes it to ImpactSpellTemplate.launch. This template reads none of the field
 * settings itself; the projectile's configure is where they go.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.CraftedMireBoltProjectile;
import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;

/**
 * SPELLMAKER: "Mire Bolt" — launches a projectile that, on impact, becomes a
 * mud field: it grows outward up to a max radius, holds there for a
 * configurable duration, then fades. Anything inside keeps only a fraction of
 * its velocity, with damage per interval as a separate setting. Optionally
 * also applies damage-over-time via the "damageOverTime" toggle.
 */
public class MireBoltSpellTemplate implements SpellMakerTemplate {

    @Override
    public String id() {
        return "mire_bolt";
    }

    @Override
    public TemplateCategory category() {
        return TemplateCategory.SUMMON;
    }

    @Override
    public String displayName() {
        return "Mire Bolt";
    }

    @Override
    public List<ParamDef> params() {
        // Defines the keys and defaults the editor offers; they reach the projectile only through
        // bolt.configure(values).
        List<ParamDef> defs = new ArrayList<>(List.of(
                ParamDef.itemParam("mainVisual", "minecraft:clay_ball", "Visual"),
                ParamDef.particleParam("particle", "minecraft:falling_honey", "Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:nature", "School"),
                ParamDef.floatParam("startRadius", 1.5F, "Radius at Impact"),
                ParamDef.floatParam("maxRadius", 5.0F, "Radius Once Fully Grown"),
                ParamDef.intParam("growTicks", 30, "Ticks to Reach Full Size"),
                ParamDef.intParam("holdTicks", 80, "Ticks Held at Full Size Before Fading"),
                ParamDef.floatParam("slowFactor", 0.4F, "Velocity Kept by Anything Inside (0-1)"),
                ParamDef.floatParam("tickDamage", 2.0F, "Damage Per Interval"),
                ParamDef.intParam("damageIntervalTicks", 10, "Damage Interval"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")));
        defs.addAll(SpellMakerUtil.spellOnlyParams());
        return defs;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        // When the bound-spell override reports true, no projectile is created.
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) {
            return;
        }
        CraftedMireBoltProjectile bolt = new CraftedMireBoltProjectile(level, caster);
        bolt.configure(values);
        // The model id is read from the mainVisualModel key, which defaults to an empty string
        // when absent.
        bolt.setModelId(values.getString("mainVisualModel", ""));
        // Launching goes through ImpactSpellTemplate's static helper, so this projectile is fired
        // the same way as that template's.
        ImpactSpellTemplate.launch(level, caster, bolt);
    }
}
