package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.CraftedBlockBoltProjectile;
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
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * A seeking bolt, on the Borderlands.
 *
 * <p>The main bolt launches once, straight, and keeps flying until it
 * leaves its max range. Each living entity it passes through takes its
 * damage once per cast (an already-struck entity never re-triggers
 * Pimpernel's own damage or seeker launch). On each such first impact, a
 * smaller homing "seeker" bolt spawns at that point and homes onto a
 * *different* nearby, not-yet-struck, not-already-claimed entity -
 * optionally first tracing a 5-point star pattern around the impact
 * point before homing onto that entity. Once the seeker is done with its
 * star pattern it spawns a configurable "starfall" of secondary bolts in
 * an even ring, each traveling outward for a short, tunable duration
 * before homing onto yet another nearby unstruck, unclaimed entity.
 */
public class PimpernelSpellTemplate implements SpellMakerTemplate {

    /**
     * Upper bound applied to both seekerMaxFlightTicks and bloomMaxFlightTicks after they are
     * raised to at least 1, so a seeker or bloom steers for 1 to 200 ticks.
     */
    private static final int MAX_SEEKER_FLIGHT_TICKS = 200;
    /**
     * Upper bound on bloomCount; a configured 20 still spawns 8 bolts, and a negative value spawns
     * none.
     */
    private static final int MAX_BLOOM_COUNT = 8;
    /** pentagram, single stroke order: corner 0 -> 2 -> 4 -> 1 -> 3 -> back to 0. */
    private static final int[] STAR_ORDER = {0, 2, 4, 1, 3, 0};

    @Override
    public String id() { return "pimpernel"; }

    @Override
    public TemplateCategory category() { return TemplateCategory.BORDERLANDS; }

    @Override
    public String displayName() { return "Pimpernel"; }

    @Override
    public List<ParamDef> params() {
        // Wrapped in a mutable ArrayList because List.of is immutable and the shared spell-only
        // params are appended below.
        List<ParamDef> params = new ArrayList<>(List.of(
                ParamDef.itemParam("mainBlockVisual", "minecraft:amethyst_block", "Main Bolt Block Visual"),
                ParamDef.itemParam("seekerBlockVisual", "minecraft:amethyst_block", "Seeking Bolt Block Visual"),
                ParamDef.particleParam("mainBoltParticle", "minecraft:electric_spark", "Main Bolt Trail Particle"),
                ParamDef.particleParam("seekerParticle", "minecraft:end_rod", "Seeking Bolt Particle"),
                ParamDef.particleParam("burstParticle", "minecraft:crit", "Seeker Detonation Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:evocation", "School"),

                ParamDef.floatParam("mainRange", 35.0f, "Main Bolt Max Range"),
                ParamDef.floatParam("mainSpeed", 3.0f, "Main Bolt Travel Speed (blocks/tick)"),
                ParamDef.floatParam("mainDamage", 10.0f, "Main Bolt Direct Damage (piercing, once per entity)"),

                ParamDef.floatParam("seekRadius", 12.0f, "Seeking Bolt Target Search Radius"),
                ParamDef.boolParam("starPatternEnabled", true, "Seeker Traces a 5-Point Star Before Homing"),
                ParamDef.floatParam("starRadius", 2.5f, "Star Pattern Radius"),
                ParamDef.floatParam("seekerSpeed", 1.3f, "Seeking Bolt Travel Speed (blocks/tick)"),
                ParamDef.intParam("seekerMaxFlightTicks", 40, "Max Ticks a Seeker Chases Before Giving Up (capped at 200)"),
                ParamDef.floatParam("seekerBurstRadius", 2.0f, "Seeker Detonation AoE Radius"),
                ParamDef.floatParam("seekerBurstDamage", 7.0f, "Seeker Detonation Damage"),

                ParamDef.boolParam("bloomEnabled", true, "Seeker Starfall-Blooms Into Secondary Bolts"),
                ParamDef.itemParam("bloomBlockVisual", "minecraft:amethyst_block", "Bloom Bolt Block Visual"),
                ParamDef.intParam("bloomCount", 4, "Secondary Bolts Per Bloom (capped at 8)"),
                ParamDef.floatParam("bloomOutSpeed", 0.9f, "Bloom Bolt Outward Speed (blocks/tick)"),
                ParamDef.intParam("bloomOutwardTicks", 8, "Delay Before a Bloom Bolt Starts Homing (ticks)"),
                ParamDef.floatParam("bloomHomingSpeed", 1.1f, "Bloom Bolt Homing Speed Once It Locks On"),
                ParamDef.intParam("bloomMaxFlightTicks", 40, "Max Ticks a Bloom Bolt Chases Before Giving Up (capped at 200)"),
                ParamDef.floatParam("bloomBurstRadius", 1.6f, "Bloom Bolt Detonation AoE Radius"),
                ParamDef.floatParam("bloomBurstDamage", 5.0f, "Bloom Bolt Detonation Damage"),

                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")
        ));
        params.addAll(SpellMakerUtil.spellOnlyParams());
        return params;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) return;

        Vec3 origin = caster.m_146892_();
        Vec3 dir = caster.m_20154_();
        // clamp away from 0: a config typo of 0 would launch a projectile
        // that never actually moves, rather than a meaningful error.
        float speed = Math.max(0.05f, values.getFloat("mainSpeed", 3.0f));
        // Not clamped: a range of 0 or less makes the first range check discard the bolt before it
        // has moved.
        float mainRange = values.getFloat("mainRange", 35.0f);
        // tracked across every impact for this one cast, so the main bolt
        // never re-triggers its own damage+seeker-launch on an entity it
        // has already struck once.
        Set<LivingEntity> pierced = new HashSet<>();
        // also tracked across every impact for this one cast: any entity
        // already spoken for as a seeker's homing target this cast, never
        // chosen again by any *other* seeker chasing the same cast.
        Set<LivingEntity> claimedBySeekers = new HashSet<>();

        CraftedBlockBoltProjectile bolt = new CraftedBlockBoltProjectile(level, caster);
        bolt.configure(values, "mainBlockVisual", "minecraft:amethyst_block");
        // Zero burst damage and radius with no particle, so any damage comes only from the
        // entity-hit callback below.
        bolt.setImpactStats(0, 0, null); // an entity hit below is what actually triggers anything here, not impact itself.
        bolt.m_20242_(true); // no gravity: the main bolt flies in a straight line.
        bolt.setTrailParticle(SpellMakerUtil.resolveParticle(values.getResourceLocation("mainBoltParticle", "minecraft:electric_spark")));
        bolt.setOnEntityHit((ServerLevel lvl, LivingEntity target) -> {
            // Set.add returns false for an entity already struck, so a second overlap in a later
            // tick neither damages it nor launches another seeker.
            if (pierced.add(target)) { // first time this entity has been struck by this cast at all.
                String school = values.getString("school", "irons_spellbooks:evocation");
                float damage = values.getFloat("mainDamage", 10.0f);
                SpellMakerUtil.applyDamage(lvl, caster, caster, target, damage, school, values);
                launchSeeker(lvl, caster, values,
                        target.m_20182_().m_82520_(0, target.m_20206_() * 0.5, 0), // the struck entity's mid-body point
                        pierced, claimedBySeekers);
            }
            // return true either way: the bolt keeps flying on past this entity ("pierced").
            return true;
        });
        // Position, heading and speed are all set before the entity is added to the level, so its
        // first tick already flies from the eye point.
        bolt.m_6034_(origin.f_82479_, origin.f_82480_, origin.f_82481_);
        bolt.m_6686_(dir.f_82479_, dir.f_82480_, dir.f_82481_, speed, 0.0f);
        level.m_7967_(bolt);

        // The first range check runs in the same tick as the spawn, then once per tick until the
        // bolt is gone.
        watchBoltRange(level, caster, bolt, origin, mainRange);
    }

    /** cleans up the main bolt once it gets {@code mainRange} away from where it was launched. */
    private void watchBoltRange(ServerLevel level, LivingEntity caster, CraftedBlockBoltProjectile bolt,
                                Vec3 origin, float mainRange) {
        // A dead caster or a bolt already removed stops the polling without removing anything; a
        // bolt left alive here stays until something else removes it.
        if (!caster.m_6084_() || bolt.m_213877_()) return;
        if (bolt.m_20182_().m_82554_(origin) >= mainRange) {
            bolt.m_146870_();
            return;
        }
        DelayedTaskScheduler.schedule(() -> watchBoltRange(level, caster, bolt, origin, mainRange), 1);
    }

    /**
     * spawns a homing seeker at {@code piercePoint}, aimed at the nearest
     * entity that is neither in {@code pierced} (everything the main bolt
     * has already struck this cast) nor in {@code claimedBySeekers}
     * (everything another seeker from this same cast is already chasing).
     * Does nothing if no such entity is in range.
     */
    private void launchSeeker(ServerLevel level, LivingEntity caster, ParamValues values,
                              Vec3 piercePoint, Set<LivingEntity> pierced,
                              Set<LivingEntity> claimedBySeekers) {
        float seekRadius = values.getFloat("seekRadius", 12.0f);
        // Entities already pierced are excluded, so a seeker never turns back onto the entity it
        // spawned from or any earlier one.
        LivingEntity seekTarget = findNearestExcluding(level, piercePoint, seekRadius, caster, pierced, claimedBySeekers);
        if (seekTarget == null) return;
        // Claimed before the seeker exists, so a later impact in this cast cannot pick the same
        // target even if this seeker never reaches it.
        claimedBySeekers.add(seekTarget);

        boolean starEnabled = values.getBoolean("starPatternEnabled", true);
        // An empty waypoint list sends steerSeeker straight to homing and fires the bloom on its
        // first tick.
        List<Vec3> waypoints = starEnabled ? buildStarWaypoints(piercePoint, seekTarget, values) : new ArrayList<>();

        CraftedBlockBoltProjectile seeker = new CraftedBlockBoltProjectile(level, caster);
        seeker.configure(values, "seekerBlockVisual", "minecraft:amethyst_block");
        seeker.setImpactStats(
                values.getFloat("seekerBurstDamage", 7.0f),
                values.getFloat("seekerBurstRadius", 2.0f),
                SpellMakerUtil.resolveParticle(values.getResourceLocation("burstParticle", "minecraft:crit")));
        seeker.m_20242_(true); // ignore gravity too: this FX has no business drooping off its homing path.
        seeker.m_6034_(piercePoint.f_82479_, piercePoint.f_82480_, piercePoint.f_82481_);
        level.m_7967_(seeker);

        // For example, 0 becomes 1 and 500 becomes 200; the seeker is discarded once its age
        // reaches this value.
        int maxFlightTicks = Math.min(MAX_SEEKER_FLIGHT_TICKS, Math.max(1, values.getInt("seekerMaxFlightTicks", 40)));
        // single-element array so the "bloom has already fired for this
        // seeker" fact can outlive any one steerSeeker tick's stack frame:
        // a plain local re-initializing to false every recursive call
        // would re-fire the bloom on *every* tick instead of just once.
        boolean[] bloomFired = new boolean[]{false};
        steerSeeker(level, caster, values, seeker, waypoints, 0, seekTarget, 0, maxFlightTicks,
                pierced, claimedBySeekers, bloomFired);
    }

    /**
     * a pentagon's 5 corners around {@code piercePoint}, ordered into a
     * pentagram's single-stroke pattern ({@link #STAR_ORDER}). Plane of the
     * star is perpendicular to the piercePoint->target direction.
     */
    private List<Vec3> buildStarWaypoints(Vec3 piercePoint, LivingEntity target, ParamValues values) {
        // Kept at 0.5 or more so the corners stay clearly apart from the 0.7 reach tolerance used
        // when steering.
        float radius = Math.max(0.5f, values.getFloat("starRadius", 2.5f));
        Vec3 targetPos = target.m_20182_().m_82520_(0, target.m_20206_() * 0.5, 0);
        Vec3 forward = targetPos.m_82546_(piercePoint);
        // When the target's mid-body sits on the pierce point, the direction has no length, so a
        // fixed axis stands in to avoid normalizing a zero vector.
        forward = forward.m_82556_() < 1.0e-4 ? new Vec3(0, 0, 1) : forward.m_82541_();
        // any vector not parallel to forward, used to build a plane basis.
        Vec3 arbitrary = Math.abs(forward.f_82480_) < 0.99 ? new Vec3(0, 1, 0) : new Vec3(1, 0, 0);
        Vec3 right = forward.m_82537_(arbitrary).m_82541_();
        // Forward and right are perpendicular unit vectors, so up is also unit length and the
        // three form an orthonormal basis.
        Vec3 up = forward.m_82537_(right).m_82541_();

        Vec3[] pentagon = new Vec3[5];
        for (int i = 0; i < 5; i++) {
            // Corner 0 is at 90 degrees, then 18, -54, -126 and -198, placing the five corners
            // evenly and clockwise in the right/up plane.
            double angle = Math.toRadians(90 - i * 72); // 72 degrees per pentagon corner, starting pointing "up".
            pentagon[i] = piercePoint
                    .m_82549_(right.m_82490_(Math.cos(angle) * radius))
                    .m_82549_(up.m_82490_(Math.sin(angle) * radius));
        }
        List<Vec3> waypoints = new ArrayList<>();
        // Six waypoints: the closing 0 brings the seeker back to its first corner before homing
        // starts.
        for (int idx : STAR_ORDER) waypoints.add(pentagon[idx]);
        return waypoints;
    }

    /** advances {@code seeker} toward its next star waypoint (or toward {@code target}, once all waypoints are done), rescheduling itself until the seeker is gone, the lifetime cap is hit, or the caster or target dies. */
    private void steerSeeker(ServerLevel level, LivingEntity caster, ParamValues values,
                             CraftedBlockBoltProjectile seeker, List<Vec3> waypoints, int waypointIndex,
                             LivingEntity target, int age, int maxFlightTicks,
                             Set<LivingEntity> pierced, Set<LivingEntity> claimedBySeekers,
                             boolean[] bloomFired) {
        // A dead caster leaves the seeker in place, while a dead target or an expired lifetime
        // discards it.
        if (!caster.m_6084_() || seeker.m_213877_()) return;
        if (age >= maxFlightTicks || !target.m_6084_()) {
            seeker.m_146870_();
            return;
        }

        // Re-read every tick, with a floor so a 0 setting still moves the seeker.
        float speed = Math.max(0.05f, values.getFloat("seekerSpeed", 1.3f));
        ParticleOptions seekerParticle = SpellMakerUtil.resolveParticle(values.getResourceLocation("seekerParticle", "minecraft:end_rod"));
        Vec3 pos = seeker.m_20182_();

        // reaches every waypoint in order first; *then* commits to homing once the whole pattern is done.
        Vec3 aimPoint;
        // Only one waypoint can advance per tick, since the following check uses the position from
        // the start of this tick.
        int nextIndex = waypointIndex;
        if (waypointIndex < waypoints.size()) {
            aimPoint = waypoints.get(waypointIndex);
            // 0.7 blocks counts as reached; at the default speed of 1.3 blocks per tick the seeker
            // could overshoot a smaller tolerance and circle the point.
            if (pos.m_82554_(aimPoint) < 0.7) {
                nextIndex = waypointIndex + 1;
                // fall straight through to homing if that was the last waypoint this same tick, rather than wasting a tick aiming at a point the path already passed by.
                aimPoint = nextIndex < waypoints.size() ? waypoints.get(nextIndex)
                        : target.m_20182_().m_82520_(0, target.m_20206_() * 0.5, 0);
            }
        } else {
            aimPoint = target.m_20182_().m_82520_(0, target.m_20206_() * 0.5, 0);
        }

        // star pattern finished (or there was none): bloom, but only once
        // per seeker, not once per remaining tick of homing.
        if (nextIndex >= waypoints.size() && !bloomFired[0]) {
            bloomFired[0] = true;
            // Blooms spawn at the seeker's current position, not at the original pierce point.
            spawnStarfallBloom(level, caster, values, pos, pierced, claimedBySeekers);
        }

        Vec3 newMotion = aimPoint.m_82546_(pos);
        if (newMotion.m_82556_() > 1.0e-4) { // skip a zero-length direction entirely - a tick with nowhere to point just keeps the last motion.
            // Velocity is replaced rather than adjusted, so the seeker turns instantly toward its
            // aim at a constant speed.
            seeker.m_20256_(newMotion.m_82541_().m_82490_(speed));
        }

        if (seekerParticle != null) level.m_8767_(seekerParticle, pos.f_82479_, pos.f_82480_, pos.f_82481_, 2, 0.05, 0.05, 0.05, 0.01);

        // The lambda needs an effectively final copy, because nextIndex may be reassigned above.
        int finalNextIndex = nextIndex;
        DelayedTaskScheduler.schedule(() ->
                steerSeeker(level, caster, values, seeker, waypoints, finalNextIndex, target, age + 1,
                        maxFlightTicks, pierced, claimedBySeekers, bloomFired), 1);
    }

    /** spawns {@code bloomCount} secondary bolts evenly spaced around {@code origin}, each initially flying radially outward for {@code bloomOutwardTicks} before starting its own home onto a different nearby, not-yet-pierced, unclaimed entity ({@link #bloomOutward} handles everything before that). */
    private void spawnStarfallBloom(ServerLevel level, LivingEntity caster, ParamValues values,
                                    Vec3 origin, Set<LivingEntity> pierced,
                                    Set<LivingEntity> claimedBySeekers) {
        if (!values.getBoolean("bloomEnabled", true)) return;
        // Clamped to 0..8; 0 ends the bloom without spawning anything.
        int bloomCount = Math.min(MAX_BLOOM_COUNT, Math.max(0, values.getInt("bloomCount", 4)));
        if (bloomCount <= 0) return;

        float outSpeed = Math.max(0.05f, values.getFloat("bloomOutSpeed", 0.9f));
        // A value of 0 makes the bloom start searching for a target on the same tick it spawns.
        int outwardTicks = Math.max(0, values.getInt("bloomOutwardTicks", 8));

        for (int i = 0; i < bloomCount; i++) {
            // For example, 4 bolts give 0, 90, 180 and 270 degrees.
            double angle = (i * Math.PI * 2.0) / bloomCount;
            // mostly horizontal, slight upward tilt so secondaries don't just clip the ground at the exact same height as the seeker that spawned them.
            Vec3 dir = new Vec3(Math.cos(angle), 0.35, Math.sin(angle)).m_82541_();

            CraftedBlockBoltProjectile bloom = new CraftedBlockBoltProjectile(level, caster);
            bloom.configure(values, "bloomBlockVisual", "minecraft:amethyst_block");
            bloom.setImpactStats(
                    values.getFloat("bloomBurstDamage", 5.0f),
                    values.getFloat("bloomBurstRadius", 1.6f),
                    SpellMakerUtil.resolveParticle(values.getResourceLocation("burstParticle", "minecraft:crit")));
            bloom.m_20242_(true);
            bloom.setTrailParticle(SpellMakerUtil.resolveParticle(values.getResourceLocation("seekerParticle", "minecraft:end_rod")));
            bloom.m_6034_(origin.f_82479_, origin.f_82480_, origin.f_82481_);
            bloom.m_6686_(dir.f_82479_, dir.f_82480_, dir.f_82481_, outSpeed, 0.0f);
            level.m_7967_(bloom);

            // The first call happens in this same tick, so each bloom counts its outward ticks
            // from when it spawns.
            bloomOutward(level, caster, values, bloom, pierced, claimedBySeekers, 0, outwardTicks);
        }
    }

    /** lets {@code bloom} fly along its initial radial direction until {@code outwardTicks} have passed, then sweeps for the nearest not-yet-pierced, unclaimed entity and hands off to {@link #bloomHoming}. If nothing qualifies, the bloom is discarded 20 ticks later. */
    private void bloomOutward(ServerLevel level, LivingEntity caster, ParamValues values,
                              CraftedBlockBoltProjectile bloom, Set<LivingEntity> pierced,
                              Set<LivingEntity> claimedBySeekers, int age, int outwardTicks) {
        if (!caster.m_6084_() || bloom.m_213877_()) return;

        // Until the outward time is up the bolt keeps the velocity it was launched with; only the
        // age is advanced.
        if (age < outwardTicks) {
            DelayedTaskScheduler.schedule(() ->
                    bloomOutward(level, caster, values, bloom, pierced, claimedBySeekers, age + 1, outwardTicks), 1);
            return;
        }

        // done flying outward; now acquire a target, using this bloom's own
        // current position (not the original cast point) as the search center.
        float seekRadius = values.getFloat("seekRadius", 12.0f);
        LivingEntity target = findNearestExcluding(level, bloom.m_20182_(), seekRadius, caster, pierced, claimedBySeekers);
        // No retry: the bloom flies on its launch velocity and is discarded 20 ticks later if
        // nothing else has removed it first.
        if (target == null) {
            // nothing within range *right now* - not a hard failure, just have the bloom discard itself quietly after a short delay rather than chasing phantoms.
            DelayedTaskScheduler.schedule(() -> {
                if (!bloom.m_213877_()) bloom.m_146870_();
            }, 20);
            return;
        }
        // Claimed in the set shared with every seeker and bloom of this cast, so no later bolt
        // chases the same entity.
        claimedBySeekers.add(target);

        int maxFlightTicks = Math.min(MAX_SEEKER_FLIGHT_TICKS, Math.max(1, values.getInt("bloomMaxFlightTicks", 40)));
        bloomHoming(level, caster, values, bloom, target, 0, maxFlightTicks);
    }

    /** homes {@code bloom} directly toward {@code target} until it hits/dies ({@code CraftedBlockBoltProjectile}'s own impact does the actual burst) or the lifetime cap is hit. */
    private void bloomHoming(ServerLevel level, LivingEntity caster, ParamValues values,
                             CraftedBlockBoltProjectile bloom, LivingEntity target, int age, int maxFlightTicks) {
        if (!caster.m_6084_() || bloom.m_213877_()) return;
        // A target that has died discards the bloom rather than moving it on to another entity.
        if (age >= maxFlightTicks || !target.m_6084_()) {
            bloom.m_146870_();
            return;
        }

        float speed = Math.max(0.05f, values.getFloat("bloomHomingSpeed", 1.1f));
        ParticleOptions seekerParticle = SpellMakerUtil.resolveParticle(values.getResourceLocation("seekerParticle", "minecraft:end_rod"));
        Vec3 pos = bloom.m_20182_();
        Vec3 targetPos = target.m_20182_().m_82520_(0, target.m_20206_() * 0.5, 0);
        Vec3 toTarget = targetPos.m_82546_(pos);
        // Re-aimed at the target's mid-body every tick, so the bloom keeps following a target that
        // moves.
        if (toTarget.m_82556_() > 1.0e-4) { // skip a zero-length direction entirely - a tick with nowhere to point just keeps the last motion.
            bloom.m_20256_(toTarget.m_82541_().m_82490_(speed));
        }
        if (seekerParticle != null) level.m_8767_(seekerParticle, pos.f_82479_, pos.f_82480_, pos.f_82481_, 2, 0.05, 0.05, 0.05, 0.01);
        DelayedTaskScheduler.schedule(() ->
                bloomHoming(level, caster, values, bloom, target, age + 1, maxFlightTicks), 1);
    }

    /**
     * nearest living entity within {@code radius} of {@code point} that isn't
     * the caster, isn't in {@code pierced} and isn't already
     * {@code claimedBySeekers}; null if there is none.
     */
    private LivingEntity findNearestExcluding(ServerLevel level, Vec3 point, float radius, LivingEntity caster,
                                              Set<LivingEntity> pierced, Set<LivingEntity> claimedBySeekers) {
        LivingEntity nearest = null;
        double nearestDistSq = Double.MAX_VALUE;

        // The caster is passed to the gather call, which is then relied on to leave the caster out
        // of the candidates.
        for (LivingEntity candidate : SpellMakerUtil.gatherInRadius(level, point, radius, caster)) {
            if (pierced.contains(candidate) || claimedBySeekers.contains(candidate)) continue;

            // Measured from the entity's feet position rather than its mid-body; squared distance
            // is enough for comparing.
            double distSq = candidate.m_20182_().m_82557_(point);
            if (distSq < nearestDistSq) {
                nearestDistSq = distSq;
                nearest = candidate;
            }
        }
        return nearest;
    }
}
