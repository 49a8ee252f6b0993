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

/**
 * Constellation spell built around the Aries / Ram star pattern. It draws the
 * pattern edge-by-edge over successive ticks (like a hand tracing the figure),
 * holds the complete shape briefly, flares once with a damaging line burst,
 * then CHARGES forward ram-style via {@link DelayedTaskScheduler} steps
 * (delayed per tick) instead of flying as a projectile. After the final
 * headbutt impact, the pattern fades out.
 * Fully self-contained: draws its own geometry directly, no external entity
 * IDs required.
 */
public class ConstellationRamSpellTemplate implements SpellMakerTemplate {

    /**
     * Ram constellation as local 2D points (x = horizontal offset, y = height
     * offset), ordered so consecutive indices trace a natural continuous
     * stroke (head up top, horns outward). This ordering is what lets the
     * draw-over-time effect read like a hand moving across the shape instead
     * of appearing at random.
     */
    private static final double[][] POINTS = {
            { 0, 0 },      // 0 head
            { -1, 1.2 },   // 1 left ear
            { 0, 1.8 },    // 2 crown
            { 1, 1.2 },    // 3 right ear
            { 0, -1 },     // 4 muzzle (also the "charge nose")
            { -1, -0.4 },  // 5 jaw L
            { 1, -0.4 },   // 6 jaw R
            { -1.2, 1.6 }, // 7 left horn base
            { -2.4, 2.4 }, // 8 left horn curl
            { -3.2, 1.6 }, // 9 left horn tip
            { -3.0, 0.4 }, // 10 left horn under
            { -2.0, -0.2 },// 11 left horn inner
            { 1.2, 1.6 },  // 12 right horn base
            { 2.4, 2.4 },  // 13 right horn curl
            { 3.2, 1.6 },  // 14 right horn tip
            { 3.0, 0.4 },  // 15 right horn under
            { 2.0, -0.2 }, // 16 right horn inner
    };

    /**
     * Edges as [fromPointIndex, toPointIndex]. Listed in the same rough order
     * POINTS suggests, so edgesPerDrawStep-at-a-time reveals it as one
     * continuous stroke.
     */
    private static final int[][] EDGES = {
            { 0, 1 }, { 0, 2 }, { 0, 3 }, { 1, 2 }, { 2, 3 }, { 0, 4 },
            { 1, 5 }, { 3, 6 }, { 5, 6 },
            { 1, 7 }, { 7, 8 }, { 8, 9 }, { 9, 10 }, { 10, 11 },
            { 3, 12 }, { 12, 13 }, { 13, 14 }, { 14, 15 }, { 15, 16 },
    };

    /** Local index of the muzzle/nose point, used as the charge nose. */
    private static final int MUZZLE_INDEX = 4;

    @Override public String id() { return "constellation_ram"; }
    @Override public TemplateCategory category() { return TemplateCategory.CONSTELLATION; }
    @Override public String displayName() { return "Constellation: Ram"; }

