/*
 * Creates a revenant bolt projectile for the caster, hands it the full parameter set, and launches
 * it through ImpactSpellTemplate's shared launch routine. None of the numeric parameters declared
 * here are read in this class. They reach the bolt only through configure, and the model id is
 * copied separately.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.CraftedRevenantBoltProjectile;
import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;

/** Revenant Bolt (Advanced): a bolt that comes back after its blast a configurable number of times. */
public class RevenantBoltSpellTemplate implements SpellMakerTemplate {
    @Override public String id() { return "revenant_bolt"; }
    @Override public TemplateCategory category() { return TemplateCategory.ADVANCED; }
    @Override public String displayName() { return "Revenant Bolt"; }

    @Override
    public List<ParamDef> params() {
        // Mutable copy so the shared spell-only parameters can be appended.
        List<ParamDef> p = new ArrayList<>(List.of(
                ParamDef.itemParam("mainVisual", "minecraft:fire_charge", "Visual"),
                ParamDef.particleParam("particle", "minecraft:soul_fire_flame", "Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:blood", "School"),
                ParamDef.floatParam("damage", 12.0F, "First Blast Damage"),
                ParamDef.floatParam("radius", 3.0F, "Blast Radius"),
                ParamDef.intParam("revivals", 2, "Times It Comes Back (1-8)"),
                ParamDef.floatParam("revivalFalloff", 0.7F, "Damage Multiplier Per Revival"),
                ParamDef.intParam("reviveDelayTicks", 15, "Delay Before Each Revival (ticks)"),
                ParamDef.floatParam("revivalSpeed", 1.2F, "Homing Speed After Revival (blocks/tick)"),
                ParamDef.floatParam("turnStrength", 0.35F, "Homing Turn Strength (0-1)"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")
        ));
        p.addAll(SpellMakerUtil.spellOnlyParams());
        return p;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        // When a bound-spell override handles the cast, no bolt is created.
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) return;
        CraftedRevenantBoltProjectile bolt = new CraftedRevenantBoltProjectile(level, caster);
        // Configuration is done before launch, so the bolt already carries its settings when it
        // enters the world.
        bolt.configure(values);
        // Read under the key mainVisualModel with an empty-string default.
        bolt.setModelId(values.getString("mainVisualModel", ""));
        // Aiming and spawning are delegated to the same launch helper the impact template uses.
        ImpactSpellTemplate.launch(level, caster, bolt);
    }
}
