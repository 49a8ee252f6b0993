/*
 * Casts a two-phase area spell: a particle sigil is drawn at the targeted ground point, then a
 * wisp traces one of three path shapes above it, damaging anything near it each tick, and finally
 * crashes near the ground point for a larger area hit. cast picks the shape from a per-caster
 * shuffle bag, rolls that shape's random parameters once, and hands them to weave. weave
 * reschedules itself through DelayedTaskScheduler one step at a time. The rolled Object[] passes
 * unchanged through every step and also keys the drunk-walk's per-weave position state.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

public class WardingSigilSpellTemplate implements SpellMakerTemplate {

    /**
     * Each value has its own parameter layout in rollShapeParams and its own branch in
     * computePosition; adding a value needs both, since both switch expressions must cover every
     * case.
     */
    private enum PathShape { ROSE, DECAY_SPIRAL, DRUNK_WALK }

    /**
     * One bag per caster id, shared by every instance of this template; entries are created on a
     * caster's first cast and are not removed anywhere in this class.
     */
    private static final Map<UUID, Deque<PathShape>> SHAPE_BAGS = new ConcurrentHashMap<>();
    /**
     * Applied after minSpokes plus the random extra, so large configured values still draw at most
     * 16 spokes.
     */
    private static final int MAX_SPOKES = 16; // cap on sigil complexity

    @Override public String id() { return "warding_sigil"; }
    @Override public TemplateCategory category() { return TemplateCategory.UNIQUE; }
    @Override public String displayName() { return "Warding Sigil"; }

    /**
     * The defaults here match the fallbacks used in cast and its helpers, so changing one needs
     * the other changed too; the shared spell-only entries are appended after these.
     */
    @Override
    public java.util.List<com.example.myspellsaddon.spellmaker.ParamDef> params() {
        List<com.example.myspellsaddon.spellmaker.ParamDef> p = new java.util.ArrayList<>(java.util.List.of(
                com.example.myspellsaddon.spellmaker.ParamDef.particleParam("sigilParticle", "minecraft:soul_fire_flame", "Sigil Circle Particle"),
                com.example.myspellsaddon.spellmaker.ParamDef.particleParam("wispParticle",  "minecraft:end_rod",            "Wisp Trail Particle"),
                com.example.myspellsaddon.spellmaker.ParamDef.particleParam("crashParticle", "minecraft:flame",              "Crash Impact Particle"),
                com.example.myspellsaddon.spellmaker.ParamDef.schoolParam("school",          "irons_spellbooks:evocation",   "School"),
                com.example.myspellsaddon.spellmaker.ParamDef.floatParam("sigilRadius",      3.0f, "Ground Sigil Radius"),
                com.example.myspellsaddon.spellmaker.ParamDef.intParam  ("minSpokes",        5, "Min Sigil Spokes (randomized per cast)"),
                com.example.myspellsaddon.spellmaker.ParamDef.intParam  ("maxSpokes",        9, "Max Sigil Spokes (randomized per cast)"),
                com.example.myspellsaddon.spellmaker.ParamDef.floatParam("pathBaseRadius",   4.0f, "Wisp Path Base Radius"),
                com.example.myspellsaddon.spellmaker.ParamDef.floatParam("heightOffset",     5.0f, "Wisp Height Above Ground"),
                com.example.myspellsaddon.spellmaker.ParamDef.intParam  ("weaveDurationTicks", 60, "Total Weave Duration Before Crash"),
                com.example.myspellsaddon.spellmaker.ParamDef.floatParam("trailDamage",      2.0f, "Per-Tick Wisp Trail Damage"),
                com.example.myspellsaddon.spellmaker.ParamDef.floatParam("trailCollisionRadius", 1.0f, "Wisp Trail Collision Thickness"),
                com.example.myspellsaddon.spellmaker.ParamDef.floatParam("crashJitter",      1.0f, "Max Random Offset on Crash Landing Point"),
                com.example.myspellsaddon.spellmaker.ParamDef.floatParam("crashRadius",      4.0f, "Crash Impact Radius"),
                com.example.myspellsaddon.spellmaker.ParamDef.floatParam("crashDamage",      22.0f, "Crash Impact Damage"),
                com.example.myspellsaddon.spellmaker.ParamDef.boolParam ("damageOverTime",   false, "Damage Over Time"),
                com.example.myspellsaddon.spellmaker.ParamDef.intParam  ("dotDurationTicks", 60, "DoT Duration (ticks)"),
                com.example.myspellsaddon.spellmaker.ParamDef.intParam  ("dotTickInterval",  10, "DoT Tick Interval (ticks)")
        ));
        p.addAll(com.example.myspellsaddon.spellmaker.SpellMakerUtil.spellOnlyParams());
        return p;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        // When a bound spell override handles the cast, nothing below runs: no sigil, no shape
        // draw and no weave.
        if (com.example.myspellsaddon.spellmaker.SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) return;

        // 1. Resolve ground point and draw the sigil
        Vec3 groundPoint = com.example.myspellsaddon.spellmaker.SpellMakerUtil.getTargetedPoint(level, caster, 18.0f);
        // This one RandomSource drives the shape, spokes, shape parameters and crash jitter;
        // drunk-walk turns use Math.random instead.
        RandomSource random = level.f_46441_;

        // pick shape (shuffle-bag) and randomize spoke count
        PathShape shape = drawShape(caster.m_20148_(), random);
        // The random term is m_188503_ of max - min + 1, floored at 1 so a maxSpokes below
        // minSpokes still passes a positive bound; with defaults 5 and 9 the bound is 5. The sum
        // is then capped at MAX_SPOKES.
        int spokeCount = Math.min(MAX_SPOKES,
                values.getInt("minSpokes", 5) + random.m_188503_(Math.max(1,
                        values.getInt("maxSpokes", 9) - values.getInt("minSpokes", 5) + 1)));
        List<Double> spokeAngles = randomSpokeAngles(spokeCount, random);
        drawSigil(level, caster, values, groundPoint, spokeAngles);

        // roll shape-specific properties now so they're fixed for the whole weave
        Object[] shapeParams = rollShapeParams(shape, random);
        // The weave starts at tick 0 and runs up to a tick equal to weaveDurationTicks before
        // crashing.
        weave(level, caster, values, groundPoint, shape, shapeParams, 0);
    }

    // ==========================================================================
    // shuffle-bag
    // ==========================================================================

    /** Picks the next shape for this caster, reshuffling the bag when empty. */
    private PathShape drawShape(UUID casterId, RandomSource random) {
        // Each caster sees every shape once per three casts in shuffled order, so a shape can
        // repeat back to back only across a bag boundary.
        Deque<PathShape> bag = SHAPE_BAGS.computeIfAbsent(casterId, id -> new ArrayDeque<>());
        if (bag.isEmpty()) {
            List<PathShape> fresh = new ArrayList<>(Arrays.asList(PathShape.values()));
            // Backward pass: once slot i is swapped it stays fixed, and the loop stops at 1
            // because slot 0 has nothing left to swap with.
            for (int i = fresh.size() - 1; i > 0; i--) { // fisher-yates
                int j = random.m_188503_(i + 1);
                PathShape tmp = fresh.get(i); fresh.set(i, fresh.get(j)); fresh.set(j, tmp);
            }
            bag.addAll(fresh);
        }
        // poll cannot return null here, since an empty bag was just refilled with all three
        // values.
        return bag.poll();
    }

    // ==========================================================================
    // sigil drawing
    // ==========================================================================

    private void drawSigil(ServerLevel level, LivingEntity caster, ParamValues values,
                           Vec3 center, List<Double> spokeAngles) {
        // Ring and spokes share this radius, so every spoke ends on the ring.
        float radius = values.getFloat("sigilRadius", 3.0f);
        ParticleOptions sigilParticle = com.example.myspellsaddon.spellmaker.SpellMakerUtil.resolveParticle(
                values.getResourceLocation("sigilParticle", "minecraft:soul_fire_flame"));
        // An unresolvable particle id skips the whole sigil silently, while the weave and crash
        // still go ahead.
        if (sigilParticle == null) return;

        // 32 samples place ring points 2π/32, about 11.25 degrees, apart; the 0.05 vertical offset
        // lifts them just above the ground point.
        int ringSamples = 32;
        for (int i = 0; i < ringSamples; i++) {
            double a = (2 * Math.PI * i) / ringSamples;
            Vec3 p = center.m_82520_(Math.cos(a) * radius, 0.05, Math.sin(a) * radius);
            level.m_8767_(sigilParticle, p.f_82479_, p.f_82480_, p.f_82481_, 1, 0, 0, 0, 0);
        }
        for (double angle : spokeAngles) {
            Vec3 spokeEnd = center.m_82520_(Math.cos(angle) * radius, 0.05, Math.sin(angle) * radius);
            // Each spoke runs from the exact center to the rim at its angle, passing 6 to
            // spawnParticleLine.
            com.example.myspellsaddon.spellmaker.SpellMakerUtil.spawnParticleLine(level, sigilParticle, center, spokeEnd, 6);
        }
    }

    /**
     * Angles are drawn independently rather than evenly spaced, so spokes can bunch together or
     * nearly coincide; a count of 0 gives an empty list and a ring without spokes.
     */
    private List<Double> randomSpokeAngles(int count, RandomSource random) {
        List<Double> angles = new ArrayList<>(count);
        for (int i = 0; i < count; i++) angles.add(random.m_188500_() * Math.PI * 2);
        return angles;
    }

    // ==========================================================================
    // shape parameters — rolled once per cast, stored in the Object[] tag
    // ==========================================================================

    private Object[] rollShapeParams(PathShape shape, RandomSource random) {
        // Element types matter: ROSE stores an Integer, DECAY_SPIRAL a Double then a Boolean, and
        // DRUNK_WALK a Double, and the later casts expect exactly these. A fresh array per cast
        // also gives each weave its own drunk-walk state key.
        return switch (shape) {
            // ROSE: petal factor k
            // parametric formula: r = R * cos(k * t)
            case ROSE -> new Object[]{ 2 + random.m_188503_(5) };  // k in [2, 6]

            // DECAY_SPIRAL: shrink rate and direction
            case DECAY_SPIRAL -> new Object[]{
                    0.5 + random.m_188500_() * 1.5,  // shrinkRate
                    random.m_188499_()               // clockwise
            };

            // DRUNK_WALK: max turn per step in degrees
            case DRUNK_WALK -> new Object[]{
                    15.0 + random.m_188500_() * 35.0  // maxTurnDegrees in [15, 50)
            };
        };
    }

    // ==========================================================================
    // weaving — one step per tick, self-scheduling
    // ==========================================================================

    private void weave(ServerLevel level, LivingEntity caster, ParamValues values,
                       Vec3 groundPoint, PathShape shape, Object[] shapeParams, int tick) {
        // If the caster's m_6084_() is false, the chain stops here with no further steps and no
        // crash.
        if (!caster.m_6084_()) return;

        // Floored at 1 so computePosition never divides by zero; all values are re-read on every
        // tick from the same ParamValues.
        int totalTicks = Math.max(1, values.getInt("weaveDurationTicks", 60));
        double baseRadius = values.getFloat("pathBaseRadius", 4.0f);
        double height = values.getFloat("heightOffset", 5.0f);
        float trailCollisionRadius = values.getFloat("trailCollisionRadius", 1.0f);
        ParticleOptions wispParticle = com.example.myspellsaddon.spellmaker.SpellMakerUtil.resolveParticle(
                values.getResourceLocation("wispParticle", "minecraft:end_rod"));

        Vec3 pos = computePosition(groundPoint, shape, shapeParams, baseRadius, height, tick, totalTicks);

        // spawn particle
        if (wispParticle != null) {
            level.m_8767_(wispParticle, pos.f_82479_, pos.f_82480_, pos.f_82481_, 6, 0.1, 0.1, 0.1, 0.01);
        }

        // per-tick trail damage around the wisp's current position
        for (LivingEntity target : com.example.myspellsaddon.spellmaker.SpellMakerUtil.gatherInRadius(
                level, pos, trailCollisionRadius, caster)) {
            // Trail damage hits every gathered target on every step, including the last one before
            // the crash, so a target that stays in the path takes repeated hits.
            com.example.myspellsaddon.spellmaker.SpellMakerUtil.applyDamage(level, caster, caster, target,
                    values.getFloat("trailDamage", 2.0f),
                    values.getString("school", "irons_spellbooks:evocation"), values);
        }

        // Steps run from tick 0 to totalTicks inclusive, so the default of 60 gives 61 wisp
        // positions; the crash line starts from the last one.
        if (tick >= totalTicks) {
            crash(level, caster, values, groundPoint, pos, level.f_46441_);
            return;
        }

        // Schedules the next step with delay argument 1, carrying every captured argument,
        // including the same shapeParams array, forward unchanged.
        DelayedTaskScheduler.schedule(
                () -> weave(level, caster, values, groundPoint, shape, shapeParams, tick + 1), 1);
    }

    /** Computes the wisp's world position at this tick for the given shape. */
    private Vec3 computePosition(Vec3 groundPoint, PathShape shape, Object[] shapeParams,
                                  double baseRadius, double height, int tick, int totalTicks) {
        // At tick equal to totalTicks, t is exactly 2π, so the rose ends where it began.
        double t = (2 * Math.PI * tick) / totalTicks; // 0..2PI over full duration

        return switch (shape) {
            case ROSE -> {
                // The cast unboxes the Integer from rollShapeParams. Example with baseRadius 4, k
                // 2, tick 15 of 60: t = π/2, r = 4·cos(π) = -4, x = 0, z = -4; a negative r puts
                // the point on the opposite side of the ground point.
                int k = (int) shapeParams[0];
                // r = R * cos(k*t)
                double r = baseRadius * Math.cos(k * t);
                double x = r * Math.cos(t);
                double z = r * Math.sin(t);
                yield groundPoint.m_82520_(x, height, z);
            }
            case DECAY_SPIRAL -> {
                // These casts must match rollShapeParams exactly: a Double, then a Boolean.
                double shrinkRate = (double) shapeParams[0];
                boolean clockwise = (boolean) shapeParams[1];
                // progress: 0 at start, 1 at end
                double progress = (double) tick / totalTicks;
                // Example with shrinkRate 1.0, tick 30 of 60: progress 0.5, r = 4·e^-0.5 ≈ 2.43,
                // and y rises (4 - 2.43)·0.3 ≈ 0.47 above heightOffset. r never reaches zero and
                // ends at baseRadius·e^-shrinkRate.
                double r = baseRadius * Math.exp(-shrinkRate * progress);
                // A clockwise value of true keeps the angle positive, and false negates it,
                // reversing the turn direction.
                double angle = (clockwise ? 1 : -1) * t * 3.0; // three full loops
                double x = r * Math.cos(angle);
                double z = r * Math.sin(angle);
                double y = height + (baseRadius - r) * 0.3; // climbs slightly as it collapses
                yield groundPoint.m_82520_(x, y, z);
            }
            case DRUNK_WALK -> {
                yield drunkWalkPosition(groundPoint, shapeParams, baseRadius, height, tick);
            }
        };
    }

    /**
     * Drunk-walk needs incremental state (current position + heading) since each step depends
     * on the previous one. State is kept in a weak map keyed by the shapeParams array, populated
     * on the first call. Clamps to a circle bound to stay near the ground point.
     */
    private static final Map<Object[], double[]> DRUNK_WALK_STATE = new WeakHashMap<>();

    private Vec3 drunkWalkPosition(Vec3 groundPoint, Object[] shapeParams,
                                    double baseRadius, double height, int tick) {
        double maxTurnDegrees = (double) shapeParams[0];
        // Arrays compare by identity, so only the exact array rolled for this cast matches; the
        // scheduled lambda holds that array, which keeps the entry alive while the weave goes on.
        double[] state = DRUNK_WALK_STATE.get(shapeParams);
        if (state == null) {
            // initialize: [x, y, z, heading]
            double initialAngle = Math.random() * Math.PI * 2;
            // Offsets start at the ground point's center. y is set to height once and never
            // changed, so this path stays level.
            state = new double[]{ 0, height, 0, initialAngle };
            DRUNK_WALK_STATE.put(shapeParams, state);
        }
        double x = state[0], y = state[1], z = state[2], heading = state[3];

        // random turn each step
        double turn = Math.toRadians((Math.random() * 2.0 - 1.0) * maxTurnDegrees);
        heading += turn;
        // With baseRadius 4, each step moves 0.32 horizontally.
        double stepSize = baseRadius * 0.08; // each step is a small fraction of the base radius
        x += Math.cos(heading) * stepSize;
        z += Math.sin(heading) * stepSize;

        // clamp to a circle so it doesn't wander off
        double distFromCenter = Math.sqrt(x * x + z * z);
        // Scales the point back onto the circle: x 3.2, z 2.4 is exactly 4 away and is left alone,
        // while x 4.0, z 0.3 (≈ 4.01) is scaled by about 0.997. The heading is not changed, so the
        // walk can keep pressing against the edge.
        if (distFromCenter > baseRadius) {
            x *= baseRadius / distFromCenter;
            z *= baseRadius / distFromCenter;
        }

        // Written back into the shared array so the next step continues from here.
        state[0] = x; state[1] = y; state[2] = z; state[3] = heading;
        return groundPoint.m_82520_(x, y, z);
    }

    // ==========================================================================
    // crash
    // ==========================================================================

    private void crash(ServerLevel level, LivingEntity caster, ParamValues values,
                       Vec3 groundPoint, Vec3 finalWispPos, RandomSource random) {
        // two-axis jitter on landing point
        float jitter = values.getFloat("crashJitter", 1.0f);
        // Jitter shifts only x and z, scaled by crashJitter, and the landing point keeps the
        // ground point's height; a crashJitter of 0 lands exactly on the ground point.
        Vec3 landingPoint = groundPoint.m_82520_(
                (random.m_188501_() * 2.0f - 1.0f) * jitter,
                0,
                (random.m_188501_() * 2.0f - 1.0f) * jitter
        );

        ParticleOptions crashParticle = com.example.myspellsaddon.spellmaker.SpellMakerUtil.resolveParticle(
                values.getResourceLocation("crashParticle", "minecraft:flame"));
        // Without a resolvable crash particle, the visuals are skipped, but the damage below still
        // applies.
        if (crashParticle != null) {
            // The 16-point line links the wisp's last position to the landing point, and the burst
            // of 100 is centered 0.5 above it.
            com.example.myspellsaddon.spellmaker.SpellMakerUtil.spawnParticleLine(level, crashParticle, finalWispPos, landingPoint, 16);
            level.m_8767_(crashParticle, landingPoint.f_82479_, landingPoint.f_82480_ + 0.5, landingPoint.f_82481_,
                    100, 1.5, 1.0, 1.5, 0.08);
        }

        float crashRadius = values.getFloat("crashRadius", 4.0f);
        float crashDamage = values.getFloat("crashDamage", 22.0f);
        String school = values.getString("school", "irons_spellbooks:evocation");
        for (LivingEntity target : com.example.myspellsaddon.spellmaker.SpellMakerUtil.gatherInRadius(
                level, landingPoint, crashRadius, caster)) {
            // Crash damage uses the same school as the trail and is applied once to each target
            // gathered around the jittered landing point, not the ground point.
            com.example.myspellsaddon.spellmaker.SpellMakerUtil.applyDamage(level, caster, caster, target,
                    crashDamage, school, values);
        }
    }
}
