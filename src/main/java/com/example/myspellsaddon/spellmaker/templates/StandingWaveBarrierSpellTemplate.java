/*
 * Renders a stationary standing wave of particles across the caster's facing direction and damages
 * creatures near its peaks. cast fixes the origin, the sideways axis, the particles and the total
 * run time once, then calls ring at tick 0. ring draws one frame and reschedules itself
 * stepDelayTicks later with a larger tick. It keeps going until tick reaches the total or
 * caster.m_6084_() is false.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;
import com.example.myspellsaddon.spellmaker.BranchingParticleUtil;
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

/**
 * Standing Wave Barrier — a particle wave that oscillates vertically in place
 * (a true standing wave), laid out sideways across the caster's facing
 * direction and centred on the caster. Points near the antinodes damage
 * nearby entities on every simulation step. The wall doesn't travel.
 */
@SuppressWarnings("null")
public class StandingWaveBarrierSpellTemplate implements SpellMakerTemplate {

    @Override public String id() { return "standing_wave_barrier"; }
    @Override public TemplateCategory category() { return TemplateCategory.SUMMON; }
    @Override public String displayName() { return "Standing Wave Barrier"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> p = new ArrayList<>(List.of(
            ParamDef.particleParam("waveParticle", "minecraft:splash", "Wave Particle"),
            ParamDef.particleParam("antinodeParticle", "minecraft:bubble_pop", "Antinode Particle"),
            ParamDef.schoolParam("school", "irons_spellbooks:ice", "School"),
            ParamDef.floatParam("barrierLength", 12.0f, "Barrier Length"),
            ParamDef.intParam("harmonicNumber", 3, "Harmonic Number (Antinode Count)"),
            ParamDef.floatParam("amplitude", 2.0f, "Max Amplitude"),
            ParamDef.intParam("periodTicks", 12, "Oscillation Period Ticks"),
            ParamDef.intParam("cycles", 4, "Number Of Full Cycles"),
            ParamDef.intParam("stepDelayTicks", 2, "Sim Step Delay"),
            ParamDef.floatParam("antinodeDamage", 3.5f, "Per-Tick Antinode Damage"),
            ParamDef.floatParam("collisionRadius", 0.8f, "Antinode Collision Thickness")
        ));
        p.addAll(SpellMakerUtil.spellOnlyParams());
        return p;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) return;
        // The origin is captured once, so the barrier stays where it was cast even if the caster
        // moves.
        Vec3 origin = caster.m_20182_();
        Vec3 look = caster.m_20154_();
        // Only the horizontal part of the look vector is used, so the wall stays level whatever
        // the pitch.
        Vec3 flatDir = new Vec3(look.f_82479_, 0, look.f_82481_).m_82541_();
        // Swapping X and Z and negating one gives the horizontal direction 90° from flatDir, along
        // which the barrier is laid out.
        Vec3 side = new Vec3(-flatDir.f_82481_, 0, flatDir.f_82479_);
        ParticleOptions wave = SpellMakerUtil.resolveParticle(values.getResourceLocation("waveParticle", "minecraft:splash"));
        ParticleOptions antinode = SpellMakerUtil.resolveParticle(values.getResourceLocation("antinodeParticle", "minecraft:bubble_pop"));

        int period = Math.max(1, values.getInt("periodTicks", 12));
        int cycles = Math.max(1, values.getInt("cycles", 4));
        // Total run time, e.g. 12 × 4 = 48 ticks with defaults.
        int totalTicks = period * cycles;
        ring(level, caster, values, origin, side, wave, antinode, 0, totalTicks);
    }

    private void ring(ServerLevel level, LivingEntity caster, ParamValues values, Vec3 origin, Vec3 side,
                      ParticleOptions wave, ParticleOptions antinode,
                      int tick, int totalTicks) {
        if (!caster.m_6084_()) return;
        double length = values.getFloat("barrierLength", 12f);
        // Harmonic is the number of half-waves along the barrier, so it is also the number of
        // antinodes; values below 1 become 1.
        int harmonic = Math.max(1, values.getInt("harmonicNumber", 3));
        double amplitude = values.getFloat("amplitude", 2f);
        // Period is read again on every frame, but totalTicks was fixed at cast.
        int period = Math.max(1, values.getInt("periodTicks", 12));
        float collisionRadius = values.getFloat("collisionRadius", 0.8f);

        // Standing wave: y(x,t) = A sin(kx) cos(omega t). Antinodes are where |sin(kx)| is near 1.
        double omega = 2 * Math.PI / period;
        // One factor scales the whole wave this frame: 1 at tick 0, −1 at half a period, so the
        // peaks flip up and down without moving sideways.
        double timeFactor = Math.cos(omega * tick);
        int samples = 40;
        for (int i = 0; i <= samples; i++) {
            // 41 samples run from −length/2 to +length/2, spaced length/40 apart, 0.3 blocks for
            // the default 12.
            double x = (double) i / samples * length - length / 2;
            double k = harmonic * Math.PI / length;
            // Shifting x by length/2 makes the sine 0 at both ends, sin(0) and sin(harmonic·π), so
            // the barrier's ends stay still.
            double y = amplitude * Math.sin(k * (x + length / 2)) * timeFactor;
            // Sample x is placed along the side axis, and the wave height y is added straight to
            // the origin's Y.
            Vec3 pos = origin.m_82520_(side.f_82479_ * x, y, side.f_82481_ * x);
            if (wave != null) level.m_8767_(wave, pos.f_82479_, pos.f_82480_, pos.f_82481_, 1, 0, 0, 0, 0);

            // |sin| near 1 = antinode peak — damage + extra particles
            if (Math.abs(Math.sin(k * (x + length / 2))) > 0.85) {
                // Extra antinode particles go only on every fourth sample, which keeps the burst
                // lighter.
                if (antinode != null && i % 4 == 0) {
                    level.m_8767_(antinode, pos.f_82479_, pos.f_82480_, pos.f_82481_, 4, 0.1, 0.1, 0.1, 0.01);
                }
                // damageArea is called once for each qualifying sample on each frame, centred on
                // that sample's current height.
                BranchingParticleUtil.damageArea(level, caster, pos, collisionRadius,
                    values.getFloat("antinodeDamage", 3.5f),
                    values.getString("school", "irons_spellbooks:ice"));
            }
        }

        int step = Math.max(1, values.getInt("stepDelayTicks", 2));
        // The stop test comes after drawing, so tick equal to totalTicks still draws: 0, 2, … 48
        // gives 25 frames with defaults.
        if (tick >= totalTicks) return;
        DelayedTaskScheduler.schedule(
            () -> ring(level, caster, values, origin, side, wave, antinode, tick + step, totalTicks), step);
    }
}
