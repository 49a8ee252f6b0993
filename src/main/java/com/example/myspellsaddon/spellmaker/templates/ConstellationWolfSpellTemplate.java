/*
 * Builds a wolf outline from a fixed table of local 2D points joined by an edge list, then
 * animates it through a chain of callbacks handed to DelayedTaskScheduler. cast fixes a center in
 * front of the caster and two basis vectors. drawStep reveals a few edges per call, flare damages
 * entities touching any edge and picks a landing point, and pounceStep carries the whole shape
 * along an arc and bites at the muzzle on its last step. fadeOut then redraws the outline more
 * sparsely each tick. Each stage stops if the caster is dead, which ends the chain, and worldPoint
 * turns every local point into a world position.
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
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Constellation Spell — Wolf: a wolf constructed from connected star-points
 * that draws in ahead of the caster, holds briefly, flares so the outline
 * deals damage along its lines, then leaps toward a nearby entity and bites
 * on landing.
 *
 * Shape = {@link #POINTS} joined by {@link #EDGES}.
 */
public class ConstellationWolfSpellTemplate implements SpellMakerTemplate {

    /** Wolf construction points (local space, ~[-3.0,1.6] x [-2.4,2.4]). */
    private static final double[][] POINTS = {
        /* 0 */ {  0.0,  0.0 },   // center chest
        /* 1 */ { -1.4,  1.0 },   // left shoulder
        /* 2 */ {  0.0,  1.6 },   // top of head
        /* 3 */ {  1.4,  1.0 },   // right shoulder
        /* 4 */ {  0.0, -1.2 },   // lower body
        /* 5 */ { -1.3, -0.6 },   // left rear paw
        /* 6 */ {  1.3, -0.6 },   // right rear paw
        /* 7 */ {  0.0,  2.4 },   // muzzle
        /* 8 */ { -0.3,  2.0 },   // left ear inner
        /* 9 */ {  0.3,  2.0 },   // right ear inner
        /*10 */ { -0.8,  2.2 },   // left ear tip
        /*11 */ {  0.8,  2.2 },   // right ear tip
        /*12 */ { -1.6, -1.8 },   // left hind paw tip
        /*13 */ {  1.6, -1.8 },   // right hind paw tip
        /*14 */ { -1.0, -2.4 },   // left fore paw tip
        /*15 */ {  1.0, -2.4 },   // right fore paw tip
        /*16 */ { -1.8,  0.6 },   // tail middle
        /*17 */ { -3.0,  1.4 },   // tail end (tail is built from point 5, see EDGES)
    };

    /** Wolf silhouette connections: body ring + head + ears + paws + tail. */
    private static final int[][] EDGES = {
        /* body ring */
        {1, 2}, {2, 3}, {3, 6}, {6, 4}, {4, 5}, {5, 1},
        /* center spokes */
        {0, 1}, {0, 2}, {0, 3}, {0, 4}, {0, 5}, {0, 6},
        /* head + ears */
        {2, 7}, {7, 8}, {7, 9}, {8, 9}, {1, 10}, {3, 11},
        /* paws */
        {5, 12}, {6, 13}, {4, 14}, {4, 15},
        /* tail */
        {5, 16}, {16, 17},
    };

    /**
     * Index into POINTS of the point the landing bite is centred on. The burst particles and the
     * 2-block damage sphere are both placed around this point's world position.
     */
    private static final int MUZZLE_INDEX = 7;

    @Override public String id() { return "constellation_wolf"; }
    @Override public TemplateCategory category() { return TemplateCategory.CONSTELLATION; }
    @Override public String displayName() { return "Constellation: Wolf"; }

