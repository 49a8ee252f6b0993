/*
 * Runs a channel around the caster that pulses a particle ring and area damage at a fixed
 * interval. `cast` clamps the channel length and starts `channelTick` at age 0. `channelTick`
 * reschedules itself one tick later and calls `pulseRing` whenever the age is a multiple of the
 * interval. The chain stops when the age reaches the channel length or the caster check fails.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;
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
import net.minecraft.world.phys.Vec3;

/** A channeled ring of force around the caster, pulsing damage outward. */
public class SpikeRingChannelSpellTemplate implements SpellMakerTemplate {

    /**
     * Hard ceiling on channel length in ticks; `channelTicks` is clamped into the range 1 to this
     * value.
     */
    private static final int MAX_CHANNEL_TICKS = 200;

    @Override
    public String id() {
        return "spike_ring_channel";
    }

    @Override
    public TemplateCategory category() {
        return TemplateCategory.CHANNELING;
    }

    @Override
    public String displayName() {
        return "Spike Ring Channel";
    }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> params = new ArrayList<>(List.of(
                ParamDef.particleParam("particle", "minecraft:crit", "Ring Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:evocation", "School"),
                ParamDef.intParam("channelTicks", 100, "Total Channel Duration (ticks, capped at 200)"),
                ParamDef.intParam("tickInterval", 20, "Ticks Between Each Ring Pulse"),
                ParamDef.floatParam("ringRadius", 5.0f, "Ring Radius Around the Caster"),
                ParamDef.intParam("ringSteps", 16, "Ring Particle Density"),
                ParamDef.floatParam("damagePerPulse", 4.0f, "Damage Per Pulse")));
        params.addAll(SpellMakerUtil.spellOnlyParams());
        return params;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values))
            return;
        int channelTicks = Math.min(MAX_CHANNEL_TICKS, Math.max(1, values.getInt("channelTicks", 100)));
        // The first tick runs at once, so the first pulse fires on the cast tick itself, at age 0.
        channelTick(level, caster, values, 0, channelTicks);
    }

    /**
     * Runs once per tick. With the defaults of 100 ticks and interval 20, pulses fire at ages 0,
     * 20, 40, 60 and 80, which makes five pulses.
     */
    private void channelTick(ServerLevel level, LivingEntity caster, ParamValues values, int age, int channelTicks) {
        if (!caster.m_6084_() || age >= channelTicks)
            return;
        // Read on every tick, and kept at least 1 so the modulo below never divides by zero.
        int tickInterval = Math.max(1, values.getInt("tickInterval", 20));
        if (age % tickInterval == 0)
            pulseRing(level, caster, values);
        // Scheduling the next tick on every call, including non-pulse ticks, is what keeps the
        // channel going; a failed check returns before this line and ends it.
        DelayedTaskScheduler.schedule(() -> channelTick(level, caster, values, age + 1, channelTicks), 1);
    }

    private void pulseRing(ServerLevel level, LivingEntity caster, ParamValues values) {
        float ringRadius = values.getFloat("ringRadius", 5.0f);
        // A floor of 4 keeps the ring from collapsing to fewer than four points.
        int ringSteps = Math.max(4, values.getInt("ringSteps", 16));
        float damage = values.getFloat("damagePerPulse", 4.0f);
        String school = values.getString("school", "irons_spellbooks:evocation");
        // The caster's position is read at each pulse, so the ring follows the caster as they
        // move.
        Vec3 center = caster.m_20182_();
        ParticleOptions particle = SpellMakerUtil.resolveParticle(
                values.getResourceLocation("particle", "minecraft:crit"));
        if (particle != null) {
            for (int i = 0; i < ringSteps; i++) {
                // Evenly spaced angles. With 16 steps each point is π/8 rad, or 22.5°, apart.
                double angle = (Math.PI * 2.0 * i) / ringSteps;
                double x = center.f_82479_ + Math.cos(angle) * ringRadius;
                double z = center.f_82481_ + Math.sin(angle) * ringRadius;
                level.m_8767_(particle, x, center.f_82480_ + 0.1, z, 1, 0.0, 0.1, 0.0, 0.0);
            }
        }
        // No record of earlier hits is kept, so a target that stays inside the radius takes damage
        // on every pulse.
        for (LivingEntity target : SpellMakerUtil.gatherInRadius(level, center, ringRadius, caster)) {
            SpellMakerUtil.applyDamage(level, caster, caster, target, damage, school, values);
        }
    }
}
