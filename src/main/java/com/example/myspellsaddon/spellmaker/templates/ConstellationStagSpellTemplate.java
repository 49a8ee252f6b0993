/*
 * Builds a stag-shaped figure of line particles in front of the caster and then fires homing or
 * straight damaging bolts from its six antler tips. cast fixes the figure's centre and the right
 * and up axes once, and every later stage receives those same vectors, so the figure stays where
 * it was first placed even if the caster moves. Control moves through self-rescheduling stages on
 * DelayedTaskScheduler: drawStep adds edges until all are drawn, fanVolley fires once, and
 * homeBolt and fadeOut each reschedule themselves every tick. Every stage reads its settings again
 * from the shared ParamValues and stops as soon as the caster fails m_6084_.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;
import com.example.myspellsaddon.spellmaker.BranchingParticleUtil;
import com.example.myspellsaddon.spellmaker.HomingStepUtil;
import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Renders the stag constellation as a wireframe sigil, draws it edge-by-edge
 * with line particles, then fires a fan volley of bolts from each of the
 * stag's six antler tips and fades the sigil out.
 *
 * <p>Bolts home in on living entities near the sigil, cycling through them;
 * with no targets around, each bolt flies straight to the end of the volley
 * range and damages whatever is at the landing point.</p>
 */
public class ConstellationStagSpellTemplate implements SpellMakerTemplate {

    /**
     * Upper bound for boltsPerTine. With six tips, a volley fires at most 6 × 12 = 72 bolts, and
     * at least 6.
     */
    private static final int MAX_BOLTS_PER_TINE = 12;

    // Stag silhouette in local coords: x = right of the caster's facing,
    // y = up along the sigil plane.
    private static final double[][] POINTS = {
            {0, 0},          // 0 body centre
            {-1, 1.4},       // 1
            {0, 2.2},        // 2
            {1, 1.4},        // 3
            {0, -1.2},       // 4
            {-1.2, -0.6},    // 5
            {1.2, -0.6},     // 6
            // left antler
            {-1, 1.8},       // 7 antler root
            {-1.8, 3.2},     // 8
            {-2.4, 4.8},     // 9
            {-2.6, 6.4},     // 10 tip
            {-3.8, 4.2},     // 11
            {-4.2, 5.6},     // 12 tip
            {-3.4, 6.8},     // 13 tip
            // right antler (mirror)
            {1, 1.8},        // 14 antler root
            {1.8, 3.2},      // 15
            {2.4, 4.8},      // 16
            {2.6, 6.4},      // 17 tip
            {3.8, 4.2},      // 18
            {4.2, 5.6},      // 19 tip
            {3.4, 6.8},      // 20 tip
    };

    /**
     * Each pair holds two indices into POINTS, 22 edges in all. drawStep connects them in this
     * array order, so body edges appear before antler edges. A twinkle spawns at the second point
     * of each pair.
     */
    private static final int[][] EDGES = {
            {0, 1}, {0, 2}, {0, 3}, {1, 2}, {2, 3},   // body
            {0, 4}, {1, 5}, {3, 6},
            {1, 7}, {7, 8}, {8, 9}, {9, 10}, {8, 11}, {11, 12}, {9, 13}, // left antler + forks
            {3, 14}, {14, 15}, {15, 16}, {16, 17}, {15, 18}, {18, 19}, {16, 20}, // right antler + forks
    };

    // the six antler tips, in local-point indices
    private static final int[] FIRE_POINTS = {10, 12, 13, 17, 19, 20};

    @Override public String id() { return "constellation_stag"; }
    @Override public TemplateCategory category() { return TemplateCategory.CONSTELLATION; }
    @Override public String displayName() { return "Constellation: Stag"; }