    @Override
    public List<ParamDef> params() {
        // The keys declared here are the strings read back through values in the methods below,
        // and those reads use the same defaults. List.of is immutable, so it is copied into an
        // ArrayList before the shared spell-only params are appended.
        List<ParamDef> p = new ArrayList<>(List.of(
            ParamDef.particleParam("lineParticle", "minecraft:end_rod", "Line Particle"),
            ParamDef.particleParam("starParticle", "minecraft:glow", "Vertex Twinkle Particle"),
            ParamDef.particleParam("flareParticle", "minecraft:flash", "Flare Particle"),
            ParamDef.particleParam("pounceParticle", "minecraft:crit", "Pounce Trail Particle"),
            ParamDef.schoolParam("school", "irons_spellbooks:nature", "School"),
            ParamDef.floatParam("scale", 0.55f, "Overall Size Scale"),
            ParamDef.floatParam("distanceFromCaster", 5.5f, "Distance in Front of Caster"),
            ParamDef.floatParam("heightOffset", 1.6f, "Height Above Ground/Caster Feet"),
            ParamDef.boolParam("lieFlatOnGround", false, "Lie Flat on Ground"),
            ParamDef.intParam("edgesPerDrawStep", 2, "Edges Connected Per Draw Tick"),
            ParamDef.intParam("drawIntervalTicks", 1, "Ticks Between Draw Steps"),
            ParamDef.intParam("holdTicksAfterDraw", 8, "Ticks the Complete Shape Holds Before Flaring"),
            ParamDef.floatParam("lineHitboxThickness", 0.35f, "Line Collision Thickness"),
            ParamDef.floatParam("flareDamage", 6.0f, "Damage Dealt on the Flare Pulse"),
            ParamDef.floatParam("pounceRange", 14.0f, "Pounce Target Acquire Range"),
            ParamDef.intParam("pounceSteps", 10, "Pounce Arc Steps"),
            ParamDef.floatParam("pounceArcHeight", 2.5f, "Peak Height Of The Pounce Arc"),
            ParamDef.floatParam("fallbackDistance", 7.0f, "Leap Distance If No Target Found"),
            ParamDef.floatParam("biteDamage", 18.0f, "Landing Bite Damage"),
            ParamDef.boolParam("damageOverTime", true, "Bleed DoT On Landing Bite"),
            ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
            ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)"),
            ParamDef.intParam("fadeDurationTicks", 16, "Fade-Out Duration After The Pounce (ticks)")
        ));
        p.addAll(SpellMakerUtil.spellOnlyParams());
        return p;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        // When the bound-spell override handles the cast, none of the constellation stages run.
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) return;

        float distance = values.getFloat("distanceFromCaster", 5.5f);
        float heightOffset = values.getFloat("heightOffset", 1.6f);

        // Only the horizontal part of the look vector is kept, so the shape stands upright
        // whatever the caster's pitch.
        Vec3 look = caster.m_20154_();
        Vec3 flatLook = new Vec3(look.f_82479_, 0, look.f_82481_);
        // Looking almost straight up or down leaves a horizontal part shorter than 0.01 (squared
        // length below 1e-4). Normalising that would be unstable, so +Z is used as the forward
        // direction instead.
        flatLook = flatLook.m_82556_() < 1.0e-4 ? new Vec3(0, 0, 1) : flatLook.m_82541_();

        // Feet position plus distance along the flat look, then raised by heightOffset. With the
        // defaults, the center is 5.5 blocks ahead and 1.6 above the caster's feet.
        Vec3 center = caster.m_20182_().m_82549_(flatLook.m_82490_(distance)).m_82520_(0, heightOffset, 0);

        boolean lieFlat = values.getBoolean("lieFlatOnGround", false);
        /* Local x runs along right; local y points up, or forward when lying flat. */
        Vec3 right = new Vec3(-flatLook.f_82481_, 0, flatLook.f_82479_);
        // right is (-z, 0, x) of flatLook, so it is horizontal and at right angles to forward.
        // With flatLook (0,0,1), right is (-1,0,0). Both choices of up are unit length and
        // perpendicular to right, so worldPoint keeps the scaled distances between points.
        Vec3 up = lieFlat ? flatLook : new Vec3(0, 1, 0);

        // EDGES holds 24 edges. With the default two edges per step, the outline is fully drawn
        // after 12 calls.
        drawStep(level, caster, values, center, right, up, flatLook, 0, EDGES.length);
    }

    /**
     * Draws only the slice of edges from edgesDrawnSoFar up to nextEdgeCount. It then schedules
     * either itself for the next slice or, once every edge is done, the flare. The center and
     * basis vectors are passed along unchanged, so every stage uses the same frame.
     */
    private void drawStep(ServerLevel level, LivingEntity caster, ParamValues values,
                          Vec3 center, Vec3 right, Vec3 up, Vec3 forward,
                          int edgesDrawnSoFar, int totalEdges) {
        // A dead caster stops the chain here, because nothing further gets scheduled.
        if (!caster.m_6084_()) return;

        float scale = values.getFloat("scale", 0.55f);
        ParticleOptions lineParticle = SpellMakerUtil.resolveParticle(
            values.getResourceLocation("lineParticle", "minecraft:end_rod"));
        ParticleOptions starParticle = SpellMakerUtil.resolveParticle(
            values.getResourceLocation("starParticle", "minecraft:glow"));

        // At least one edge per step, so the count always advances. With 0, the method would
        // reschedule itself forever with the same count.
        int edgesPerStep = Math.max(1, values.getInt("edgesPerDrawStep", 2));
        // Capped at the total. With 5 per step, the counts run 0, 5, 10, 15, 20, then 24.
        int nextEdgeCount = Math.min(totalEdges, edgesDrawnSoFar + edgesPerStep);

        for (int i = edgesDrawnSoFar; i < nextEdgeCount; i++) {
            int[] edge = EDGES[i];
            Vec3 a = worldPoint(center, right, up, POINTS[edge[0]], scale);
            Vec3 b = worldPoint(center, right, up, POINTS[edge[1]], scale);
            if (lineParticle != null) {
                SpellMakerUtil.spawnParticleLine(level, lineParticle, a, b, 5);
            }
            if (starParticle != null) {
                // The twinkle goes on the edge's second endpoint, so a vertex sparkles as its line
                // reaches it.
                level.m_8767_(starParticle, b.f_82479_, b.f_82480_, b.f_82481_, 3, 0.05, 0.05, 0.05, 0.01);
            }
        }

        if (nextEdgeCount >= totalEdges) {
            // Negative hold values are clamped to 0.
            int holdTicks = Math.max(0, values.getInt("holdTicksAfterDraw", 8));
            DelayedTaskScheduler.schedule(
                () -> flare(level, caster, values, center, right, up, forward),
                holdTicks);
            return;
        }

        // At least one tick between draw steps.
        int drawIntervalTicks = Math.max(1, values.getInt("drawIntervalTicks", 1));
        DelayedTaskScheduler.schedule(
            () -> drawStep(level, caster, values, center, right, up, forward, nextEdgeCount, totalEdges),
            drawIntervalTicks);
    }

    /** Flare pulse, then launch into a pounce toward a target in range. */
    private void flare(ServerLevel level, LivingEntity caster, ParamValues values,
                       Vec3 center, Vec3 right, Vec3 up, Vec3 forward) {
        // Every value is read again from values here instead of being carried over from drawStep.
        if (!caster.m_6084_()) return;

        float scale = values.getFloat("scale", 0.55f);
        float thickness = values.getFloat("lineHitboxThickness", 0.35f);
        float damage = values.getFloat("flareDamage", 6.0f);
        String school = values.getString("school", "irons_spellbooks:nature");
        ParticleOptions flareParticle = SpellMakerUtil.resolveParticle(
            values.getResourceLocation("flareParticle", "minecraft:flash"));

        if (flareParticle != null) {
            level.m_8767_(flareParticle, center.f_82479_, center.f_82480_, center.f_82481_, 1, 0, 0, 0, 0);
        }

        // The edges are rebuilt in world space from the same center, basis and scale used while
        // drawing, so the damage lines match the drawn ones.
        List<Vec3[]> worldEdges = new ArrayList<>(EDGES.length);
        for (int[] edge : EDGES) {
            Vec3 a = worldPoint(center, right, up, POINTS[edge[0]], scale);
            Vec3 b = worldPoint(center, right, up, POINTS[edge[1]], scale);
            worldEdges.add(new Vec3[]{a, b});
        }

        // Candidates are gathered around the center with radius 7*scale, which is 3.85 at the
        // default 0.55. The farthest point, the tail end at (-3.0, 1.4), sits about 3.31*scale
        // (1.82) from the center, so this radius leaves room for hitboxes and line thickness.
        float reach = 7f * scale;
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

        /* The first living entity in range becomes the prey; without one the wolf leaps forward. */
        double range = values.getFloat("pounceRange", 14.0f);
        // The search box is a cube reaching range in every direction, so its corners lie farther
        // away than range. The prey is the first match in the returned list, not necessarily the
        // nearest one.
        LivingEntity prey = level.m_6443_(LivingEntity.class,
            new AABB(center.f_82479_ - range, center.f_82480_ - range, center.f_82481_ - range,
                     center.f_82479_ + range, center.f_82480_ + range, center.f_82481_ + range),
            e -> e != caster && e.m_6084_()).stream().findFirst().orElse(null);

        // The prey's feet position is captured once, at this moment. The pounce aims at this fixed
        // point even if the prey moves afterwards. With no prey, the wolf leaps 7 blocks along
        // forward by default.
        Vec3 landingPoint = prey != null
            ? prey.m_20182_()
            : center.m_82549_(forward.m_82490_(values.getFloat("fallbackDistance", 7.0f)));

        // After a 2-tick pause the pounce starts. The center is passed as both startCenter and
        // origin.
        DelayedTaskScheduler.schedule(
            () -> pounceStep(level, caster, values, center, right, up, center, landingPoint, 0),
            2);
    }

    private void pounceStep(ServerLevel level, LivingEntity caster, ParamValues values,
                            Vec3 startCenter, Vec3 right, Vec3 up,
                            Vec3 origin, Vec3 landingPoint, int step) {
        // Each call draws one frame of the pounce. Steps run from 0 to steps, one per tick, so the
        // default 10 gives 11 frames.
        if (!caster.m_6084_()) return;

        // Clamping to at least 1 keeps the division for t from dividing by zero.
        int steps = Math.max(1, values.getInt("pounceSteps", 10));
        double t = Math.min(1.0, step / (double) steps);
        double arcHeight = values.getFloat("pounceArcHeight", 2.5f);
        Vec3 apex = origin.m_165921_(landingPoint, 0.5).m_82520_(0, arcHeight, 0);
        // This is a quadratic Bezier built from two nested lerps, with apex as its control point.
        // At t = 0.5 the curve reaches midpoint plus half of arcHeight, so the default 2.5 gives a
        // real peak 1.25 blocks above the midpoint between origin and landing.
        Vec3 currentCenter = origin.m_165921_(apex, t).m_165921_(apex.m_165921_(landingPoint, t), t);

        float scale = values.getFloat("scale", 0.55f);
        ParticleOptions pounce = SpellMakerUtil.resolveParticle(
            values.getResourceLocation("pounceParticle", "minecraft:crit"));

        // The whole shape is redrawn at the moving center each tick with 3 samples per edge, using
        // the pounce particle.
        for (int[] edge : EDGES) {
            Vec3 a = worldPoint(currentCenter, right, up, POINTS[edge[0]], scale);
            Vec3 b = worldPoint(currentCenter, right, up, POINTS[edge[1]], scale);
            if (pounce != null) SpellMakerUtil.spawnParticleLine(level, pounce, a, b, 3);
        }

        // On the last step the shape's center sits on landingPoint. The muzzle is therefore
        // 2.4*scale (1.32 by default) along up from there, above the prey's feet when standing, or
        // ahead of them when lying flat.
        if (step >= steps) {
            Vec3 muzzlePos = worldPoint(currentCenter, right, up, POINTS[MUZZLE_INDEX], scale);
            if (pounce != null) {
                level.m_8767_(pounce, muzzlePos.f_82479_, muzzlePos.f_82480_, muzzlePos.f_82481_, 40, 0.6, 0.5, 0.6, 0.05);
            }
            /* Landing bite: damages everyone within 2 blocks of the muzzle. */
            for (LivingEntity target : SpellMakerUtil.gatherInRadius(level, muzzlePos, 2.0, caster)) {
                // Every entity returned gets the full bite damage. Damage and school are read with
                // the same defaults as in flare.
                SpellMakerUtil.applyDamage(level, caster, caster, target,
                    values.getFloat("biteDamage", 18.0f),
                    values.getString("school", "irons_spellbooks:nature"), values);
            }

            // The fade starts next tick at the landing position. Its duration is clamped to at
            // least 1.
            DelayedTaskScheduler.schedule(
                () -> fadeOut(level, caster, values, currentCenter, right, up,
                              Math.max(1, values.getInt("fadeDurationTicks", 16)), 0),
                1);
            return;
        }

        // Moves to the next step after one tick, carrying origin and landingPoint unchanged.
        DelayedTaskScheduler.schedule(
            () -> pounceStep(level, caster, values, startCenter, right, up, origin, landingPoint, step + 1),
            1);
    }

    /** The shape doesn't pop out — its lines thin out until the fade ends. */
    private void fadeOut(ServerLevel level, LivingEntity caster, ParamValues values,
                         Vec3 center, Vec3 right, Vec3 up, int durationTicks, int age) {
        // Stops when the caster dies or age reaches the duration, so the outline is drawn
        // durationTicks times, for ages 0 through durationTicks minus 1.
        if (!caster.m_6084_() || age >= durationTicks) return;
        float scale = values.getFloat("scale", 0.55f);
        ParticleOptions lineParticle = SpellMakerUtil.resolveParticle(
            values.getResourceLocation("lineParticle", "minecraft:end_rod"));

        float progress = Mth.m_14036_((float) age / durationTicks, 0f, 1f);
        /* Fewer samples per segment each tick = the drawn lines visually recede. */
        int samples = Math.max(1, (int) (5 * (1.0f - progress)));

        // With the default 16 ticks, samples are 5 at age 0 and 2 at age 8. From age 13 on,
        // 5*(1-0.8125) truncates to 0 and the max lifts it to 1.
        if (lineParticle != null) {
            for (int[] edge : EDGES) {
                Vec3 a = worldPoint(center, right, up, POINTS[edge[0]], scale);
                Vec3 b = worldPoint(center, right, up, POINTS[edge[1]], scale);
                SpellMakerUtil.spawnParticleLine(level, lineParticle, a, b, samples);
            }
        }

        // Fades one step per tick until the age check above ends the chain.
        DelayedTaskScheduler.schedule(
            () -> fadeOut(level, caster, values, center, right, up, durationTicks, age + 1),
            1);
    }

    /**
     * Returns center + right*x*scale + up*y*scale. For example, the muzzle (0, 2.4) at scale 0.55
     * lands 1.32 blocks along up from the center.
     */
    private Vec3 worldPoint(Vec3 center, Vec3 right, Vec3 up, double[] localPoint, float scale) {
        return center
            .m_82549_(right.m_82490_(localPoint[0] * scale))
            .m_82549_(up.m_82490_(localPoint[1] * scale));
    }
}
