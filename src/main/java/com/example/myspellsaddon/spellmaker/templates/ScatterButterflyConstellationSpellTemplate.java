/*
 * Draws a butterfly-shaped figure in particles at a point ahead of the caster, then breaks it into
 * damaging shards and fades the lines out. The work runs as a chain of scheduled calls: `drawStep`
 * draws a few edges at a time and reschedules itself. When the last edge is drawn, it schedules
 * `scatter` after the hold delay, and `scatter` then starts `fadeOut`, which redraws the figure
 * more thinly each tick. All stages share the center and axis vectors computed once in `cast`.
 * Each stage stops silently when the caster check fails, which ends the rest of the chain.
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
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Constellation: a butterfly shape drawn edge by edge in front of the caster.
 * Once complete and after a short hold, it scatters into shards that fly
 * roughly forward and damage whatever is near where they land, then the
 * lines fade out.
 */
public class ScatterButterflyConstellationSpellTemplate implements SpellMakerTemplate {

    /**
     * Upper bound on the number of shards created by one scatter.
     */
    private static final int MAX_SHARD_COUNT = 64;

    // Local (right, up) coordinates of the shape's vertices, before scaling.
    private static final double[][] POINTS = {
            {0, 0},
            {-0.3, 0.8}, {-1.5, 3.0}, {-2.8, 4.4}, {-4.2, 4.6}, {-3.6, 3.2}, {-2.4, 2.0}, {-1.0, -0.6}, {-2.4, -0.2}, {-1.8, 0.6},
            {0.3, 0.8}, {1.5, 3.0}, {2.8, 4.4}, {4.2, 4.6}, {3.6, 3.2}, {2.4, 2.0}, {1.0, -0.6}, {2.4, -0.2}, {1.8, 0.6},
            {0, -1.2}, {-0.3, 1.6}, {0.3, 1.6},
    };

    /**
     * Each pair indexes into POINTS, and edges are drawn in this order. There are 36 edges: 15 on
     * one wing, 15 on the mirrored wing, and 6 for the body and the two short strokes from points
     * 1 and 10 to points 20 and 21.
     */
    private static final int[][] EDGES = {
            {1, 2}, {2, 3}, {3, 4}, {4, 5}, {5, 6}, {6, 1}, {1, 3}, {1, 5}, {2, 4}, {2, 6}, {1, 7}, {7, 8}, {8, 9}, {9, 1}, {1, 8},
            {10, 11}, {11, 12}, {12, 13}, {13, 14}, {14, 15}, {15, 10}, {10, 12}, {10, 14}, {11, 13}, {11, 15},
            {10, 16}, {16, 17}, {17, 18}, {18, 10}, {10, 17},
            {1, 10}, {0, 19}, {1, 0}, {10, 0}, {1, 20}, {10, 21},
    };

