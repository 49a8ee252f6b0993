/*
 * Runs a two-stage area attack centered on where the caster stood when the spell was cast. cast
 * plays a dust burst and starts expandWave, which reschedules itself one tick at a time. Each step
 * grows a particle ring from radius 0 toward the maximum and damages entities near the ring's
 * edge, each at most once per cast through a shared hit set. When the elapsed count passes the
 * duration, or the caster check fails, expandWave hands off to secondRing. secondRing waits a
 * configurable delay and then deals damage around a fixed ring of spike points. The spike stage
 * keeps no hit set, so it ignores who the wave has already struck.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;
import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Golem Fist Slam — a two-phase ground attack: first a ground-pressure shockwave ring,
 * then a second ring of rubble spikes erupts a beat later, as if the ground is heaving.
 * Each phase has its own collision hitbox and damage, so targets struck by the wave can
 * still get caught by the rubble.
 */
public class GolemFistSlamSpellTemplate implements SpellMakerTemplate {

    /**
     * Cap on spikeCount, which also has a floor of 1.
     */
    private static final int MAX_SPIKES = 64;
    /**
     * Cap on wavePointCount, which also has a floor of 3.
     */
    private static final int MAX_WAVE_POINTS = 120;

    @Override
    public String id() {
        return "golem_fist_slam";
    }

    @Override
    public TemplateCategory category() {
        return TemplateCategory.MELEE;
    }

    @Override
    public String displayName() {
        return "Golem Fist Slam";
    }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> p = new ArrayList<>(List.of(
                ParamDef.particleParam("waveParticle",        "minecraft:cloud",       "Shockwave Particle"),
                ParamDef.particleParam("spikeParticle",       "minecraft:bone_meal",   "Rubble Spike Particle"),
                ParamDef.particleParam("dustParticle",        "minecraft:poof",        "Impact Dust Particle"),
                ParamDef.schoolParam("school",                "irons_spellbooks:nature", "School"),
                ParamDef.intParam("wavePointCount",           24,    "Shockwave Ring Points"),
                ParamDef.floatParam("waveMaxRadius",          7.0f,  "Shockwave Max Radius"),
                ParamDef.intParam("waveExpandDurationTicks",  14,    "Shockwave Expansion Duration (ticks)"),
                ParamDef.floatParam("waveHitboxThickness",    0.4f,  "Shockwave Collision Thickness"),
                ParamDef.floatParam("waveDamage",             6.0f,  "Shockwave Damage"),
                ParamDef.intParam("spikeCount",               10,    "Rubble Spike Count (fixed ring)"),
                ParamDef.floatParam("spikeRingRadius",        5.0f,  "Rubble Spike Ring Radius"),
                ParamDef.floatParam("spikeDamage",            9.0f,  "Rubble Spike Damage"),
                ParamDef.floatParam("spikeCollisionRadius",   1.2f,  "Rubble Spike Collision Thickness"),
                ParamDef.intParam("secondRingDelayTicks",     8,     "Delay Before Rubble Ring After Shockwave Finishes"),
                ParamDef.boolParam("damageOverTime",          false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks",         60,    "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval",          10,    "DoT Tick Interval (ticks)")
        ));
        p.addAll(SpellMakerUtil.spellOnlyParams());
        return p;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) return;

        // The center is captured once here, so the whole attack stays where the caster stood even
        // if the caster moves.
        Vec3 center = caster.m_20182_();
        ParticleOptions dust = SpellMakerUtil.resolveParticle(
                values.getResourceLocation("dustParticle", "minecraft:poof"));
        if (dust != null) {
            level.m_8767_(dust, center.f_82479_, center.f_82480_ + 0.2, center.f_82481_,
                    20, 0.4, 0.1, 0.4, 0.02);
        }

