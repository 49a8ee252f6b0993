/*
 * Defines a target-required template that puts a chosen mob effect on one nearby living entity and
 * marks it with a burst of particles. Unless a bound spell takes over, cast() searches around the
 * caster's position within acquireRange and applies the effect for durationTicks.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;

/**
 * Lockdown: applies a status effect to the nearest living entity in range for the configured duration.
 */
public class PetrifySpellTemplate implements SpellMakerTemplate {

    @Override public String id() { return "petrify"; }
    @Override public TemplateCategory category() { return TemplateCategory.TARGET_REQUIRED; }
    @Override public String displayName() { return "Petrify"; }

    @Override
    public List<ParamDef> params() {
        // Only the spell-only group is appended, so this template has no entity override.
        List<ParamDef> p = new ArrayList<>(List.of(
                ParamDef.particleParam("particle", "minecraft:item_slime", "Particle"),
                ParamDef.floatParam("acquireRange", 16.0f, "Enemy Acquire Range"),
                ParamDef.mobEffectParam("effect", "myspellsaddon:frozen", "Lockdown Effect"),
                ParamDef.intParam("durationTicks", 60, "Duration (ticks)")));
        p.addAll(SpellMakerUtil.spellOnlyParams());
        return p;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        // If a bound spell is set, it replaces this cast and nothing below runs.
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) return;
        float acquireRange = values.getFloat("acquireRange", 16.0f);
        // Clamped to at least one tick, so zero or negative settings still give a brief effect;
        // for example, -5 becomes 1.
        int duration = Math.max(1, values.getInt("durationTicks", 60));
        MobEffect effect = SpellMakerUtil.resolveMobEffect(values.getResourceLocation("effect", "myspellsaddon:frozen"));
        ParticleOptions particle = SpellMakerUtil.resolveParticle(values.getResourceLocation("particle", "minecraft:item_slime"));

        LivingEntity target = SpellMakerUtil.findNearestLiving(level, caster.m_20182_(), acquireRange, caster);
        // Nothing happens if no entity is in range or the effect id does not resolve. As a result,
        // particles appear only when the effect was applied.
        if (target == null || effect == null) return;

        // Amplifier 0 is the effect's lowest level, and the two flags are the ambient and visible
        // flags of MobEffectInstance.
        target.m_7292_(new MobEffectInstance(effect, duration, 0, false, true));
        // The particle is optional: if its id does not resolve, the effect still lands without
        // visuals.
        if (particle != null) {
            // Thirty particles centred partway up the target, with spread offsets scaled from its
            // size and a small speed of 0.01.
            level.m_8767_(particle, target.m_20185_(), target.m_20186_() + target.m_20206_() * 0.5,
                    target.m_20189_(), 30, target.m_20205_() * 0.5, target.m_20206_() * 0.5,
                    target.m_20205_() * 0.5, 0.01);
        }
    }
}