    /**
     * The defaults given here match the fallback values passed to the getters later in the file,
     * so a missing value behaves like the default shown to the user.
     */
    @Override
    public List<ParamDef> params() {
        List<ParamDef> p = new ArrayList<>(List.of(
                ParamDef.particleParam("lineParticle", "minecraft:end_rod", "Line Particle"),
                ParamDef.particleParam("starParticle", "minecraft:glow", "Vertex Twinkle Particle"),
                ParamDef.particleParam("boltParticle", "minecraft:electric_spark", "Fan Volley Bolt Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:evocation", "School"),
                ParamDef.floatParam("scale", 0.55f, "Overall Size Scale"),
                ParamDef.floatParam("distanceFromCaster", 6.0f, "Distance in Front of Caster"),
                ParamDef.floatParam("heightOffset", 2.5f, "Height Above Ground/Caster Feet"),
                ParamDef.boolParam("lieFlatOnGround", false, "Lie Flat on Ground"),
                ParamDef.intParam("edgesPerDrawStep", 2, "Edges Connected Per Draw Tick"),
                ParamDef.intParam("drawIntervalTicks", 1, "Ticks Between Draw Steps"),
                ParamDef.intParam("holdTicksAfterDraw", 8, "Ticks the Complete Rack Holds Before Firing"),
                ParamDef.floatParam("volleyRange", 12.0f, "Fan Volley Bolt Range"),
                ParamDef.intParam("boltsPerTine", 3, "Bolts Fired Per Tine Tip (Spread Across The Fan)"),
                ParamDef.floatParam("boltDamage", 5.0f, "Per-Bolt Impact Damage"),
                ParamDef.floatParam("boltCollisionRadius", 1.1f, "Bolt Impact Collision Thickness"),
                ParamDef.floatParam("boltSpeed", 2.0f, "Homing Bolt Speed (Blocks/Tick)"),
                ParamDef.floatParam("boltTurnStrength", 0.35f, "Homing Turn Strength (0-1)"),
                ParamDef.intParam("boltMaxLifeTicks", 30, "Max Homing Bolt Lifetime (ticks)"),
                ParamDef.intParam("fadeDurationTicks", 18, "Fade-Out Duration After The Volley (ticks)"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")
        ));
        // The shared spell-only parameters are appended after this template's own list, so they
        // come last.
        p.addAll(SpellMakerUtil.spellOnlyParams());
        return p;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        // When the bound-spell override handles the cast and returns true, no part of the sigil is
        // built.
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) return;

        float distance = values.getFloat("distanceFromCaster", 6.0f);
        float heightOffset = values.getFloat("heightOffset", 2.5f);
        Vec3 look = caster.m_20154_();
        // Dropping the vertical component keeps the sigil upright even when the caster looks up or
        // down. If the caster looks almost straight up or down, the horizontal part is near zero,
        // so the code falls back to +z instead of normalising a near-zero vector.
        Vec3 flatLook = new Vec3(look.f_82479_, 0, look.f_82481_);
        if (flatLook.m_82556_() < 1.0E-4) flatLook = new Vec3(0, 0, 1);
        else flatLook = flatLook.m_82541_();

        // The centre is placed `distance` blocks along the horizontal facing from the caster's
        // m_20182_, then raised by heightOffset.
        Vec3 center = caster.m_20182_().m_82549_(flatLook.m_82490_(distance)).m_82520_(0, heightOffset, 0);
        boolean lieFlat = values.getBoolean("lieFlatOnGround", false);

        // (-z, 0, x) is the horizontal facing turned a quarter turn. For facing (0,0,1), right is
        // (-1,0,0).
        Vec3 right = new Vec3(-flatLook.f_82481_, 0, flatLook.f_82479_);
        // When lying flat, local y runs along the facing instead of vertically, so the figure lies
        // in a horizontal plane with the antlers pointing away from the caster.
        Vec3 up = lieFlat ? flatLook : new Vec3(0, 1, 0);

        drawStep(level, caster, values, center, right, up, flatLook, 0, EDGES.length);
    }