        // Floored at 1 because expandWave divides elapsed by this value to get its progress.
        int waveDuration = Math.max(1, values.getInt("waveExpandDurationTicks", 14));
        // This set is passed through every expandWave step, so it is the only record of who the
        // shockwave has already damaged.
        Set<LivingEntity> waveHits = new HashSet<>();
        expandWave(level, caster, values, center, waveDuration, 0, waveHits);
    }

    private void expandWave(ServerLevel level, LivingEntity caster, ParamValues values,
                            Vec3 center, int totalTicks, int elapsed, Set<LivingEntity> alreadyHit) {
        // elapsed runs from 0 through totalTicks inclusive, so the default of 14 gives 15 damaging
        // steps and the 16th call starts the rubble ring. A failing caster check also starts the
        // ring, and secondRing repeats that check when its task runs.
        if (!caster.m_6084_() || elapsed > totalTicks) {
            secondRing(level, caster, values, center);
            return;
        }

        int pointCount = Math.min(MAX_WAVE_POINTS, Math.max(3, values.getInt("wavePointCount", 24)));
        float maxRadius = values.getFloat("waveMaxRadius", 7.0f);
        // Progress is clamped to 0..1. With maxRadius 7 and totalTicks 14, elapsed 7 gives
        // progress 0.5 and a radius of 3.5, while elapsed 0 gives a radius of 0 at the center.
        float progress = Mth.m_14036_(elapsed / (float) totalTicks, 0f, 1f);
        float currentRadius = maxRadius * progress;

        ParticleOptions waveParticle = SpellMakerUtil.resolveParticle(
                values.getResourceLocation("waveParticle", "minecraft:cloud"));
        Vec3[] ring = new Vec3[pointCount];
        for (int i = 0; i < pointCount; i++) {
            // Points are spaced evenly, 2π/pointCount apart. The ring is rebuilt on every step
            // because its radius changes.
            double angle = (2.0 * Math.PI * i) / pointCount;
            ring[i] = new Vec3(Math.cos(angle) * currentRadius, 0, Math.sin(angle) * currentRadius);
            if (waveParticle != null) {
                Vec3 pt = center.m_82549_(ring[i]);
                level.m_8767_(waveParticle, pt.f_82479_, pt.f_82480_ + 0.1, pt.f_82481_,
                        1, 0.0, 0.0, 0.0, 0.0);
            }
        }

        // Damage anything on the ring's edge that hasn't been hit yet
        float thickness = values.getFloat("waveHitboxThickness", 0.4f);
        float waveDamage = values.getFloat("waveDamage", 6.0f);
        String school = values.getString("school", "irons_spellbooks:nature");
        // The gather radius reaches thickness past the current edge, so entities just outside the
        // ring are still candidates for the edge test below.
        for (LivingEntity target : SpellMakerUtil.gatherInRadius(level, center, currentRadius + thickness, caster)) {
            if (alreadyHit.contains(target)) continue;
            // The distance uses only the x and z axes, so height relative to the caster's starting
            // point has no effect on the hit.
            double dist = Math.sqrt(Math.pow(target.m_20185_() - center.f_82479_, 2) + Math.pow(target.m_20189_() - center.f_82481_, 2));
            // Only entities within thickness of the edge are hit. Continuing the example, a radius
            // of 3.5 and a thickness of 0.4 hit anyone between 3.1 and 3.9 blocks out; entities
            // further inside are skipped on this step.
            if (Math.abs(dist - currentRadius) <= thickness) {
                SpellMakerUtil.applyDamage(level, caster, caster, target, waveDamage, school, values);
                alreadyHit.add(target);
            }
        }

        // Rescheduling one tick later with elapsed+1 is what drives the expansion. The same
        // values, center and hit set are carried to every step.
        DelayedTaskScheduler.schedule(
                () -> expandWave(level, caster, values, center, totalTicks, elapsed + 1, alreadyHit),
                1);
    }

    private void secondRing(ServerLevel level, LivingEntity caster, ParamValues values, Vec3 center) {
        // Zero is allowed here, unlike for the wave duration, because no division depends on this
        // value.
        int delay = Math.max(0, values.getInt("secondRingDelayTicks", 8));
        DelayedTaskScheduler.schedule(() -> {
            if (!caster.m_6084_()) return;

            // Spike count is clamped to 1..MAX_SPIKES when the delayed task runs, not when the
            // spell is cast.
            int spikeCount = Math.min(MAX_SPIKES, Math.max(1, values.getInt("spikeCount", 10)));
            float ringRadius = values.getFloat("spikeRingRadius", 5.0f);
            float spikeDamage = values.getFloat("spikeDamage", 9.0f);
            float spikeRadius = values.getFloat("spikeCollisionRadius", 1.2f);
            String school = values.getString("school", "irons_spellbooks:nature");

            ParticleOptions spikeParticle = SpellMakerUtil.resolveParticle(
                    values.getResourceLocation("spikeParticle", "minecraft:bone_meal"));

            for (int i = 0; i < spikeCount; i++) {
                // The spikes sit at fixed angles spaced evenly on a ring of spikeRingRadius; with
                // 10 spikes they are 36 degrees apart.
                double angle = (2.0 * Math.PI * i) / spikeCount;
                Vec3 spikePos = center.m_82520_(Math.cos(angle) * ringRadius, 0, Math.sin(angle) * ringRadius);
                if (spikeParticle != null) {
                    level.m_8767_(spikeParticle, spikePos.f_82479_, spikePos.f_82480_ + 0.5, spikePos.f_82481_,
                            16, 0.2, 0.6, 0.2, 0.04);
                }
                // Each spike gathers and damages on its own. An entity within spikeCollisionRadius
                // of two spike points takes spikeDamage twice, and being hit by the wave excludes
                // no one here.
                for (LivingEntity target : SpellMakerUtil.gatherInRadius(level, spikePos, spikeRadius, caster)) {
                    SpellMakerUtil.applyDamage(level, caster, caster, target, spikeDamage, school, values);
                }
            }
        }, delay);
    }
}
