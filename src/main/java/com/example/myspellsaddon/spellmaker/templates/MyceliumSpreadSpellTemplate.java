/*
 * Grows a branching set of tips outward from a point above the caster, one step at a time. cast
 * builds the starting tips and runs the first growthStep at once. Each growthStep moves every live
 * tip one segment, damages whatever that segment touches, may fork the tip, and reschedules itself
 * with the survivors and forks after growthIntervalTicks. Tip objects are mutable and are carried
 * from one step's list into the next. Growth stops when m_6084_ on the caster returns false or a
 * step receives an empty list.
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
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * A colony of mycelium-like tips grows outward from the caster.
 * Each tip homes toward the nearest living enemy (bounded turn rate = visible curvature);
 * when no enemy is in range the tip wanders with controlled randomness. Tips damage every mob
 * the new segment touches and periodically branch, so the colony spreads across a
 * field of mobs. Built around a self-re-scheduling growth step (DelayedTaskScheduler).
 */
public class MyceliumSpreadSpellTemplate implements SpellMakerTemplate {

    /**
     * Holds the mutable state of one tip, updated in place each step. damage is per tip so that
     * forks can carry less than their parent, and remainingLifeSegments counts down until the tip
     * is dropped.
     */
    private static final class Tip {
        Vec3 position;
        Vec3 direction;
        float damage;
        /**
         * Starts at 0 for every tip, including forks, and sets fork timing through the modulo
         * check in growthStep.
         */
        int segmentsGrown;
        int remainingLifeSegments;

        Tip(Vec3 position, Vec3 direction, float damage, int remainingLifeSegments) {
            this.position = position;
            this.direction = direction;
            this.damage = damage;
            this.remainingLifeSegments = remainingLifeSegments;
        }
    }

    @Override
    public String id() {
        return "mycelium_spread";
    }

    @Override
    public TemplateCategory category() {
        return TemplateCategory.UNIQUE;
    }

    @Override
    public String displayName() {
        return "Mycelium Spread";
    }

    @Override
    public List<ParamDef> params() {
        // The growth keys declared here are read back by cast and growthStep with the same
        // defaults, and the shared spell-only params are appended after them.
        List<ParamDef> params = new ArrayList<>(List.of(
                ParamDef.particleParam("particle", "minecraft:spore_blossom_air", "Growth Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:evocation", "School"),
                ParamDef.intParam("initialTipCount", 3, "Starting Tip Count"),
                ParamDef.floatParam("segmentLength", 1.2f, "Length Grown Per Step"),
                ParamDef.floatParam("collisionThickness", 1.0f,
                        "Strand Contact Thickness (raise to catch mobs on slabs / a block up)"),
                ParamDef.floatParam("segmentDamage", 3.0f, "Damage Per Segment"),
                ParamDef.intParam("segmentsPerTip", 12, "Max Segments a Single Tip Will Grow"),
                ParamDef.floatParam("huntRadius", 8.0f, "Radius a Tip Searches for the Nearest Enemy"),
                ParamDef.floatParam("maxSteerDegrees", 35.0f, "Max Turn Toward a Hunted Target Per Segment"),
                ParamDef.floatParam("wanderDegrees", 25.0f, "Random Deviation When No Target is in Range"),
                ParamDef.intParam("segmentsBeforeFork", 4, "Segments Grown Before a Tip Forks"),
                ParamDef.intParam("branchesPerFork", 2, "New Tips Spawned Per Fork"),
                ParamDef.intParam("maxActiveTips", 20, "Max Concurrent Growing Tips"),
                ParamDef.intParam("growthIntervalTicks", 3, "Ticks Between Growth Steps"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")
        ));
        params.addAll(SpellMakerUtil.spellOnlyParams());
        return params;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        // When the bound-spell override handles the cast it returns true, and no tips are created.
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) {
            return;
        }
        // All starting tips share this point, which is raised by half of the caster's m_20206_
        // value.
        Vec3 origin = caster.m_20182_().m_82520_(0, caster.m_20206_() * 0.5, 0);
        // Both counts are floored at 1, so a zero or negative setting still grows one tip for one
        // segment.
        int initialTipCount = Math.max(1, values.getInt("initialTipCount", 3));
        int segmentsPerTip = Math.max(1, values.getInt("segmentsPerTip", 12));
        float segmentDamage = values.getFloat("segmentDamage", 3.0f);
        RandomSource random = level.f_46441_;

        List<Tip> tips = new ArrayList<>();
        for (int i = 0; i < initialTipCount; i++) {
            Vec3 dir = randomSphereDirection(random);
            tips.add(new Tip(origin, dir, segmentDamage, segmentsPerTip));
        }

        // The interval is floored at 1 tick, read once here, and passed unchanged through every
        // rescheduled step.
        int growthIntervalTicks = Math.max(1, values.getInt("growthIntervalTicks", 3));
        // The first step runs right away during cast, and only later steps are delayed.
        growthStep(level, caster, values, tips, growthIntervalTicks);
    }