    private void drawStep(ServerLevel level, LivingEntity caster, ParamValues values,
                          Vec3 center, Vec3 right, Vec3 up, Vec3 forward,
                          int edgesDrawnSoFar, int totalEdges) {
        if (!caster.m_6084_()) return;

        float scale = values.getFloat("scale", 0.55f);
        ParticleOptions lineParticle = SpellMakerUtil.resolveParticle(
                values.getResourceLocation("lineParticle", "minecraft:end_rod"));
        ParticleOptions starParticle = SpellMakerUtil.resolveParticle(
                values.getResourceLocation("starParticle", "minecraft:glow"));
        int edgesPerStep = Math.max(1, values.getInt("edgesPerDrawStep", 2));

        // Each call draws up to edgesPerStep edges, starting from edgesDrawnSoFar. With the
        // default of 2 over 22 edges, calls start at edge 0, 2, … 20, which makes 11 calls. The
        // first runs at once and the others one drawInterval apart.
        int nextEdgeCount = Math.min(totalEdges, edgesDrawnSoFar + edgesPerStep);
        for (int i = edgesDrawnSoFar; i < nextEdgeCount; i++) {
            int[] edge = EDGES[i];
            Vec3 a = worldPoint(center, right, up, POINTS[edge[0]], scale);
            Vec3 b = worldPoint(center, right, up, POINTS[edge[1]], scale);
            if (lineParticle != null) {
                SpellMakerUtil.spawnParticleLine(level, lineParticle, a, b, 5);
            }
            if (starParticle != null) {
                level.m_8767_(starParticle, b.f_82479_, b.f_82480_, b.f_82481_, 3, 0.05, 0.05, 0.05, 0.01);
            }
        }

        // The step that reaches totalEdges hands off to the volley after holdTicks. No further
        // draw step is scheduled, so the drawing stops there.
        if (nextEdgeCount >= totalEdges) {
            int holdTicks = Math.max(0, values.getInt("holdTicksAfterDraw", 8));
            DelayedTaskScheduler.schedule(
                    () -> fanVolley(level, caster, values, center, right, up, forward),
                    holdTicks);
            return;
        }

        // The interval is clamped to at least 1 tick.
        int drawIntervalTicks = Math.max(1, values.getInt("drawIntervalTicks", 1));
        DelayedTaskScheduler.schedule(
                () -> drawStep(level, caster, values, center, right, up, forward,
                        nextEdgeCount, totalEdges),
                drawIntervalTicks);
    }