    @Override
    public List<ParamDef> params() {
        // The list is copied into an ArrayList because the list from List.of cannot be changed,
        // and the shared spell parameters are appended below.
        List<ParamDef> p = new ArrayList<>(List.of(
                ParamDef.particleParam("lineParticle", "minecraft:end_rod", "Line Particle"),
                ParamDef.particleParam("starParticle", "minecraft:glow", "Vertex Twinkle Particle"),
                ParamDef.particleParam("flareParticle", "minecraft:flash", "Flare Particle"),
                ParamDef.particleParam("chargeParticle", "minecraft:crit", "Charge Trail Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:evocation", "School"),
                ParamDef.floatParam("scale", 0.6f, "Overall Size Scale"),
                ParamDef.floatParam("distanceFromCaster", 5.0f, "Distance in Front of Caster"),
                ParamDef.floatParam("heightOffset", 2.0f, "Height Above Ground/Caster Feet"),
                ParamDef.boolParam("lieFlatOnGround", false, "Lie Flat on Ground"),
                ParamDef.intParam("edgesPerDrawStep", 2, "Edges Connected Per Draw Tick"),
                ParamDef.intParam("drawIntervalTicks", 1, "Ticks Between Draw Steps"),
                ParamDef.intParam("holdTicksAfterDraw", 8, "Ticks the Complete Shape Holds Before Flaring"),
                ParamDef.floatParam("lineHitboxThickness", 0.35f, "Line Collision Thickness (for the flare hit)"),
                ParamDef.floatParam("flareDamage", 8.0f, "Damage Dealt on the Flare Pulse"),
                ParamDef.intParam("chargeSteps", 8, "Charge Dash Steps"),
                ParamDef.floatParam("chargeStepDistance", 1.8f, "Distance Traveled Per Charge Step"),
                ParamDef.intParam("chargeStepDelayTicks", 1, "Delay Between Charge Steps"),
                ParamDef.floatParam("chargeDamage", 3.0f, "Per-Step Charge Damage"),
                ParamDef.floatParam("chargeCollisionRadius", 1.6f, "Charge Muzzle Collision Thickness"),
                ParamDef.floatParam("headbuttDamage", 20.0f, "Final Headbutt Impact Damage"),
                ParamDef.floatParam("headbuttRadius", 2.5f, "Final Headbutt Impact Radius"),
                ParamDef.intParam("fadeDurationTicks", 16, "Fade-Out Duration After The Headbutt (ticks)"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")
        ));
        // The shared spell parameters always come after this template's own parameters.
        p.addAll(SpellMakerUtil.spellOnlyParams());
        return p;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        // When a bound override handles the cast, none of this template's drawing or damage runs.
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) return;
        float distance = values.getFloat("distanceFromCaster", 5.0f);
        float heightOffset = values.getFloat("heightOffset", 2.0f);
        Vec3 look = caster.m_20154_();
        Vec3 flatLook = new Vec3(look.f_82479_, 0, look.f_82481_);
        // A look straight up or down has no horizontal part, so its flattened vector is near zero
        // and cannot be normalized; +Z is used instead so every later axis stays finite.
        flatLook = flatLook.m_82556_() < 1.0E-4 ? new Vec3(0, 0, 1) : flatLook.m_82541_();

        Vec3 center = caster.m_20182_().m_82549_(flatLook.m_82490_(distance)).m_82520_(0, heightOffset, 0);
        boolean lieFlat = values.getBoolean("lieFlatOnGround", false);

        // This turns the unit forward a quarter turn in the horizontal plane, so right is unit
        // length and perpendicular to forward. For example, forward (0,0,1) gives right (-1,0,0).
        Vec3 right = new Vec3(-flatLook.f_82481_, 0, flatLook.f_82479_);
        // When lying flat, the pattern's local height axis points along forward, so the figure
        // spreads out over the ground instead of standing upright.
        Vec3 up = lieFlat ? flatLook : new Vec3(0, 1, 0);

        // The trace starts from zero edges. With 19 edges, 2 per step and a 1-tick interval, the
        // figure completes after 10 steps, about 9 ticks.
        drawStep(level, caster, values, center, right, up, flatLook, 0, EDGES.length);
    }

    /**
     * Draws edgesPerDrawStep more edges, then re-schedules itself until every
     * edge is visible - the "hand tracing out the figure" effect. Each new
     * edge's end vertex gets a small twinkle so the join momentarily stands out.
     */
    private void drawStep(ServerLevel level, LivingEntity caster, ParamValues values,
                           Vec3 center, Vec3 right, Vec3 up, Vec3 forward,
                           int edgesDrawnSoFar, int totalEdges) {
        // Every stage checks the caster first. If the caster is dead, nothing further is scheduled
        // and the whole sequence stops here.
        if (!caster.m_6084_()) return;
        float scale = values.getFloat("scale", 0.6f);
        ParticleOptions lineParticle = SpellMakerUtil.resolveParticle(
                values.getResourceLocation("lineParticle", "minecraft:end_rod"));
        ParticleOptions starParticle = SpellMakerUtil.resolveParticle(
                values.getResourceLocation("starParticle", "minecraft:glow"));

        // The minimum of 1 means a zero or negative setting still advances the trace, so the
        // rescheduling chain always reaches the end.
        int edgesPerStep = Math.max(1, values.getInt("edgesPerDrawStep", 2));
        // This is capped at the edge total, so the last step may draw fewer edges. With 19 edges
        // and 2 per step, the tenth step draws only one.
        int nextEdgeCount = Math.min(totalEdges, edgesDrawnSoFar + edgesPerStep);

        for (int i = edgesDrawnSoFar; i < nextEdgeCount; i++) {
            int[] edge = EDGES[i];
            Vec3 a = worldPoint(center, right, up, POINTS[edge[0]], scale);
            Vec3 b = worldPoint(center, right, up, POINTS[edge[1]], scale);
            if (lineParticle != null) SpellMakerUtil.spawnParticleLine(level, lineParticle, a, b, 5);
            if (starParticle != null) {
                // The twinkle goes on the edge's end vertex, so the point just reached stands out.
                level.m_8767_(starParticle, b.f_82479_, b.f_82480_, b.f_82481_, 3, 0.05, 0.05, 0.05, 0.01);
            }
        }

        // The step that completes the figure hands off to the flare instead of scheduling another
        // draw step, so the flare runs exactly once.
        if (nextEdgeCount >= totalEdges) {
            int holdTicks = Math.max(0, values.getInt("holdTicksAfterDraw", 8));
            DelayedTaskScheduler.schedule(
                () -> flare(level, caster, values, center, right, up, forward),
                holdTicks
            );
            return;
        }
        // The minimum of 1 tick keeps each draw step in a later tick rather than rescheduling at
        // zero delay.
        int drawIntervalTicks = Math.max(1, values.getInt("drawIntervalTicks", 1));
        DelayedTaskScheduler.schedule(
            () -> drawStep(level, caster, values, center, right, up, forward, nextEdgeCount, totalEdges),
            drawIntervalTicks
        );
    }