    private void growthStep(ServerLevel level, LivingEntity caster, ParamValues values,
                            List<Tip> tips, int growthIntervalTicks) {
        // After the last tips die, one more scheduled call still arrives with an empty list and
        // ends here.
        if (!caster.m_6084_() || tips.isEmpty()) {
            return;
        }
        float segmentLength = values.getFloat("segmentLength", 1.2f);
        // Thickness is floored at 0.1, so a zero or negative setting still leaves a thin contact
        // band.
        float thickness = Math.max(0.1f, values.getFloat("collisionThickness", 1.0f));
        float huntRadius = values.getFloat("huntRadius", 8.0f);
        float maxSteerDegrees = values.getFloat("maxSteerDegrees", 35.0f);
        float wanderDegrees = values.getFloat("wanderDegrees", 25.0f);
        int segmentsBeforeFork = Math.max(1, values.getInt("segmentsBeforeFork", 4));
        int branchesPerFork = Math.max(1, values.getInt("branchesPerFork", 2));
        int maxActiveTips = Math.max(1, values.getInt("maxActiveTips", 20));
        String school = values.getString("school", "irons_spellbooks:evocation");
        ParticleOptions particle = SpellMakerUtil.resolveParticle(
                values.getResourceLocation("particle", "minecraft:spore_blossom_air"));
        RandomSource random = level.f_46441_;

        // Forks and survivors go into a separate list rather than into tips. Adding to an
        // ArrayList while a for-each walks it would throw ConcurrentModificationException, and a
        // fork also must not grow in the same step it is created.
        List<Tip> nextTips = new ArrayList<>();
        for (Tip tip : tips) {
            if (tip.remainingLifeSegments <= 0) {
                continue;
            }
            // Steer toward the nearest living enemy within huntRadius (bounded turn = curvature);
            // with no target in range, take a slight-random heading to keep the colony spreading.
            LivingEntity target = SpellMakerUtil.findNearestLiving(level, tip.position, huntRadius, caster);
            Vec3 desiredDir = target != null
                    ? target.m_20191_().m_82399_().m_82546_(tip.position).m_82541_()
                    : null;
            // A tip with a target in huntRadius turns toward it by at most maxSteerDegrees. A tip
            // without one drifts up to wanderDegrees in a random direction.
            Vec3 newDir = desiredDir != null
                    ? steerToward(tip.direction, desiredDir, maxSteerDegrees)
                    : deviateDirection(tip.direction, wanderDegrees, random);

            // The segment ends one segmentLength along the new heading from the tip's current
            // position.
            Vec3 newEnd = tip.position.m_82549_(newDir.m_82490_(segmentLength));

            // Visible thin strand along the new segment, then damage anything it touches.
            if (particle != null) {
                SpellMakerUtil.spawnParticleLine(level, particle, tip.position, newEnd, 4);
            }
            // Every entity returned along the segment takes this tip's damage. A mob touched by
            // several tips in the same step is damaged once per tip.
            List<LivingEntity> struck = SpellMakerUtil.gatherAlongLine(level, tip.position, newEnd, caster, thickness);
            for (LivingEntity hit : struck) {
                SpellMakerUtil.applyDamage(level, caster, caster, hit, tip.damage, school, values);
            }

            // The position is updated only after particles and damage, because both use the old
            // position as the segment start.
            tip.position = newEnd;
            tip.direction = newDir;
            tip.segmentsGrown++;
            tip.remainingLifeSegments--;

            // Branch: the tip itself continues; it periodically spawns extra tips with weaker
            // damage that inherit its remaining life.
            boolean shouldFork = tip.segmentsGrown % segmentsBeforeFork == 0
                    && (nextTips.size() + tips.size()) < maxActiveTips;
            // Forks happen every segmentsBeforeFork segments, but not on a tip's final segment.
            // With the defaults (3 tips, fork every 4, 2 branches, cap 20), at step 4 the first
            // tip sees 0 + 3 < 20, adds two forks and then itself, and the step ends with 9 tips.
            // The cap counts the whole current list, including tips already processed, so it is
            // reached before the real live count.
            if (shouldFork && tip.remainingLifeSegments > 0) {
                // The cap is checked again for each branch, so a fork can be cut short after one
                // branch.
                for (int i = 0; i < branchesPerFork && (nextTips.size() + tips.size()) < maxActiveTips; i++) {
                    Vec3 forkDir = deviateDirection(newDir, 40.0f, random);
                    // A fork inherits its parent's remaining life, so every tip reaches zero on
                    // the same step. With 12 segments, a fork made after segment 4 has 8 left and
                    // ends with its parent. Damage shrinks by 0.8 each generation: 3.0, then 2.4,
                    // then 1.92.
                    Tip forked = new Tip(newEnd, forkDir, tip.damage * 0.8f, tip.remainingLifeSegments);
                    nextTips.add(forked);
                }
            }

            if (tip.remainingLifeSegments > 0) {
                nextTips.add(tip);
            }
            // Dead tips are simply not carried forward.
        }

        // The caster, values and the new list are captured, so the next step continues from
        // exactly this state.
        DelayedTaskScheduler.schedule(
                () -> growthStep(level, caster, values, nextTips, growthIntervalTicks),
                growthIntervalTicks
        );
    }

