/*
 * Casting raises up to MAX_SEEDS seeds on a small ring above a point taken from the caster, and
 * gives each seed a different nearest entity to follow. After a hover delay, each seed homes in
 * through descend, which reschedules itself one tick at a time. When a seed arrives, pattern
 * redraws a ring and an X under that target every tick until patternHoldTicks runs out. On the
 * ticks set by patternDamageInterval, pierce damages entities along each segment. The claimed set
 * lives only inside cast; the hit set is built fresh on every pattern tick.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;
import com.example.myspellsaddon.spellmaker.HomingStepUtil;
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
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

public class ScatterLaserSpellTemplate implements SpellMakerTemplate {
    /**
     * Applied to seedCount in cast: a request for 20 gives 16, and 0 or a negative value gives 1
     * through the inner max.
     */
    private static final int MAX_SEEDS = 16;
    /**
     * Caps descend's one-tick rescheduling chain, so a seed still short of its target after 80
     * steps stops and draws no pattern.
     */
    private static final int MAX_DESCENT_TICKS = 80;

    @Override public String id() { return "scatter_laser"; }
    @Override public TemplateCategory category() { return TemplateCategory.LASER; }
    @Override public String displayName() { return "Scatter Laser"; }

    @Override
    public List<ParamDef> params() {
        // Most keys and defaults here are repeated in the getInt, getFloat and getString calls
        // below, so renaming a key or changing a default means editing both places.
        List<ParamDef> p = new ArrayList<>(List.of(
                ParamDef.particleParam("seedParticle", "minecraft:end_rod", "Seed / Homing Particle"),
                ParamDef.particleParam("patternParticle", "minecraft:electric_spark", "Ring & X Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:evocation", "School"),
                ParamDef.intParam("seedCount", 6, "Number of Seeds (capped at 16)"),
                ParamDef.floatParam("riseHeight", 6.0f, "How High Seeds Climb Before Homing"),
                ParamDef.intParam("hoverTicks", 8, "Hover Time Before Homing Begins"),
                ParamDef.floatParam("acquireRange", 18.0f, "Range to Find a Seed's Target"),
                ParamDef.floatParam("descentSpeed", 1.1f, "Homing Descent Speed (blocks/tick)"),
                ParamDef.floatParam("turnStrength", 0.4f, "Homing Turn Strength (0-1)"),
                ParamDef.floatParam("hitRadius", 1.2f, "Distance Counted as a Seed Hit"),
                ParamDef.floatParam("ringRadius", 2.2f, "Ground Ring Radius Around the Target"),
                ParamDef.floatParam("xLength", 3.0f, "Length of Each X Beam"),
                ParamDef.floatParam("patternThickness", 0.5f, "Ring / X Collision Thickness"),
                ParamDef.intParam("patternHoldTicks", 20, "How Long the Ring & X Persist"),
                ParamDef.intParam("patternDamageInterval", 5, "Damage Interval for the Ring & X"),
                ParamDef.floatParam("patternDamage", 3.0f, "Damage Per Ring/X Contact"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")
        ));
        p.addAll(SpellMakerUtil.spellOnlyParams());
        return p;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        // When the bound-spell override reports that it handled the cast, no seeds are created.
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) return;
        int seedCount = Math.min(MAX_SEEDS, Math.max(1, values.getInt("seedCount", 6)));
        float riseHeight = values.getFloat("riseHeight", 6.0f);
        // The floor of 1 makes the first descend step wait at least one tick, never zero or a
        // negative delay.
        int hoverTicks = Math.max(1, values.getInt("hoverTicks", 8));
        float acquireRange = values.getFloat("acquireRange", 18.0f);
        ParticleOptions seedParticle = SpellMakerUtil.resolveParticle(
                values.getResourceLocation("seedParticle", "minecraft:end_rod"));
        // Every seed rises from this single point, and targets are searched around it too.
        Vec3 base = caster.m_146892_();
        // Shared across the loop so that each seed picks a different entity. With 6 seeds and 2
        // entities in range, seeds 0 and 1 get targets and the other four only draw their rise
        // line.
        Set<LivingEntity> claimed = new HashSet<>();

        for (int i = 0; i < seedCount; i++) {
            // Seeds sit evenly on a circle of radius 0.6. With 6 seeds, seed 1 is at π/3, offset
            // 0.5*0.6=0.3 and 0.866*0.6≈0.52, raised by riseHeight.
            double angle = Math.PI * 2.0 * i / seedCount;
            Vec3 seedTop = base.m_82520_(Math.cos(angle) * 0.6, riseHeight, Math.sin(angle) * 0.6);
            if (seedParticle != null) SpellMakerUtil.spawnParticleLine(level, seedParticle, base, seedTop, 10);
            LivingEntity target = nearestUnclaimed(level, caster, base, acquireRange, claimed);
            if (target == null) continue;
            claimed.add(target);
            // The chain starts at tick 0 from seedTop after hoverTicks. The first heading is built
            // from the target's point read now; later steps re-read the target every tick.
            DelayedTaskScheduler.schedule(() -> descend(level, caster, values, target, seedTop,
                    target.m_146892_().m_82546_(seedTop).m_82541_(), 0), hoverTicks);
        }
    }

    /**
     * Scans the entities gatherInRadius returns around origin, with the caster passed to it, and
     * skips those already claimed. It keeps the one with the smallest m_82557_ value and returns
     * null when none remain.
     */
    private LivingEntity nearestUnclaimed(ServerLevel level, LivingEntity caster, Vec3 origin, double range,
                                          Set<LivingEntity> claimed) {
        LivingEntity best = null; double bestSq = Double.MAX_VALUE;
        for (LivingEntity c : SpellMakerUtil.gatherInRadius(level, origin, range, caster)) {
            if (claimed.contains(c)) continue;
            double d = c.m_20182_().m_82557_(origin);
            if (d < bestSq) { bestSq = d; best = c; }
        }
        return best;
    }

    private void descend(ServerLevel level, LivingEntity caster, ParamValues values, LivingEntity target,
                         Vec3 pos, Vec3 heading, int tick) {
        // If the caster or the target fails m_6084_, or the step budget is spent, the chain ends
        // quietly and no pattern fires.
        if (!caster.m_6084_() || !target.m_6084_() || tick >= MAX_DESCENT_TICKS) return;
        // Values are re-read on every step. The floor of 0.05 keeps a zero or negative
        // descentSpeed from freezing the seed.
        double speed = Math.max(0.05f, values.getFloat("descentSpeed", 1.1f));
        float turnStrength = values.getFloat("turnStrength", 0.4f);
        float hitRadius = values.getFloat("hitRadius", 1.2f);
        ParticleOptions seedParticle = SpellMakerUtil.resolveParticle(
                values.getResourceLocation("seedParticle", "minecraft:end_rod"));

        HomingStepUtil.Step step = HomingStepUtil.step(pos, heading, target.m_146892_(), speed, turnStrength);
        if (seedParticle != null) SpellMakerUtil.spawnParticleLine(level, seedParticle, pos, step.position, 5);
        // Arrival is either the step's flag or the position before this step lying within
        // hitRadius. Either way the pattern starts at age 0 and this chain ends.
        if (step.arrived || pos.m_82554_(target.m_146892_()) <= hitRadius) {
            pattern(level, caster, values, target, 0);
            return;
        }
        DelayedTaskScheduler.schedule(() -> descend(level, caster, values, target, step.position, step.heading,
                tick + 1), 1);
    }

    /**
     * Only the caster failing m_6084_ ends the pattern early. The center follows the target's
     * current position, and hold is at least 1.
     */
    private void pattern(ServerLevel level, LivingEntity caster, ParamValues values, LivingEntity target, int age) {
        int hold = Math.max(1, values.getInt("patternHoldTicks", 20));
        if (!caster.m_6084_() || age >= hold) return;
        float ringRadius = values.getFloat("ringRadius", 2.2f);
        float xLength = values.getFloat("xLength", 3.0f);
        float thickness = values.getFloat("patternThickness", 0.5f);
        float damage = values.getFloat("patternDamage", 3.0f);
        int dmgInterval = Math.max(1, values.getInt("patternDamageInterval", 5));
        String school = values.getString("school", "irons_spellbooks:evocation");
        ParticleOptions particle = SpellMakerUtil.resolveParticle(
                values.getResourceLocation("patternParticle", "minecraft:electric_spark"));
        Vec3 center = target.m_20182_().m_82520_(0, 0.15, 0);
        // With hold 20 and interval 5, damage lands at ages 0, 5, 10 and 15, giving four pulses;
        // the other ticks only draw particles.
        boolean damageThisTick = age % dmgInterval == 0;
        // Shared by every ring chord and both X beams, so an entity touched by several segments is
        // damaged once per damaging tick.
        Set<LivingEntity> hit = new HashSet<>();

        // ringRadius 2.2 gives (int)17.6 = 17 segments. The loop runs to i == segs, giving 18
        // points whose 17 chords close the circle.
        int segs = Math.max(12, (int) (ringRadius * 8));
        Vec3 prev = null;
        for (int i = 0; i <= segs; i++) {
            double angle = Math.PI * 2.0 * i / segs;
            Vec3 point = center.m_82520_(Math.cos(angle) * ringRadius, 0, Math.sin(angle) * ringRadius);
            if (prev != null) {
                if (particle != null) SpellMakerUtil.spawnParticleLine(level, particle, prev, point, 3);
                if (damageThisTick) pierce(level, caster, values, prev, point, damage, school, thickness, hit);
            }
            prev = point;
        }
        double half = xLength * 0.5;
        Vec3[][] xBeams = {
                {center.m_82520_(-half, 0, -half), center.m_82520_(half, 0, half)},
                {center.m_82520_(-half, 0, half), center.m_82520_(half, 0, -half)}
        };
        for (Vec3[] beam : xBeams) {
            // With xLength 3, each beam gets max(6, 12) = 12 particles.
            if (particle != null) SpellMakerUtil.spawnParticleLine(level, particle, beam[0], beam[1], Math.max(6, (int) (xLength * 4)));
            if (damageThisTick) pierce(level, caster, values, beam[0], beam[1], damage, school, thickness, hit);
        }
        DelayedTaskScheduler.schedule(() -> pattern(level, caster, values, target, age + 1), 1);
    }

    /**
     * Only entities that hit.add accepts, meaning they were not hit earlier this tick, are
     * damaged. The caster is passed as both source arguments.
     */
    private void pierce(ServerLevel level, LivingEntity caster, ParamValues values, Vec3 start, Vec3 end, float damage,
                        String school, float thickness, Set<LivingEntity> hit) {
        for (LivingEntity t : SpellMakerUtil.gatherAlongLine(level, start, end, caster, thickness))
            if (hit.add(t)) SpellMakerUtil.applyDamage(level, caster, caster, t, damage, school, values);
    }
}