    /**
     * Flares the finished pattern: a damaging pulse along every line at once,
     * then hands off to charge-forward.
     */
    private void flare(ServerLevel level, LivingEntity caster, ParamValues values,
                        Vec3 center, Vec3 right, Vec3 up, Vec3 forward) {
        if (!caster.m_6084_()) return;
        float scale = values.getFloat("scale", 0.6f);
        float thickness = values.getFloat("lineHitboxThickness", 0.35f);
        float damage = values.getFloat("flareDamage", 8.0f);
        String school = values.getString("school", "irons_spellbooks:evocation");

        ParticleOptions flareParticle = SpellMakerUtil.resolveParticle(
                values.getResourceLocation("flareParticle", "minecraft:flash"));
        if (flareParticle != null) {
            // A single flash marks the figure's center at the moment the flare damage is applied.
            level.m_8767_(flareParticle, center.f_82479_, center.f_82480_, center.f_82481_, 1, 0, 0, 0, 0);
        }

        // Precompute world-space edge segments once instead of calling
        // worldPoint() twice per edge for every nearby entity.
        List<Vec3[]> worldEdges = new ArrayList<>(EDGES.length);
        for (int[] edge : EDGES) {
            Vec3 a = worldPoint(center, right, up, POINTS[edge[0]], scale);
            Vec3 b = worldPoint(center, right, up, POINTS[edge[1]], scale);
            worldEdges.add(new Vec3[] { a, b });
        }

        // The gather radius scales with size. The farthest vertex, the horn tip (3.2, 1.6), is
        // about 3.58 local units from the center, so 6 covers it with margin. At scale 0.6 the
        // reach is 3.6 against a tip distance of about 2.15. The line thickness, however, is not
        // scaled.
        float reach = 6.0f * scale;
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

        // A fixed 2-tick pause separates the flare from the first charge step.
        DelayedTaskScheduler.schedule(
            () -> chargeStep(level, caster, values, center, right, up, forward, 0),
            2
        );
    }