    /**
     * Rotates {@code currentDir} toward {@code desiredDir} by at most {@code maxSteerDegrees}.
     * If the angle is already within the limit, snaps fully to {@code desiredDir}.
     */
    private Vec3 steerToward(Vec3 currentDir, Vec3 desiredDir, float maxSteerDegrees) {
        // Clamping stops Math.acos from returning NaN when rounding pushes the dot value slightly
        // past ±1, for example 1.0000002.
        double angleBetween = Math.toDegrees(Math.acos(clampDot(currentDir.m_82526_(desiredDir))));
        // At the default limit of 35°, a 20° gap snaps straight to desiredDir, while a 50° gap is
        // closed by 35° now and the remaining 15° next step.
        if (angleBetween <= maxSteerDegrees || angleBetween < 1.0e-4) {
            return desiredDir;
        }

        Vec3 axis = currentDir.m_82537_(desiredDir);
        // When the axis's m_82556_ is under 1e-8, no rotation axis is usable, and the heading is
        // kept for this step.
        if (axis.m_82556_() < 1.0e-8) {
            return currentDir;
        }
        axis = axis.m_82541_();
        // This point is reached only when the gap exceeds the limit, so the turn is always exactly
        // maxSteerDegrees.
        double angleRad = Math.toRadians(maxSteerDegrees);
        return rotateAroundAxis(currentDir, axis, angleRad);
    }

    private double clampDot(double dot) {
        return Math.max(-1.0, Math.min(1.0, dot));
    }

    /**
     * Combines v weighted by cos, a sin-weighted term built from axis and v, and a (1 −
     * cos)-weighted term along axis. The sum is then passed through m_82541_.
     */
    private Vec3 rotateAroundAxis(Vec3 v, Vec3 axis, double angleRad) {
        double cos = Math.cos(angleRad);
        double sin = Math.sin(angleRad);
        Vec3 term1 = v.m_82490_(cos);
        Vec3 term2 = axis.m_82537_(v).m_82490_(sin);
        Vec3 term3 = axis.m_82490_(axis.m_82526_(v) * (1.0 - cos));
        return term1.m_82549_(term2).m_82549_(term3).m_82541_();
    }

    private Vec3 deviateDirection(Vec3 baseDir, float maxDeviationDegrees, RandomSource random) {
        // The tilt away from baseDir is a random fraction of maxDeviationDegrees, and the azimuth
        // picks a random direction around baseDir for that tilt.
        double angleRad = Math.toRadians(random.m_188501_() * maxDeviationDegrees);
        double azimuth = random.m_188501_() * Math.PI * 2.0;

        // The helper switches from (0,1,0) to (1,0,0) once baseDir's f_82480_ magnitude reaches
        // 0.99. This keeps perp1 and perp2 from being built out of a nearly collinear pair.
        Vec3 arbitrary = Math.abs(baseDir.f_82480_) < 0.99 ? new Vec3(0, 1, 0) : new Vec3(1, 0, 0);
        Vec3 perp1 = baseDir.m_82537_(arbitrary).m_82541_();
        Vec3 perp2 = baseDir.m_82537_(perp1).m_82541_();

        Vec3 offset = perp1.m_82490_(Math.cos(azimuth)).m_82549_(perp2.m_82490_(Math.sin(azimuth)));
        // A 25° tilt keeps cos 25° ≈ 0.906 of baseDir and adds sin 25° ≈ 0.423 of the sideways
        // offset.
        return baseDir.m_82490_(Math.cos(angleRad)).m_82549_(offset.m_82490_(Math.sin(angleRad))).m_82541_();
    }

    private Vec3 randomSphereDirection(RandomSource random) {
        // r = sqrt(1 − z²) gives the returned vector unit length for any z in [−1, 1]. For
        // example, z = 0.6 gives r = 0.8, and 0.8² + 0.6² = 1.
        double z = (random.m_188500_() * 2.0) - 1.0;
        double theta = random.m_188500_() * Math.PI * 2.0;
        double r = Math.sqrt(1.0 - z * z);
        return new Vec3(r * Math.cos(theta), z, r * Math.sin(theta));
    }
}
