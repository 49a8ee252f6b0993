/*
 * Runs a three-stage spell as a chain of one-tick reschedules through DelayedTaskScheduler. First,
 * cast throws a gravity-bound block projectile on a computed arc. Its impact callback, or a fuse
 * watchdog if it stays in flight too long, starts a singularity that pulls nearby entities in and
 * periodically damages them. When the singularity's age reaches its duration, a second projectile
 * is launched straight up and falls back. The fist's impact or its own timeout triggers the slam,
 * which damages and knocks back entities in two radii and then runs a lightning chain with falloff
 * from the same point. Each self-rescheduling stage stops once the caster check fails, and
 * parameters are re-read from the shared ParamValues at every stage.
 */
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
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/** Thunderball Fists — throw a grenade, pull enemies into a singularity, then slam with a fist and chain lightning. */
public class ThunderballFistsSpellTemplate implements SpellMakerTemplate {

    /**
     * The configured values are first floored at 1 and then capped by these limits, so chain
     * count, flight, pull and descent ticks always fall in 1..max whatever a player enters.
     */
    private static final int MAX_CHAIN_COUNT   = 12;
    private static final int MAX_FLIGHT_TICKS  = 60;
    private static final int MAX_PULL_DURATION_TICKS = 100;
    private static final int MAX_DESCENT_TICKS = 40;

    @Override public String id() { return "thunderball_fists"; }
    @Override public TemplateCategory category() { return TemplateCategory.UNIQUE; }
    @Override public String displayName() { return "Thunderball Fists"; }

    @Override
    public List<ParamDef> params() {
        // Mutable copy of the template's own definitions, so the shared spell-only parameters can
        // be appended after them; these defaults mirror the fallbacks passed to the get calls in
        // cast and the stage methods.
        List<ParamDef> p = new ArrayList<>(List.of(
                // Block visual
                ParamDef.itemParam("mainBlockVisual", "minecraft:sea_lantern", "Grenade Block Visual"),

                // Particles
                ParamDef.particleParam("throwParticle", "minecraft:smoke", "Grenade Flight Particle"),
                ParamDef.particleParam("singularityParticle", "minecraft:portal", "Singularity Pull Particle"),
                ParamDef.particleParam("telegraphParticle", "minecraft:end_rod", "Fist Descent Telegraph Particle"),
                ParamDef.particleParam("slamParticle", "minecraft:explosion_emitter", "Fist Slam Impact Particle"),
                ParamDef.particleParam("lightningParticle", "minecraft:electric_spark", "Lightning Chain Particle"),

                // School
                ParamDef.schoolParam("school", "irons_spellbooks:lightning", "School"),

                // Grenade throw
                ParamDef.floatParam("throwRange", 18.0f, "Grenade Throw Range"),
                ParamDef.floatParam("throwArcHeight", 2.5f, "Grenade Throw Arc Height"),
                ParamDef.intParam("throwFlightTicks", 14, "Grenade Flight Duration Before Landing (ticks, capped at 60)"),

                // Singularity pull
                ParamDef.intParam("pullDurationTicks", 25, "Singularity Pull Duration (ticks, capped at 100)"),
                ParamDef.floatParam("pullRadius", 8.0f, "Singularity Pull Radius"),
                ParamDef.floatParam("pullStrength", 0.15f, "Singularity Pull Strength Per Tick"),
                ParamDef.floatParam("pullTickDamage", 1.5f, "Damage Per Pull Tick"),
                ParamDef.intParam("pullTickInterval", 5, "How Often Pull Damage Applies"),

                // Fist
                ParamDef.floatParam("fistDropHeight", 14.0f, "Height the Fist Descends From"),
                ParamDef.intParam("fistDescentTicks", 8, "Ticks the Fist Takes to Slam Down (capped at 40)"),

                // Fist slam impact
                ParamDef.floatParam("slamDirectRadius", 2.5f, "Fist Slam Direct Impact Radius"),
                ParamDef.floatParam("slamDirectDamage", 22.0f, "Fist Slam Direct Impact Damage"),
                ParamDef.floatParam("shockwaveRadius", 7.0f, "Knockback Shockwave Radius"),
                ParamDef.floatParam("shockwaveDamage", 8.0f, "Knockback Shockwave Damage"),
                ParamDef.floatParam("knockbackStrength", 1.4f, "Outward Knockback Force"),

                // Lightning chain
                ParamDef.intParam("lightningChainCount", 4, "Number of Enemies the Lightning Chains To (capped at 12)"),
                ParamDef.floatParam("lightningChainRange", 10.0f, "Max Distance Per Lightning Jump"),
                ParamDef.floatParam("lightningDamage", 9.0f, "Lightning Chain Starting Damage"),
                ParamDef.floatParam("lightningFalloff", 0.75f, "Lightning Damage Falloff Per Jump"),

                // DoT
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")
        ));
        p.addAll(SpellMakerUtil.spellOnlyParams());
        return p;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        // When the bound-spell override reports true, it replaces the whole sequence: nothing is
        // thrown and no stage is scheduled.
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) {
            return;
        }
        Vec3 look = caster.m_20154_();
        // The grenade spawns 0.8 blocks along the look vector from the caster-derived point, not
        // at that point itself.
        Vec3 origin = caster.m_146892_().m_82549_(look.m_82490_(0.8));