    /**
     * One discrete "step" of the ram lunge - a visible leap forward plus
     * damage-on-touch at the muzzle point, with a delay between steps. On the
     * final step, fires the bigger headbutt impact pulse and triggers the
     * fade-out.
     */
    private void chargeStep(ServerLevel level, LivingEntity caster, ParamValues values,
                             Vec3 center, Vec3 right, Vec3 up, Vec3 forward, int step) {
        if (!caster.m_6084_()) return;
        float scale = values.getFloat("scale", 0.6f);
        double stepDist = values.getFloat("chargeStepDistance", 1.8f);
        // Each step moves on from the previous step's center, so the first step already lands one
        // stride past the flare position. With the defaults the total travel is 8 × 1.8 = 14.4
        // blocks.
        Vec3 newCenter = center.m_82549_(forward.m_82490_(stepDist));

        float collisionRadius = values.getFloat("chargeCollisionRadius", 1.6f);
        String school = values.getString("school", "irons_spellbooks:evocation");
        ParticleOptions chargeParticle = SpellMakerUtil.resolveParticle(
                values.getResourceLocation("chargeParticle", "minecraft:crit"));

        for (int[] edge : EDGES) {
            Vec3 a = worldPoint(newCenter, right, up, POINTS[edge[0]], scale);
            Vec3 b = worldPoint(newCenter, right, up, POINTS[edge[1]], scale);
            if (chargeParticle != null) SpellMakerUtil.spawnParticleLine(level, chargeParticle, a, b, 3);
        }

        Vec3 muzzlePos = worldPoint(newCenter, right, up, POINTS[MUZZLE_INDEX], scale);
        // Charge damage is applied on every step, so a target that stays near the muzzle can be
        // hit on several consecutive steps.
        for (LivingEntity target : SpellMakerUtil.gatherInRadius(level, muzzlePos, collisionRadius, caster)) {
            SpellMakerUtil.applyDamage(level, caster, caster, target,
                    values.getFloat("chargeDamage", 3.0f), school, values);
        }

        // The step count is clamped to at least 1 and the step index starts at 0, so the last step
        // is steps - 1. With steps = 1, the very first charge step is also the headbutt.
        int steps = Math.max(1, values.getInt("chargeSteps", 8));
        if (step >= steps - 1) {
            if (chargeParticle != null) {
                level.m_8767_(chargeParticle, muzzlePos.f_82479_, muzzlePos.f_82480_, muzzlePos.f_82481_, 60, 0.8, 0.6, 0.8, 0.06);
            }
            // Targets here have already taken this step's charge damage above, so a target in both
            // radii takes both amounts in the same tick.
            for (LivingEntity target : SpellMakerUtil.gatherInRadius(level, muzzlePos, values.getFloat("headbuttRadius", 2.5f), caster)) {
                SpellMakerUtil.applyDamage(level, caster, caster, target,
                        values.getFloat("headbuttDamage", 20.0f), school, values);
            }
            DelayedTaskScheduler.schedule(
                () -> fadeOut(level, caster, values, newCenter, right, up, Math.max(1, values.getInt("fadeDurationTicks", 16)), 0),
                1
            );
            return;
        }

        DelayedTaskScheduler.schedule(
            () -> chargeStep(level, caster, values, newCenter, right, up, forward, step + 1),
            Math.max(1, values.getInt("chargeStepDelayTicks", 1))
        );
    }

    /** Gradually fades the pattern out after the headbutt impact, fewer particles each tick. */
    private void fadeOut(ServerLevel level, LivingEntity caster, ParamValues values,
                          Vec3 center, Vec3 right, Vec3 up, int durationTicks, int age) {
        // Because age starts at 0 and stops when it reaches durationTicks, the fade runs exactly
        // durationTicks times. It also ends early if the caster dies.
        if (!caster.m_6084_() || age >= durationTicks) return;
        float scale = values.getFloat("scale", 0.6f);
        ParticleOptions lineParticle = SpellMakerUtil.resolveParticle(
                values.getResourceLocation("lineParticle", "minecraft:end_rod"));
        float progress = Mth.m_14036_((float) age / durationTicks, 0f, 1f);
        // The sample count shrinks from 5 toward 1 and is truncated. With a 16-tick fade: age 0
        // gives 5, age 4 gives 3.75, which truncates to 3, and age 13 gives 0.9375, which the
        // minimum raises to 1.
        int samples = Math.max(1, (int) (5 * (1 - progress)));

        if (lineParticle != null) {
            for (int[] edge : EDGES) {
                Vec3 a = worldPoint(center, right, up, POINTS[edge[0]], scale);
                Vec3 b = worldPoint(center, right, up, POINTS[edge[1]], scale);
                SpellMakerUtil.spawnParticleLine(level, lineParticle, a, b, samples);
            }
        }
        DelayedTaskScheduler.schedule(
            () -> fadeOut(level, caster, values, center, right, up, durationTicks, age + 1),
            1
        );
    }

    /**
     * The world position is center + right·x·scale + up·y·scale. The same scale applies to both
     * axes, so the figure keeps its proportions.
     */
    private Vec3 worldPoint(Vec3 center, Vec3 right, Vec3 up, double[] localPoint, float scale) {
        return center
                .m_82549_(right.m_82490_(localPoint[0] * scale))
                .m_82549_(up.m_82490_(localPoint[1] * scale));
    }
}