    private void fanVolley(ServerLevel level, LivingEntity caster, ParamValues values,
                           Vec3 center, Vec3 right, Vec3 up, Vec3 forward) {
        if (!caster.m_6084_()) return;

        float scale = values.getFloat("scale", 0.55f);
        ParticleOptions bolt = SpellMakerUtil.resolveParticle(
                values.getResourceLocation("boltParticle", "minecraft:electric_spark"));
        double range = values.getFloat("volleyRange", 12.0f);
        // The per-tine count is clamped to 1–12. For example, 20 becomes 12 and 0 becomes 1.
        int boltsPerTine = Math.min(MAX_BOLTS_PER_TINE, Math.max(1, values.getInt("boltsPerTine", 3)));
        int totalBolts = FIRE_POINTS.length * boltsPerTine;
        // Gives the facing's angle in the x–z plane. For facing (0,0,1), baseYaw is π/2.
        double baseYaw = Math.atan2(forward.f_82481_, forward.f_82479_);

        float collisionRadius = values.getFloat("boltCollisionRadius", 1.1f);
        // Targets are searched in a cube of half-width `range` around the sigil centre, not around
        // the caster. Only living entities other than the caster that pass m_6084_ are kept.
        AABB searchBox = new AABB(
                center.f_82479_ - range, center.f_82480_ - range, center.f_82481_ - range,
                center.f_82479_ + range, center.f_82480_ + range, center.f_82481_ + range);
        List<LivingEntity> targets = level.m_6443_(LivingEntity.class, searchBox,
                entity -> entity != caster && entity.m_6084_());

        int boltIndex = 0;
        int targetIndex = 0;
        for (int tine : FIRE_POINTS) {
            Vec3 muzzle = worldPoint(center, right, up, POINTS[tine], scale);

            for (int b = 0; b < boltsPerTine; b++) {
                // One cone shared across the whole fan: bolt 0 is hard
                // left (-90°) of the facing, the last overall bolt is
                // hard right (+90°).
                double t = totalBolts == 1 ? 0.5 : boltIndex / (double) (totalBolts - 1);
                // Yaw runs from baseYaw − π/2 to baseYaw + π/2 across all bolts in order, tine by
                // tine. With 3 per tine (18 total), bolt 0 is at −90°, bolt 17 at +90°, and bolt 9
                // at t = 9/17 ≈ 0.53, just right of straight ahead.
                double yaw = baseYaw - Math.PI / 2 + Math.PI * t;
                Vec3 fallbackDir = new Vec3(Math.cos(yaw), 0, Math.sin(yaw));

                if (targets.isEmpty()) {
                    fireBlindBolt(level, caster, values, muzzle, fallbackDir, range, bolt, collisionRadius);
                } else {
                    // Targets are assigned round-robin across the entire volley. With two targets
                    // and 18 bolts, each target gets 9 bolts.
                    LivingEntity target = targets.get(targetIndex % targets.size());
                    targetIndex++;
                    // The fan direction is used only as the bolt's starting heading. After that,
                    // HomingStepUtil turns the bolt toward the target.
                    homeBolt(level, caster, values, muzzle, fallbackDir, target, bolt, 0);
                }
                boltIndex++;
            }
        }

        // The fade starts one tick after the volley fires, while homing bolts may still be in
        // flight. It does not wait for them.
        DelayedTaskScheduler.schedule(
                () -> fadeOut(level, caster, values, center, right, up,
                        Math.max(1, values.getInt("fadeDurationTicks", 18)), 0),
                1);
    }

    // no valid target: one straight bolt along its cone slot, damaging
    // everything around the landing point
    private void fireBlindBolt(ServerLevel level, LivingEntity caster, ParamValues values,
                               Vec3 muzzle, Vec3 dir, double range, ParticleOptions bolt,
                               float collisionRadius) {
        // The landing point is a fixed `range` blocks from the tip along the bolt's horizontal
        // cone direction. No terrain is checked.
        Vec3 landing = muzzle.m_82549_(dir.m_82490_(range));

        if (bolt != null) {
            // The straight path is drawn by interpolating from muzzle to landing with parameter t,
            // using 14 as the sampling argument.
            BranchingParticleUtil.drawPath(level, bolt,
                    t -> muzzle.m_165921_(landing, t), 14);
            level.m_8767_(bolt,
                    landing.f_82479_, landing.f_82480_, landing.f_82481_, 10, 0.2, 0.2, 0.2, 0.02);
        }

        // Each entity that gatherInRadius returns around the landing point takes boltDamage once,
        // with the caster passed as both attacker and source. Bolts landing close together can hit
        // the same entity more than once.
        for (LivingEntity hitTarget : SpellMakerUtil.gatherInRadius(level, landing, collisionRadius, caster)) {
            SpellMakerUtil.applyDamage(level, caster, caster, hitTarget,
                    values.getFloat("boltDamage", 5.0f),
                    values.getString("school", "irons_spellbooks:evocation"), values);
        }
    }