        float throwRange = values.getFloat("throwRange", 18f);
        Vec3 landingPoint = SpellMakerUtil.getTargetedPoint(level, caster, throwRange);

        // Grenade arc — physics scales with the configured flight duration.
        int flightTicks = Math.min(MAX_FLIGHT_TICKS, Math.max(1, values.getInt("throwFlightTicks", 14)));
        float arcHeight = Math.max(0.1f, values.getFloat("throwArcHeight", 2.5f));
        float t = flightTicks;
        // The gravity is chosen so the arc's peak sits arcHeight above the straight line: in the
        // continuous model the peak is g·t²/8, so g = 8·arcHeight/t². With defaults, g = 8·2.5/196
        // ≈ 0.102. The 0.005 floor overrides this for long, flat throws; for example 60 ticks with
        // height 0.1 would give about 0.0002, so the real arc ends up higher.
        float gravity = Math.max(0.005f, 8.0f * arcHeight / (t * t));
        Vec3 delta = landingPoint.m_82546_(origin);
        float vx = (float) (delta.f_82479_ / t);
        float vz = (float) (delta.f_82481_ / t);
        // Horizontal speed covers the offset in exactly t ticks. The vertical speed adds g·t/2 to
        // the straight-line rate, so that y(t) = vy·t − g·t²/2 = delta.y, meaning the grenade
        // comes down at the target height after t ticks. Defaults with level ground give vy ≈
        // 0.102·7 ≈ 0.71.
        float vy = gravity * (t / 2.0f) + (float) (delta.f_82480_ / t);

        CraftedBlockBoltProjectile grenade = new CraftedBlockBoltProjectile(level, caster);
        grenade.configure(values, "mainBlockVisual", "minecraft:sea_lantern");
        grenade.setImpactStats(0f, 0f, null); // disable normal impact
        grenade.setGravity(gravity);

        // When the grenade lands, the singularity starts at the impact point.
        grenade.setOnImpact(point -> {
            int pullDuration = Math.min(MAX_PULL_DURATION_TICKS, Math.max(1, values.getInt("pullDurationTicks", 25)));
            singularityTick(level, caster, values, point, pullDuration, 0);
        });

        grenade.m_6034_(origin.f_82479_, origin.f_82480_, origin.f_82481_);
        grenade.m_20334_(vx, vy, vz);
        level.m_7967_(grenade);