    @Override public String id() { return "scatter_butterfly_constellation"; }
    @Override public TemplateCategory category() { return TemplateCategory.CONSTELLATION; }
    @Override public String displayName() { return "Constellation: Scatter Butterfly"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> list = new ArrayList<>(List.of(
                ParamDef.particleParam("lineParticle", "minecraft:end_rod", "Line Particle"),
                ParamDef.particleParam("starParticle", "minecraft:glow", "Vertex Twinkle Particle"),
                ParamDef.particleParam("shardParticle", "minecraft:flash", "Scatter Shard Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:evocation", "School"),
                ParamDef.floatParam("scale", 0.55f, "Overall Size Scale"),
                ParamDef.floatParam("distanceFromCaster", 6f, "Distance in Front of Caster"),
                ParamDef.floatParam("heightOffset", 2.2f, "Height Above Ground/Caster Feet"),
                ParamDef.boolParam("lieFlatOnGround", false, "Lie Flat on Ground"),
                ParamDef.intParam("edgesPerDrawStep", 3, "Edges Connected Per Draw Tick"),
                ParamDef.intParam("drawIntervalTicks", 1, "Ticks Between Draw Steps"),
                ParamDef.intParam("holdTicksAfterDraw", 8, "Ticks the Complete Shape Holds Before Scattering"),
                ParamDef.intParam("shardCount", 16, "Scatter Shard Count"),
                ParamDef.floatParam("scatterConeAngleDegrees", 130f, "Scatter Spread Cone (Full Angle)"),
                ParamDef.floatParam("scatterRange", 9f, "Max Shard Travel Distance"),
                ParamDef.floatParam("shardDamage", 4f, "Per-Shard Impact Damage"),
                ParamDef.floatParam("shardImpactRadius", 1.3f, "Per-Shard Impact Radius"),
                ParamDef.intParam("fadeDurationTicks", 14, "Fade-Out Duration For Any Residual Lines (ticks)"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")
        ));
        list.addAll(SpellMakerUtil.spellOnlyParams());
        return list;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues v) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, v)) return;

        float distance = v.getFloat("distanceFromCaster", 6f);
        float height = v.getFloat("heightOffset", 2.2f);
        Vec3 look = caster.m_20154_();
        // Only the horizontal look direction is used, so the figure sits in front of the caster
        // regardless of their pitch.
        Vec3 flatLook = new Vec3(look.f_82479_, 0, look.f_82481_);
        // When the caster looks almost straight up or down, the horizontal part is near zero and
        // cannot be normalised, so +Z is used instead.
        flatLook = flatLook.m_82556_() < 1.0e-4 ? new Vec3(0, 0, 1) : flatLook.m_82541_();
        Vec3 center = caster.m_20182_().m_82549_(flatLook.m_82490_(distance)).m_82520_(0, height, 0);

        boolean lieFlat = v.getBoolean("lieFlatOnGround", false);
        // This vector is the horizontal perpendicular to the look direction; for a look of (0, 0,
        // 1) it is (-1, 0, 0). Local x coordinates in POINTS are scaled along it.
        Vec3 right = new Vec3(-flatLook.f_82481_, 0, flatLook.f_82479_);
        // Upright mode points the shape's up axis at the sky. Flat mode points it away from the
        // caster along the ground, so the shape lies in the horizontal plane.
        Vec3 up = lieFlat ? flatLook : new Vec3(0, 1, 0);

        // Drawing starts with no edges drawn; passing EDGES.length tells each step when the figure
        // is complete.
        drawStep(level, caster, v, center, right, up, flatLook, 0, EDGES.length);
    }

    private void drawStep(ServerLevel level, LivingEntity caster, ParamValues v,
                          Vec3 center, Vec3 right, Vec3 up, Vec3 forward, int edgesDrawnSoFar, int totalEdges) {
        // If the caster check fails, the chain ends here with no scatter and no fade-out.
        if (!caster.m_6084_()) return;

        float scale = v.getFloat("scale", 0.55f);
        ParticleOptions lineParticle = SpellMakerUtil.resolveParticle(
                v.getResourceLocation("lineParticle", "minecraft:end_rod"));
        ParticleOptions starParticle = SpellMakerUtil.resolveParticle(
                v.getResourceLocation("starParticle", "minecraft:glow"));

        int edgesPerStep = Math.max(1, v.getInt("edgesPerDrawStep", 3));
        // Advances by at most edgesPerStep without passing the end. With the default of 3, the 36
        // edges take 12 steps: 0→3, 3→6, and so on up to 33→36.
        int nextEdgeCount = Math.min(totalEdges, edgesDrawnSoFar + edgesPerStep);
        for (int i = edgesDrawnSoFar; i < nextEdgeCount; i++) {
            int[] edge = EDGES[i];
            Vec3 a = worldPoint(center, right, up, POINTS[edge[0]], scale);
            Vec3 b = worldPoint(center, right, up, POINTS[edge[1]], scale);
            if (lineParticle != null) {
                SpellMakerUtil.spawnParticleLine(level, lineParticle, a, b, 5);
            }
            if (starParticle != null) {
                // A twinkle is placed only at each edge's second endpoint. Points that appear only
                // as a first endpoint, such as 19, get no twinkle.
                level.m_8767_(starParticle, b.f_82479_, b.f_82480_, b.f_82481_, 3, 0.05, 0.05, 0.05, 0.01);
            }
        }

        // The final step schedules the scatter after the hold delay instead of another draw step.
        // A hold of 0 is allowed, while a negative hold is raised to 0.
        if (nextEdgeCount >= totalEdges) {
            int holdTicks = Math.max(0, v.getInt("holdTicksAfterDraw", 8));
            DelayedTaskScheduler.schedule(() -> scatter(level, caster, v, center, right, up, forward), holdTicks);
            return;
        }

        // The floor of 1 tick guarantees that each draw step runs on a later tick than the one
        // before.
        int drawIntervalTicks = Math.max(1, v.getInt("drawIntervalTicks", 1));
        DelayedTaskScheduler.schedule(
                () -> drawStep(level, caster, v, center, right, up, forward, nextEdgeCount, totalEdges),
                drawIntervalTicks
        );
    }

    private void scatter(ServerLevel level, LivingEntity caster, ParamValues v,
                         Vec3 center, Vec3 right, Vec3 up, Vec3 forward) {
        if (!caster.m_6084_()) return;

        ParticleOptions shardParticle = SpellMakerUtil.resolveParticle(
                v.getResourceLocation("shardParticle", "minecraft:flash"));

        // Clamped to the range 1 to MAX_SHARD_COUNT.
        int count = Math.min(MAX_SHARD_COUNT, Math.max(1, v.getInt("shardCount", 16)));
        double coneRad = Math.toRadians(v.getFloat("scatterConeAngleDegrees", 130f));
        double range = v.getFloat("scatterRange", 9f);

        // Scatter roughly along the original heading, with jitter in both
        // azimuth and elevation.
        double baseYaw = Math.atan2(forward.f_82481_, forward.f_82479_);

        for (int i = 0; i < count; i++) {
            // The yaw spreads across the full cone, centred on the heading; the default 130° gives
            // ±65° around baseYaw.
            double yaw = baseYaw + (level.f_46441_.m_188500_() - 0.5) * coneRad;
            // The vertical spread is 0.6 of the cone, centred on level: ±39° with the default
            // angle.
            double pitch = (level.f_46441_.m_188500_() - 0.5) * coneRad * 0.6;
            // Travel distance falls between half of and the full scatter range, so 4.5 to 9 blocks
            // with the default range of 9.
            double dist = range * (0.5 + level.f_46441_.m_188500_() * 0.5);
            double dx = Math.cos(pitch) * Math.cos(yaw);
            double dy = Math.sin(pitch);
            double dz = Math.cos(pitch) * Math.sin(yaw);
            // Converts yaw and pitch into a unit direction using the same atan2 convention as
            // baseYaw, then scales it by the travel distance to find the landing point.
            Vec3 landing = center.m_82520_(dx * dist, dy * dist, dz * dist);

            if (shardParticle != null) {
                // The path from the center to the landing point is drawn for visuals only. Damage
                // is applied at the landing point in the same tick and is never traced along the
                // path.
                BranchingParticleUtil.drawPath(level, shardParticle,
                        t -> center.m_165921_(landing, t), 10);
                level.m_8767_(shardParticle, landing.f_82479_, landing.f_82480_, landing.f_82481_,
                        14, 0.25, 0.25, 0.25, 0.02);
            }

            // Each shard strikes its own area, so an entity inside overlapping impact radii is
            // damaged once for every shard that covers it.
            for (LivingEntity target : SpellMakerUtil.gatherInRadius(level, landing,
                    v.getFloat("shardImpactRadius", 1.3f), caster)) {
                SpellMakerUtil.applyDamage(level, caster, caster, target,
                        v.getFloat("shardDamage", 4f),
                        v.getString("school", "irons_spellbooks:evocation"), v);
            }
        }

        // The fade starts one tick after the scatter, and its duration is floored at 1.
        DelayedTaskScheduler.schedule(
                () -> fadeOut(level, caster, v, center, right, up, Math.max(1, v.getInt("fadeDurationTicks", 14)), 0),
                1
        );
    }

    private void fadeOut(ServerLevel level, LivingEntity caster, ParamValues v,
                         Vec3 center, Vec3 right, Vec3 up, int durationTicks, int age) {
        // Reaching the full duration ends the chain without further drawing; nothing else needs
        // cleaning up.
        if (!caster.m_6084_() || age >= durationTicks) return;

        // Redraw the whole shape every tick with fewer samples per line as the
        // fade progresses, thinning the lines out.
        float scale = v.getFloat("scale", 0.55f);
        ParticleOptions lineParticle = SpellMakerUtil.resolveParticle(
                v.getResourceLocation("lineParticle", "minecraft:end_rod"));
        float progress = Mth.m_14036_((float) age / durationTicks, 0f, 1f);
        // The number of samples per line shrinks from 5 as the fade progresses. With 14 ticks, age
        // 0 gives 5, age 3 gives int(3.93) = 3, and age 13 gives 0, which is raised to 1.
        int samples = Math.max(1, (int) (5 * (1f - progress)));

        if (lineParticle != null) {
            for (int[] edge : EDGES) {
                Vec3 a = worldPoint(center, right, up, POINTS[edge[0]], scale);
                Vec3 b = worldPoint(center, right, up, POINTS[edge[1]], scale);
                SpellMakerUtil.spawnParticleLine(level, lineParticle, a, b, samples);
            }
        }

        DelayedTaskScheduler.schedule(
                () -> fadeOut(level, caster, v, center, right, up, durationTicks, age + 1),
                1
        );
    }

    /**
     * Maps a local (right, up) pair to world space: the center plus the right vector times x·scale
     * plus the up vector times y·scale. For example, a point (-4.2, 4.6) at scale 0.55 sits 2.31
     * along −right and 2.53 along up.
     */
    private Vec3 worldPoint(Vec3 center, Vec3 right, Vec3 up, double[] localPoint, float scale) {
        return center
                .m_82549_(right.m_82490_(localPoint[0] * scale))
                .m_82549_(up.m_82490_(localPoint[1] * scale));
    }
}