    private void homeBolt(ServerLevel level, LivingEntity caster, ParamValues values,
                          Vec3 pos, Vec3 heading, LivingEntity target,
                          ParticleOptions bolt, int age) {
        // The bolt is dropped without effect if either the caster or its target fails m_6084_, so
        // a dead target absorbs nothing.
        if (!caster.m_6084_() || !target.m_6084_()) return;

        double speed = values.getFloat("boltSpeed", 2.0f);
        float turnStrength = values.getFloat("boltTurnStrength", 0.35f);
        float collisionRadius = values.getFloat("boltCollisionRadius", 1.1f);

        // The bolt aims one block above the target's m_20182_ rather than at that position itself.
        Vec3 targetPos = target.m_20182_().m_82520_(0, 1.0, 0);
        HomingStepUtil.Step step = HomingStepUtil.step(pos, heading, targetPos, speed, turnStrength);
        Vec3 nextPos = step.position;

        if (bolt != null) {
            level.m_8767_(bolt,
                    nextPos.f_82479_, nextPos.f_82480_, nextPos.f_82481_, 4, 0.08, 0.08, 0.08, 0.01);
        }

        // On arrival, damage is dealt in a radius around the bolt's new position. Other entities
        // near the target can be hit too, and the caster is passed to gatherInRadius.
        if (step.arrived) {
            if (bolt != null) {
                level.m_8767_(bolt,
                        nextPos.f_82479_, nextPos.f_82480_, nextPos.f_82481_, 10, 0.2, 0.2, 0.2, 0.02);
            }
            for (LivingEntity hitTarget : SpellMakerUtil.gatherInRadius(level, nextPos, collisionRadius, caster)) {
                SpellMakerUtil.applyDamage(level, caster, caster, hitTarget,
                        values.getFloat("boltDamage", 5.0f),
                        values.getString("school", "irons_spellbooks:evocation"), values);
            }
            return;
        }

        int maxLife = Math.max(1, values.getInt("boltMaxLifeTicks", 30));
        // age starts at 0 and the check follows the arrival test. With the default of 30, the bolt
        // takes up to 31 steps (ages 0–30) and then vanishes without dealing damage.
        if (age >= maxLife) return;

        // The next step continues from this step's position and heading, so the path curves over
        // successive ticks.
        DelayedTaskScheduler.schedule(
                () -> homeBolt(level, caster, values, nextPos, step.heading, target, bolt, age + 1),
                1);
    }

    private void fadeOut(ServerLevel level, LivingEntity caster, ParamValues values,
                         Vec3 center, Vec3 right, Vec3 up, int durationTicks, int age) {
        // The fade runs for ages 0 through durationTicks − 1, redrawing the whole figure once per
        // tick.
        if (!caster.m_6084_() || age >= durationTicks) return;

        float scale = values.getFloat("scale", 0.55f);
        ParticleOptions lineParticle = SpellMakerUtil.resolveParticle(
                values.getResourceLocation("lineParticle", "minecraft:end_rod"));
        float progress = Mth.m_14036_(age / (float) durationTicks, 0.0f, 1.0f);
        // The particle density per edge drops from 5 toward 1 as the fade progresses. With 18
        // ticks: age 0 gives 5, age 9 gives 2 (from 2.5), and age 17 gives 0.28 truncated to 0,
        // which the clamp raises to 1.
        int samples = Math.max(1, (int) (5.0f * (1.0f - progress)));

        if (lineParticle != null) {
            for (int[] edge : EDGES) {
                Vec3 a = worldPoint(center, right, up, POINTS[edge[0]], scale);
                Vec3 b = worldPoint(center, right, up, POINTS[edge[1]], scale);
                SpellMakerUtil.spawnParticleLine(level, lineParticle, a, b, samples);
            }
        }

        DelayedTaskScheduler.schedule(
                () -> fadeOut(level, caster, values, center, right, up, durationTicks, age + 1),
                1);
    }

    /**
     * Maps a local (x, y) point to world space as center + right·x·scale + up·y·scale. Tip 10
     * (−2.6, 6.4) at scale 0.55 lands 1.43 blocks along −right and 3.52 blocks along up.
     */
    private Vec3 worldPoint(Vec3 center, Vec3 right, Vec3 up, double[] localPoint, float scale) {
        return center.m_82549_(right.m_82490_(localPoint[0] * scale)).m_82549_(up.m_82490_(localPoint[1] * scale));
    }
}
