/*
 * Builds the Trap spell: params() declares the editable settings, and cast() reads damage, radius,
 * school and particle first so they can be handed to the shared entity-or-spell override check,
 * which may take over the whole cast. Only when no override fires does it hand a factory to the
 * shared multi-launch helper, which builds each trap from the same ParamValues.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.CraftedTrapProjectile;
import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;

/**
 * "Trap" — launches one or more {@link CraftedTrapProjectile}s configured from the spell's params,
 * unless an entity or bound spell override takes over the cast.
 */
public class TrapSpellTemplate implements SpellMakerTemplate {

    @Override public String id() { return "trap"; }
    @Override public TemplateCategory category() { return TemplateCategory.SUMMON; }
    @Override public String displayName() { return "Trap"; }

    @Override
    public List<ParamDef> params() {
        // Template-specific params come first in a mutable copy, because List.of is immutable and
        // the shared param blocks below are appended to it.
        List<ParamDef> params = new ArrayList<>(List.of(
                ParamDef.itemParam("mainVisual", "minecraft:snowball", "Visual"),
                ParamDef.particleParam("particle", "minecraft:crit", "Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:fire", "School"),
                ParamDef.floatParam("damage", 18.0f, "Damage"),
                ParamDef.floatParam("radius", 3.0f, "Radius"),
                ParamDef.floatParam("triggerRange", 2.5f, "Trigger Range"),
                ParamDef.intParam("maxLifetimeTicks", 2400, "Max Lifetime (ticks)"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")));
        params.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:crit"));
        params.addAll(SpellMakerUtil.projectileCountParams());
        params.addAll(SpellMakerUtil.entityAndSpellParams());
        return params;
    }

    @Override
    public int maxExtraParticleSlots() { return 8; }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        // These four values are read before the override check because that call takes them as
        // arguments; their defaults match the declared param defaults.
        float damage = values.getFloat("damage", 18.0f);
        float radius = values.getFloat("radius", 3.0f);
        String school = values.getString("school", "irons_spellbooks:fire");
        ParticleOptions particle = SpellMakerUtil.resolveParticle(values.getResourceLocation("particle", "minecraft:crit"));
        if (SpellMakerUtil.tryEntityOrSpellOverride(level, caster, values, damage, radius, school, particle)) return;

        // The lambda builds a new trap each time it is called, so every launched projectile is its
        // own instance configured from the same values, with its model id taken from the
        // mainVisualModel key.
        SpellMakerUtil.launchMultiple(level, caster, values, () -> {
            CraftedTrapProjectile trap = new CraftedTrapProjectile(level, caster);
            trap.configure(values);
            trap.setModelId(values.getString("mainVisualModel", ""));
            return trap;
        });
    }
}
