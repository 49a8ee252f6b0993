/*
 * Draws a phoenix figure of particle lines in front of the caster, then runs it through timed
 * stages: a gradual drawing, a first damaging flare, a fast redraw in the rebirth particle, a
 * stronger second flare, and a fade-out. Each stage schedules the next through
 * DelayedTaskScheduler, so the chain is a series of self-rescheduling calls. The center and the
 * right and up axes are computed once in cast and passed unchanged to every stage. Parameters are
 * read again from values at each step. Every stage stops the whole chain if the caster check at
 * its start fails.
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
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

public class ConstellationPhoenixSpellTemplate implements SpellMakerTemplate {

    /**
     * Local 2D vertices as (right, up) pairs, multiplied by scale in worldPoint, with 24 entries
     * indexed 0 to 23 by EDGES. They span x from -5.4 to 5.4 and y from -4.6 to 5.0, so at the
     * default scale of 0.55 the farthest vertex, (±5.4, -0.4), lies about 2.98 blocks from the
     * center.
     */
    private static final double[][] POINTS = {
            {0.0, 3.4},
            {-1.0, 4.4}, {0.0, 5.0}, {1.0, 4.4}, {0.6, 2.6}, {-0.6, 2.6},
            {0.0, 0.6},
            {-1.5, 2.0}, {1.5, 2.0},
            {1.3, -0.8},
            {0.0, -1.6},
            {-1.3, -0.8},
            {-1.9, 1.6},
            {-4.2, 1.2},
            {-5.4, -0.4},
            {-3.4, -0.8},
            {1.9, 1.6},
            {4.2, 1.2},
            {5.4, -0.4},
            {3.4, -0.8},
            {0.0, -2.8},
            {-0.8, -4.0}, {0.0, -4.6}, {0.8, -4.0}
    };

    /**
     * Index pairs into POINTS, 37 in total, whose order is the order in which both drawStep and
     * rebirthRedraw reveal the lines. With the default 3 edges per step, the first drawing takes
     * 13 steps.
     */
    private static final int[][] EDGES = {
            {0, 1}, {0, 2}, {0, 3}, {1, 2}, {2, 3}, {0, 4}, {0, 5}, {4, 5},
            {6, 7}, {6, 8}, {6, 9}, {6, 10}, {6, 11},
            {7, 8}, {8, 9}, {9, 10}, {10, 11}, {11, 7},
            {0, 6},
            {4, 7},
            {5, 11},
            {7, 12}, {12, 13}, {13, 14}, {14, 15}, {15, 7},
            {7, 14},
            {8, 16}, {16, 17}, {17, 18}, {18, 19}, {19, 8},
            {8, 18},
            {10, 20}, {20, 21}, {20, 22}, {20, 23}
    };

    @Override
    public String id() {
        return "constellation_phoenix";
    }

    @Override
    public TemplateCategory category() {
        return TemplateCategory.CONSTELLATION;
    }

    @Override
    public String displayName() {
        return "Constellation: Phoenix";
    }

    @Override
    public List<ParamDef> params() {
        // Keys and defaults here must match the string keys and fallback values repeated in the
        // getters below. Changing a default only here leaves the code's own fallbacks unchanged.
        // The list is wrapped in an ArrayList because List.of is immutable and the addAll below
        // would throw.
        List<ParamDef> p = new ArrayList<>(List.of(
                ParamDef.particleParam("lineParticle", "minecraft:end_rod", "Line Particle"),
                ParamDef.particleParam("starParticle", "minecraft:glow", "Vertex Twinkle Particle"),
                ParamDef.particleParam("flareParticle", "minecraft:flame", "Flare Particle"),
                ParamDef.particleParam("rebirthParticle", "minecraft:soul_fire_flame", "Rebirth Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:evocation", "School"),
                ParamDef.floatParam("scale", 0.55f, "Overall Size Scale"),
                ParamDef.floatParam("distanceFromCaster", 6.5f, "Distance in Front of Caster"),
                ParamDef.floatParam("heightOffset", 2.4f, "Height Above Ground/Caster Feet"),
                ParamDef.boolParam("lieFlatOnGround", false, "Lie Flat on Ground"),
                ParamDef.intParam("edgesPerDrawStep", 3, "Edges Connected Per Draw Tick"),
                ParamDef.intParam("drawIntervalTicks", 1, "Ticks Between Draw Steps"),
                ParamDef.intParam("holdTicksAfterDraw", 8, "Ticks the Complete Shape Holds Before First Flare"),
                ParamDef.floatParam("lineHitboxThickness", 0.35f, "Line Collision Thickness"),
                ParamDef.floatParam("firstFlareDamage", 8.0f, "Damage Dealt On The First Flare"),
                ParamDef.intParam("rebirthDelayTicks", 6, "Delay Between First Flare And Rebirth Redraw"),
                ParamDef.intParam("rebirthRedrawTicks", 8, "Ticks For The Fast Rebirth Redraw"),
                ParamDef.floatParam("rebirthFlareDamage", 20.0f, "Damage Dealt On The Second (Rebirth) Flare"),
                ParamDef.intParam("fadeDurationTicks", 20, "Fade-Out Duration After The Rebirth Flare (ticks)"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")));
        p.addAll(SpellMakerUtil.spellOnlyParams());
        return p;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        // When the override call returns true, none of the phoenix stages run.
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) return;

        float distance = values.getFloat("distanceFromCaster", 6.5f);
        float heightOffset = values.getFloat("heightOffset", 2.4f);

        Vec3 look = caster.m_20154_();
        // The look vector's vertical part is zeroed so the figure stays upright and level no
        // matter how far the caster looks up or down.
        Vec3 flatLook = new Vec3(look.f_82479_, 0, look.f_82481_);
        // Looking almost straight up or down leaves a flattened vector too short to give a
        // direction, so a fixed +Z direction is used instead of normalizing it.
        flatLook = flatLook.m_82556_() < 1.0E-4 ? new Vec3(0, 0, 1) : flatLook.m_82541_();
        Vec3 center = caster.m_20182_().m_82549_(flatLook.m_82490_(distance)).m_82520_(0, heightOffset, 0);

        boolean lieFlat = values.getBoolean("lieFlatOnGround", false);
        // A horizontal perpendicular to flatLook, made by swapping x and z and negating one of
        // them, so the dot product with flatLook is zero.
        Vec3 right = new Vec3(-flatLook.f_82481_, 0, flatLook.f_82479_);
        // With lieFlat, the figure's local y axis points forward along the ground instead of
        // vertically, so the shape lies in the horizontal plane through center.
        Vec3 up = lieFlat ? flatLook : new Vec3(0, 1, 0);

        drawStep(level, caster, values, center, right, up, 0, EDGES.length);
    }

    private void drawStep(ServerLevel level, LivingEntity caster, ParamValues values,
                          Vec3 center, Vec3 right, Vec3 up, int edgesDrawnSoFar, int totalEdges) {
        if (!caster.m_6084_()) return;

        float scale = values.getFloat("scale", 0.55f);
        var lineParticle = SpellMakerUtil.resolveParticle(values.getResourceLocation("lineParticle", "minecraft:end_rod"));
        var starParticle = SpellMakerUtil.resolveParticle(values.getResourceLocation("starParticle", "minecraft:glow"));

        // Clamped to at least 1, because a value of 0 would reschedule forever without advancing
        // edgesDrawnSoFar.
        int edgesPerStep = Math.max(1, values.getInt("edgesPerDrawStep", 3));
        // Caps the last batch: with 37 edges and 3 per step, the final step starts at 36 and draws
        // only edge 36.
        int nextEdgeCount = Math.min(totalEdges, edgesDrawnSoFar + edgesPerStep);

        for (int i = edgesDrawnSoFar; i < nextEdgeCount; i++) {
            int[] edge = EDGES[i];
            Vec3 a = worldPoint(center, right, up, POINTS[edge[0]], scale);
            Vec3 b = worldPoint(center, right, up, POINTS[edge[1]], scale);
            if (lineParticle != null) {
                SpellMakerUtil.spawnParticleLine(level, lineParticle, a, b, 5);
            }
            if (starParticle != null) {
                // Twinkle burst at each edge's second endpoint, so vertices light up as the lines
                // reach them.
                level.m_8767_(starParticle, b.f_82479_, b.f_82480_, b.f_82481_, 3, 0.05, 0.05, 0.05, 0.01);
            }
        }

        // Once every edge is drawn, the first flare is scheduled after the hold, and no further
        // draw step is scheduled.
        if (nextEdgeCount >= totalEdges) {
            int holdTicks = Math.max(0, values.getInt("holdTicksAfterDraw", 8));
            DelayedTaskScheduler.schedule(() -> firstFlare(level, caster, values, center, right, up), holdTicks);
            return;
        }

        // At least 1 tick between steps. With the defaults, the 13 steps finish in 12 ticks,
        // followed by an 8-tick hold.
        int drawIntervalTicks = Math.max(1, values.getInt("drawIntervalTicks", 1));
        DelayedTaskScheduler.schedule(() -> drawStep(level, caster, values, center, right, up, nextEdgeCount, totalEdges), drawIntervalTicks);
    }

    private void firstFlare(ServerLevel level, LivingEntity caster, ParamValues values,
                            Vec3 center, Vec3 right, Vec3 up) {
        if (!caster.m_6084_()) return;
        var flareParticle = SpellMakerUtil.resolveParticle(values.getResourceLocation("flareParticle", "minecraft:flame"));
        doFlare(level, caster, values, center, right, up, values.getFloat("firstFlareDamage", 8.0f), flareParticle);

        // The rebirth redraw always starts at slice 0 and at least 1 tick after the flare.
        DelayedTaskScheduler.schedule(() -> rebirthRedraw(level, caster, values, center, right, up, 0),
                Math.max(1, values.getInt("rebirthDelayTicks", 6)));
    }

    private void rebirthRedraw(ServerLevel level, LivingEntity caster, ParamValues values,
                               Vec3 center, Vec3 right, Vec3 up, int tick) {
        if (!caster.m_6084_()) return;
        float scale = values.getFloat("scale", 0.55f);
        var rebirth = SpellMakerUtil.resolveParticle(values.getResourceLocation("rebirthParticle", "minecraft:soul_fire_flame"));
        int redrawTicks = Math.max(1, values.getInt("rebirthRedrawTicks", 8));

        // Rounded up so every edge is covered within redrawTicks
        int edgesPerTick = Math.max(1, (EDGES.length + redrawTicks - 1) / redrawTicks);
        // Slice bounds for this tick. With 8 redraw ticks, 5 edges per tick gives tick 7 the range
        // 35 to 37, that is, only edges 35 and 36.
        int start = tick * edgesPerTick;
        int end = Math.min(EDGES.length, start + edgesPerTick);
        for (int i = start; i < end; i++) {
            int[] edge = EDGES[i];
            Vec3 a = worldPoint(center, right, up, POINTS[edge[0]], scale);
            Vec3 b = worldPoint(center, right, up, POINTS[edge[1]], scale);
            if (rebirth != null) {
                SpellMakerUtil.spawnParticleLine(level, rebirth, a, b, 4);
            }
        }

        // Continues while ticks remain and edges are left. If redrawTicks exceeds the edge count,
        // say 50, then edgesPerTick is 1 and the end test stops the redraw after tick 36, before
        // tick 49.
        if (tick < redrawTicks - 1 && end < EDGES.length) {
            DelayedTaskScheduler.schedule(() -> rebirthRedraw(level, caster, values, center, right, up, tick + 1), 1);
            return;
        }
        // The rebirth flare fires 2 ticks after the last redraw slice.
        DelayedTaskScheduler.schedule(() -> rebirthFlare(level, caster, values, center, right, up), 2);
    }

    private void rebirthFlare(ServerLevel level, LivingEntity caster, ParamValues values,
                              Vec3 center, Vec3 right, Vec3 up) {
        if (!caster.m_6084_()) return;
        var rebirthFlareParticle = SpellMakerUtil.resolveParticle(values.getResourceLocation("rebirthParticle", "minecraft:soul_fire_flame"));
        // Same rebirthParticle key as the redraw, so both rebirth stages share one particle.
        doFlare(level, caster, values, center, right, up, values.getFloat("rebirthFlareDamage", 20.0f), rebirthFlareParticle);

        // Fading starts the next tick, at age 0, with a duration of at least 1 tick.
        DelayedTaskScheduler.schedule(() -> fadeOut(level, caster, values, center, right, up, Math.max(1, values.getInt("fadeDurationTicks", 20)), 0), 1);
    }

    /**
     * Shared by both flares: one particle at the center, then damage to every gathered entity
     * whose widened hitbox touches any line. The damage amount and the particle are the only parts
     * that differ between the two calls.
     */
    private void doFlare(ServerLevel level, LivingEntity caster, ParamValues values,
                         Vec3 center, Vec3 right, Vec3 up, float damage, ParticleOptions flareParticle) {
        float scale = values.getFloat("scale", 0.55f);
        float thickness = values.getFloat("lineHitboxThickness", 0.35f);
        String school = values.getString("school", "irons_spellbooks:evocation");

        if (flareParticle != null) {
            level.m_8767_(flareParticle, center.f_82479_, center.f_82480_, center.f_82481_, 1, 0, 0, 0, 0);
        }

        // World endpoints are computed once per flare rather than once per entity-edge pair.
        List<Vec3[]> worldEdges = new ArrayList<>(EDGES.length);
        for (int[] edge : EDGES) {
            Vec3 a = worldPoint(center, right, up, POINTS[edge[0]], scale);
            Vec3 b = worldPoint(center, right, up, POINTS[edge[1]], scale);
            worldEdges.add(new Vec3[]{a, b});
        }

        // The search radius scales with the figure: 9 × 0.55 = 4.95 blocks, which covers the
        // farthest vertex at about 2.98 blocks from the center.
        float reach = 9.0f * scale;
        for (LivingEntity target : SpellMakerUtil.gatherInRadius(level, center, reach, caster)) {
            for (Vec3[] edge : worldEdges) {
                // Each edge is tested against the entity's hitbox widened by the line thickness. The
                // break means an entity near several edges is still damaged only once per flare.
                if (SpellMakerUtil.touchesLine(target, edge[0], edge[1], thickness)) {
                    SpellMakerUtil.applyDamage(level, caster, caster, target, damage, school, values);
                    break;
                }
            }
        }
    }

    private void fadeOut(ServerLevel level, LivingEntity caster, ParamValues values,
                         Vec3 center, Vec3 right, Vec3 up, int durationTicks, int age) {
        // Ends the recursion, so fadeOut draws exactly durationTicks frames, at ages 0 through
        // durationTicks - 1.
        if (!caster.m_6084_() || age >= durationTicks) return;
        float scale = values.getFloat("scale", 0.55f);

        var lineParticle = SpellMakerUtil.resolveParticle(values.getResourceLocation("lineParticle", "minecraft:end_rod"));
        // The ratio is clamped to 0 to 1 before it sets the sample count.
        float progress = Mth.m_14036_((float) age / durationTicks, 0f, 1f);
        // Each line's particle count shrinks as the fade advances. With 20 ticks, age 0 gives 5
        // samples, age 10 gives 2, and age 19 truncates 0.25 to 0, which the clamp raises to 1.
        int samples = Math.max(1, (int) (5 * (1f - progress)));

        if (lineParticle != null) {
            for (int[] edge : EDGES) {
                Vec3 a = worldPoint(center, right, up, POINTS[edge[0]], scale);
                Vec3 b = worldPoint(center, right, up, POINTS[edge[1]], scale);
                SpellMakerUtil.spawnParticleLine(level, lineParticle, a, b, samples);
            }
        }

        DelayedTaskScheduler.schedule(() -> fadeOut(level, caster, values, center, right, up, durationTicks, age + 1), 1);
    }

    /**
     * Maps a local (x, y) pair into the world as center + right × x × scale + up × y × scale. For
     * example, (0, 5.0) at scale 0.55 lands 2.75 units along up from the center.
     */
    private Vec3 worldPoint(Vec3 center, Vec3 right, Vec3 up, double[] localPoint, float scale) {
        return center
                .m_82549_(right.m_82490_(localPoint[0] * scale))
                .m_82549_(up.m_82490_(localPoint[1] * scale));
    }
}