        // Watchdog: if the grenade never registers an impact, still trigger the
        // singularity once its maximum lifetime runs out.
        watchGrenadeFuse(level, caster, values, grenade, flightTicks + 60);
    }

    /** Each tick, check whether the grenade is still flying and either keep watching or detonate manually. */
    private void watchGrenadeFuse(ServerLevel level, LivingEntity caster, ParamValues values,
                                  CraftedBlockBoltProjectile grenade, int maxAge) {
        // Polling ends silently if the caster check fails or the grenade check trips; in that case
        // this path starts no singularity.
        if (!caster.m_6084_() || grenade.m_213877_()) return;

        // Still flying at max age: force the singularity where it is rather
        // than leaving the grenade hanging in the air.
        if (grenade.f_19797_ >= maxAge) {
            // The position is captured before m_146870_ is called on the grenade, so the
            // singularity starts where the grenade last was.
            Vec3 point = grenade.m_20182_();
            grenade.m_146870_();
            int pullDuration = Math.min(MAX_PULL_DURATION_TICKS, Math.max(1, values.getInt("pullDurationTicks", 25)));
            singularityTick(level, caster, values, point, pullDuration, 0);
            return;
        }

        // Re-checks one tick later; the chain continues until the guard trips or the grenade
        // reaches maxAge.
        DelayedTaskScheduler.schedule(
                () -> watchGrenadeFuse(level, caster, values, grenade, maxAge),
                1);
    }

    // -------------------------------------------------------------------------

    private void singularityTick(ServerLevel level, LivingEntity caster, ParamValues values,
                                  Vec3 point, int durationTicks, int age) {
        // One call per tick of the singularity. The age grows by one on each reschedule, and the
        // parameters are re-read on every call, so values are taken fresh each tick. A failed
        // caster check ends the whole remaining sequence, fist and lightning included.
        if (!caster.m_6084_()) return;

        // Collapse happens on the call where age equals durationTicks. For a 25-tick pull, that is
        // after ages 0..24 have run their pull logic.
        if (age >= durationTicks) {
            // Singularity collapses → launch a fist upward that slams back down here.
            riseUp(level, caster, values, point);
            return;
        }

        // Singularity particles
        ParticleOptions singularityParticle = SpellMakerUtil.resolveParticle(
                values.getResourceLocation("singularityParticle", "minecraft:portal"));
        // The visuals are skipped when the particle does not resolve; the pull and damage below
        // still run.
        if (singularityParticle != null) {
            level.m_8767_(singularityParticle, point.f_82479_, point.f_82480_ + 0.3, point.f_82481_,
                    6, 0.3, 0.3, 0.3, 0.02);
        }

        float pullRadius = values.getFloat("pullRadius", 8f);
        float pullStrength = values.getFloat("pullStrength", 0.15f);
        // The interval is floored at 1, so the modulo below never divides by zero.
        int pullTickInterval = Math.max(1, values.getInt("pullTickInterval", 5));
        String school = values.getString("school", "irons_spellbooks:lightning");

        for (LivingEntity target : SpellMakerUtil.gatherInRadius(level, point, pullRadius, caster)) {
            Vec3 toward = point.m_82546_(target.m_20182_());
            // The squared-length threshold (distance above 0.01) keeps an entity sitting on the
            // centre from being given a normalized zero vector. Otherwise each tick adds a fixed
            // pullStrength toward the point, so speed accumulates across ticks.
            if (toward.m_82556_() > 0.0001) {
                Vec3 pull = toward.m_82541_().m_82490_(pullStrength);
                target.m_20256_(target.m_20184_().m_82520_(pull.f_82479_, pull.f_82480_, pull.f_82481_));
                target.f_19864_ = true;
            }
            // Damage lands on ages divisible by the interval, including age 0. With defaults of 25
            // ticks and interval 5, that is ages 0, 5, 10, 15 and 20: five hits of 1.5 for a
            // target that stays in range.
            if (age % pullTickInterval == 0) {
                SpellMakerUtil.applyDamage(level, caster, caster, target,
                        values.getFloat("pullTickDamage", 1.5f), school, values);
            }
        }

        DelayedTaskScheduler.schedule(
                () -> singularityTick(level, caster, values, point, durationTicks, age + 1),
                1);
    }

    /**
     * The fist is given a constant gravity so it rises dropHeight in riseTicks and comes back down
     * in about as many. Peak height is v²/(2g) = g·riseTicks²/2, so g = 2·dropHeight/riseTicks².
     * With defaults, g = 28/64 ≈ 0.44 and the launch speed is 3.5.
     */
    private void riseUp(ServerLevel level, LivingEntity caster, ParamValues values, Vec3 point) {
        if (!caster.m_6084_()) return;
        float dropHeight = Math.max(0.5f, values.getFloat("fistDropHeight", 14f));
        // Pick gravity so the fist rises to dropHeight in riseTicks and falls back down.
        int riseTicks = Math.min(MAX_DESCENT_TICKS, Math.max(1, values.getInt("fistDescentTicks", 8)));
        float gravity = Math.max(0.01f, 2.0f * dropHeight / (riseTicks * riseTicks));
        float launchSpeed = gravity * riseTicks; // initial upward speed

        // Fist launches upward from the singularity point.
        CraftedBlockBoltProjectile fist = new CraftedBlockBoltProjectile(level, caster);
        fist.configure(values, "mainBlockVisual", "minecraft:sea_lantern");
        fist.setImpactStats(0f, 0f, null);
        fist.setGravity(gravity);
        // The slam always happens at the singularity point, not at the location the callback
        // receives.
        fist.setOnImpact(landingPoint -> fistSlam(level, caster, values, point));
        fist.m_6034_(point.f_82479_, point.f_82480_ + 0.1, point.f_82481_);
        fist.m_20334_(0, launchSpeed, 0);
        level.m_7967_(fist);

        // Telegraph particles follow the fist
        ParticleOptions telegraphParticle = SpellMakerUtil.resolveParticle(
                values.getResourceLocation("telegraphParticle", "minecraft:end_rod"));
        // The telegraph doubles as a timeout of riseTicks·2 + 20. With defaults that is 36 ticks,
        // giving the fist 20 ticks of slack past its expected return.
        fistTelegraphTick(level, caster, values, fist, point, telegraphParticle, 0, riseTicks * 2 + 20);
    }

    private void fistTelegraphTick(ServerLevel level, LivingEntity caster, ParamValues values,
                                    CraftedBlockBoltProjectile fist, Vec3 originalPoint,
                                    ParticleOptions telegraphParticle, int age, int maxAge) {
        // If this guard trips, the telegraph stops with no forced slam; from then on, only the
        // fist's own impact callback can start one.
        if (!caster.m_6084_() || fist.m_213877_()) return;

        Vec3 pos = fist.m_20182_();
        if (telegraphParticle != null) {
            level.m_8767_(telegraphParticle, pos.f_82479_, pos.f_82480_, pos.f_82481_, 4, 0.15, 0.1, 0.15, 0.01);
        }

        // The particle for this tick is spawned first; on timeout the fist is ended and the slam
        // runs at the original point, as if it had landed there.
        if (age >= maxAge) {
            fist.m_146870_();
            fistSlam(level, caster, values, originalPoint);
            return;
        }
        DelayedTaskScheduler.schedule(
                () -> fistTelegraphTick(level, caster, values, fist, originalPoint, telegraphParticle, age + 1, maxAge),
                1);
    }

    private void fistSlam(ServerLevel level, LivingEntity caster, ParamValues values, Vec3 point) {
        // Slam particle burst
        ParticleOptions slamParticle = SpellMakerUtil.resolveParticle(
                values.getResourceLocation("slamParticle", "minecraft:explosion_emitter"));
        if (slamParticle != null) {
            level.m_8767_(slamParticle, point.f_82479_, point.f_82480_, point.f_82481_, 1, 0, 0, 0, 0);
        }
        // This second burst is always spawned, whether or not the configurable slam particle
        // resolved.
        level.m_8767_(ParticleTypes.f_123747_, point.f_82479_, point.f_82480_, point.f_82481_, 1, 0, 0, 0, 0);

        String school = values.getString("school", "irons_spellbooks:lightning");

        // Direct hit zone
        float directRadius = values.getFloat("slamDirectRadius", 2.5f);
        float directDamage = values.getFloat("slamDirectDamage", 22f);
        // Entities already hit by the direct zone are remembered so the shockwave pass does not
        // damage them a second time.
        Set<LivingEntity> directlyHit = new HashSet<>();
        for (LivingEntity target : SpellMakerUtil.gatherInRadius(level, point, directRadius, caster)) {
            SpellMakerUtil.applyDamage(level, caster, caster, target, directDamage, school, values);
            directlyHit.add(target);
        }

        // Shockwave ring + knockback
        float shockwaveRadius = values.getFloat("shockwaveRadius", 7f);
        float shockwaveDamage = values.getFloat("shockwaveDamage", 8f);
        float knockbackStrength = values.getFloat("knockbackStrength", 1.4f);

        for (LivingEntity target : SpellMakerUtil.gatherInRadius(level, point, shockwaveRadius, caster)) {
            // Only the damage is skipped for directly hit targets; every entity in the shockwave
            // radius, direct hits included, still receives knockback.
            if (!directlyHit.contains(target)) {
                SpellMakerUtil.applyDamage(level, caster, caster, target, shockwaveDamage, school, values);
            }
            Vec3 away = target.m_20182_().m_82546_(point);
            if (away.m_82556_() > 0.0001) {
                Vec3 push = away.m_82541_().m_82490_(knockbackStrength);
                // The horizontal push scales with knockbackStrength, while the vertical lift is a
                // fixed 0.3 added to the current velocity regardless of distance.
                target.m_20256_(target.m_20184_().m_82520_(push.f_82479_, 0.3, push.f_82481_));
                target.f_19864_ = true;
            }
        }

        // Lightning chain seeks enemies immediately (from the slam point)
        lightningChain(level, caster, values, point);
    }

    private void lightningChain(ServerLevel level, LivingEntity caster, ParamValues values, Vec3 startPoint) {
        // At least one jump is attempted, but the chain can end sooner when no unvisited entity is
        // within range of the last point.
        int chainCount = Math.min(MAX_CHAIN_COUNT, Math.max(1, values.getInt("lightningChainCount", 4)));
        float chainRange = values.getFloat("lightningChainRange", 10f);
        float falloff = values.getFloat("lightningFalloff", 0.75f);
        String school = values.getString("school", "irons_spellbooks:lightning");
        ParticleOptions lightningParticle = SpellMakerUtil.resolveParticle(
                values.getResourceLocation("lightningParticle", "minecraft:electric_spark"));

        Set<LivingEntity> visited = new HashSet<>();
        Vec3 previousPoint = startPoint;
        LivingEntity current = findNearestExcluding(level, previousPoint, chainRange, caster, visited);
        float currentDamage = values.getFloat("lightningDamage", 9f);

        // Each jump searches from the previous segment's end, so the chain can wander up to
        // chainRange per hop, and the visited set prevents any entity being hit twice. The damage
        // is multiplied by the falloff after each hit: with defaults that gives 9, 6.75, about
        // 5.06 and about 3.80.
        for (int i = 0; i < chainCount && current != null; i++, current = findNearestExcluding(level, previousPoint, chainRange, caster, visited)) {
            visited.add(current);
            // The next search centre is the point taken from the target's m_20191_ box, whereas
            // distances in the search are measured to each candidate's m_20182_ position.
            Vec3 segmentEnd = current.m_20191_().m_82399_();

            SpellMakerUtil.applyDamage(level, caster, caster, current, currentDamage, school, values);

            if (lightningParticle != null) {
                SpellMakerUtil.spawnParticleLine(level, lightningParticle, previousPoint, segmentEnd, 8);
            }

            previousPoint = segmentEnd;
            currentDamage *= falloff;
        }
    }

    /** Finds the nearest LivingEntity within range, skipping already-visited targets. */
    private LivingEntity findNearestExcluding(ServerLevel level, Vec3 point, float radius,
                                               LivingEntity caster, Set<LivingEntity> excluded) {
        // Linear scan; because of the strict less-than, a tie keeps the first candidate returned.
        // The result is null when every candidate is excluded or none is in range.
        LivingEntity nearest = null;
        double nearestDistSq = Double.MAX_VALUE;
        for (LivingEntity candidate : SpellMakerUtil.gatherInRadius(level, point, radius, caster)) {
            if (excluded.contains(candidate)) continue;
            double distSq = candidate.m_20182_().m_82557_(point);
            if (distSq < nearestDistSq) {
                nearestDistSq = distSq;
                nearest = candidate;
            }
        }
        return nearest;
    }
}
