/*
 * Cast returns early if tryBoundSpellOverride returns true. Otherwise it fixes a centre from
 * SpellMakerUtil.getTargetedPoint with 18 and starts coil at tick 0 with a budget of periodTicks ×
 * coilCycles. Each coil call re-reads its parameters and draws a particle line per tentacle, from
 * a base on the baseRadius circle to a tip whose radius swings sinusoidally. It damages entities
 * near each tip and pulls them toward the centre on the inward half of the swing. It then either
 * reschedules itself stepDelayTicks later, or runs finalCrush once the budget is reached. The
 * centre, caster and ParamValues are captured by each scheduled lambda and shared by every step.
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

/**
 * Ring of coiling tentacles around the targeted point that damage and pull caught entities,
 * ending in a final crush.
 */
public class LeviathanUndertowCoilSpellTemplate implements SpellMakerTemplate {
    /**
     * Upper bound on tentacles per step; the count is also floored at 2.
     */
    private static final int MAX_TENTACLE_COUNT = 32;
    @Override public String id() { return "leviathan_undertow_coil"; }
    @Override public TemplateCategory category() { return TemplateCategory.MYTHIC; }
    @Override public String displayName() { return "Leviathan Undertow Coil"; }

    @Override public List<ParamDef> params() {
        List<ParamDef> p = new ArrayList<>(List.of(
            ParamDef.particleParam("tentacleParticle", "minecraft:squid_ink", "Tentacle Particle"),
            ParamDef.particleParam("crushParticle", "minecraft:bubble_pop", "Final Crush Particle"),
            ParamDef.schoolParam("school", "irons_spellbooks:ice", "School"),
            ParamDef.intParam("tentacleCount", 8, "Tentacle Count (must be even for alternating pull/push)"),
            ParamDef.floatParam("baseRadius", 5f, "Tentacle Base Radius"),
            ParamDef.floatParam("coilAmplitude", 2.5f, "Inward/Outward Coil Amplitude"),
            ParamDef.intParam("periodTicks", 14, "Coil Half-Cycle Period (ticks)"),
            ParamDef.intParam("coilCycles", 3, "Number of Coil Cycles Before Final Crush"),
            ParamDef.intParam("stepDelayTicks", 2, "Sim Step Delay"),
            ParamDef.floatParam("coilDamage", 2f, "Per-Tick Coil Contact Damage"),
            ParamDef.floatParam("pullStrength", 0.15f, "Inward Pull Force Applied to Caught Entities"),
            ParamDef.floatParam("crushDamage", 20f, "Final Crush Damage"),
            ParamDef.floatParam("crushRadius", 4f, "Final Crush Radius"),
            ParamDef.floatParam("collisionRadius", 1f, "Tentacle Tip Collision Thickness"),
            ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
            ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
            ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")));
        p.addAll(SpellMakerUtil.spellOnlyParams());
        return p;
    }

    @Override public void cast(ServerLevel level, LivingEntity caster, ParamValues v) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, v)) return;
        Vec3 c = SpellMakerUtil.getTargetedPoint(level, caster, 18f);
        int period = Math.max(1, v.getInt("periodTicks", 14));
        int cycles = Math.max(1, v.getInt("coilCycles", 3));
        // Default budget is 14 × 3 = 42 ticks. With step 2, coil runs at ticks 0, 2, …, 42, which
        // is 22 times, and the last run also triggers the crush.
        coil(level, caster, v, c, 0, period * cycles);
    }

    private void coil(ServerLevel level, LivingEntity caster, ParamValues v, Vec3 c, int tick, int totalTicks) {
        // Once m_6084_ is false for the caster, the chain stops here and neither further steps nor
        // the final crush run.
        if (!caster.m_6084_()) return;
        int count = Math.min(MAX_TENTACLE_COUNT, Math.max(2, v.getInt("tentacleCount", 8)));
        double baseR = v.getFloat("baseRadius", 5f);
        double amp = v.getFloat("coilAmplitude", 2.5f);
        int period = Math.max(1, v.getInt("periodTicks", 14));
        float collisionRadius = v.getFloat("collisionRadius", 1f);
        float pullStrength = v.getFloat("pullStrength", 0.15f);
        String school = v.getString("school", "irons_spellbooks:ice");
        ParticleOptions tentacleParticle = SpellMakerUtil.resolveParticle(
            v.getResourceLocation("tentacleParticle", "minecraft:squid_ink"));

        for (int i = 0; i < count; i++) {
            double baseAngle = Math.PI * 2.0 * i / count;
            // Alternating phase: neighbouring tentacles move in opposite directions, so the band
            // contracts and expands as a coil, not a uniform ring.
            double phaseSign = (i % 2 == 0) ? 1.0 : -1.0;
            // The sine uses the simulated tick. With period 14, amp 2.5 and tick 4, sin(2π·4/14) ≈
            // 0.975, so coilOffset ≈ ±2.44: even tentacles reach r ≈ 7.44 and odd ones about 2.56.
            double coilOffset = phaseSign * amp * Math.sin(2.0 * Math.PI * tick / period);
            // If amp exceeds baseR, r can drop below zero and the tip crosses to the opposite side
            // of the centre.
            double r = baseR + coilOffset;
            Vec3 basePos = c.m_82520_(Math.cos(baseAngle) * baseR, 0, Math.sin(baseAngle) * baseR);
            // Tip height grows with the size of the offset, from 1.2 at zero up to 1.2 + 0.25 ×
            // amp at the extremes.
            Vec3 tipPos = c.m_82520_(Math.cos(baseAngle) * r, 1.2 + Math.abs(coilOffset) * 0.25,
                Math.sin(baseAngle) * r);
            if (tentacleParticle != null)
                SpellMakerUtil.spawnParticleLine(level, tentacleParticle, basePos, tipPos, 8);
            // Contact damage each tick plus a light inward nudge for caught entities only while the
            // tentacle is on the inward half of its cycle (coilOffset < 0).
            float coilDamage = v.getFloat("coilDamage", 2f);
            // An entity within collisionRadius of several tips is damaged once per tip in the same
            // step.
            for (LivingEntity target : SpellMakerUtil.gatherInRadius(level, tipPos, collisionRadius, caster)) {
                SpellMakerUtil.applyDamage(level, caster, caster, target, coilDamage, school, v);
                // Because phaseSign flips the sign, even and odd tentacles take turns pulling:
                // whenever the sine is non-zero, only one of the two sets has a negative offset.
                if (coilOffset < 0) {
                    Vec3 towardCenter = c.m_82546_(target.m_20182_());
                    // Skips entities almost exactly at the centre, where normalising would give no
                    // direction.
                    if (towardCenter.m_82556_() > 1.0e-4) {
                        // The pull includes y, so entities above or below c are also drawn
                        // vertically toward it.
                        Vec3 pull = towardCenter.m_82541_().m_82490_(pullStrength);
                        target.m_20256_(target.m_20184_().m_82520_(pull.f_82479_, pull.f_82480_, pull.f_82481_));
                        target.f_19864_ = true;
                    }
                }
            }
        }
        // stepDelayTicks is both the scheduler delay and the tick increment, so simulated time
        // advances at the same rate as the real delay.
        int step = Math.max(1, v.getInt("stepDelayTicks", 2));
        // Checked after this step's effects have run, so the last tick still deals contact damage
        // before the crush. When step does not divide the budget, the crush happens at the first
        // tick past it.
        if (tick >= totalTicks) {
            finalCrush(level, caster, v, c);
            return;
        }
        // Each step schedules only the next one; apart from the caster check at the top, nothing
        // in this code stops the chain early.
        DelayedTaskScheduler.schedule(() -> coil(level, caster, v, c, tick + step, totalTicks), step);
    }

    private void finalCrush(ServerLevel level, LivingEntity caster, ParamValues v, Vec3 c) {
        ParticleOptions crushParticle = SpellMakerUtil.resolveParticle(
            v.getResourceLocation("crushParticle", "minecraft:bubble_pop"));
        float crushRadius = v.getFloat("crushRadius", 4f);
        // Spread scales with crushRadius. A null particle skips only the visuals; the damage below
        // still applies.
        if (crushParticle != null)
            level.m_8767_(crushParticle, c.f_82479_, c.f_82480_ + 1, c.f_82481_, 150,
                crushRadius * 0.4, 1.2, crushRadius * 0.4, 0.1);
        float crushDamage = v.getFloat("crushDamage", 20f);
        String school = v.getString("school", "irons_spellbooks:ice");
        // Every living entity gathered within crushRadius of c takes crushDamage once.
        for (LivingEntity target : SpellMakerUtil.gatherInRadius(level, c, crushRadius, caster)) {
            SpellMakerUtil.applyDamage(level, caster, caster, target, crushDamage, school, v);
        }
    }
}
