package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.CraftedBlockBoltProjectile;
import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;
import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * A ball launched in an arc that bounces off terrain and then homes in on a target.
 *
 * Phases:
 *  1. LAUNCH - flies in an arc under gravity at the configured launch angle.
 *  2. BOUNCE - bounces off terrain up to maxBounces times.
 *  3. TRIGGER - the flight fuse expiring explodes the ball; a living target
 *     coming within the activation radius switches the ball to homing; the
 *     final terrain impact spawns a separate homing dash if a target is in
 *     search range, otherwise it explodes.
 *  4. HOMING - the projectile is steered straight at its target every tick.
 *  5. EXPIRE - the chase ends in an explosion when it times out, the target
 *     dies, or the projectile hits something.
 */
public class FastballHomerSpellTemplate implements SpellMakerTemplate {
    // Upper bounds for user-supplied bounce count, flight fuse and homing duration.
    private static final int MAX_BOUNCES_CAP = 6;
    private static final int MAX_FLIGHT_TICKS = 200;
    private static final int MAX_HOMING_TICKS = 100;

    @Override public String id() { return "fastball_homer"; }
    @Override public TemplateCategory category() { return TemplateCategory.BORDERLANDS; }
    @Override public String displayName() { return "Fastball Homer"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> p = new ArrayList<>(List.of(
                ParamDef.itemParam("ballBlockVisual", "minecraft:redstone_block", "Ball Block Visual"),
                ParamDef.particleParam("trailParticle", "minecraft:smoke", "Flight Trail Particle"),
                ParamDef.particleParam("homingParticle", "minecraft:end_rod", "Homing Lock Particle"),
                ParamDef.particleParam("explosionParticle", "minecraft:explosion", "Explosion Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:fire", "School"),
                ParamDef.floatParam("launchSpeed", 1.4f, "Launch Speed"),
                ParamDef.floatParam("launchAngleDegrees", 25f, "Launch Arc Angle"),
                ParamDef.floatParam("gravity", 0.05f, "Downward Acceleration Per Tick"),
                ParamDef.intParam("maxBounces", 2, "Max Bounces Before Switching to Homing (capped at " + MAX_BOUNCES_CAP + ")"),
                ParamDef.floatParam("bounceRestitution", 0.65f, "Velocity Retained Per Bounce"),
                ParamDef.floatParam("homingActivateRadius", 6f, "Radius That Triggers an Early Homing Switch"),
                ParamDef.intParam("maxFlightTicks", 120, "Safety Fuse (capped at " + MAX_FLIGHT_TICKS + ")"),
                ParamDef.floatParam("homingSpeed", 1.2f, "Homing Approach Speed"),
                ParamDef.intParam("homingMaxTicks", 50, "Max Ticks to Chase Once Homing (capped at " + MAX_HOMING_TICKS + ")"),
                ParamDef.floatParam("homingSearchRadius", 16f, "Radius to Find a Homing Target"),
                ParamDef.floatParam("explosionRadius", 3.5f, "Explosion Radius"),
                ParamDef.floatParam("explosionDamage", 16f, "Explosion Damage"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")
        ));
        p.addAll(SpellMakerUtil.spellOnlyParams());
        return p;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) return;
        final Vec3 origin = caster.m_146892_();
        final Vec3 look = caster.m_20154_();
        final float launchSpeed = Math.max(0.05f, values.getFloat("launchSpeed", 1.4f));
        final float launchAngleDeg = values.getFloat("launchAngleDegrees", 25f);

        // tilt the horizontal look direction upward by launchAngleDegrees so the
        // ball flies in an arc
        Vec3 flatLook = new Vec3(look.f_82479_, 0.0, look.f_82481_);
        // A caster looking straight up or down has almost no horizontal look component, so it
        // falls back to +Z instead of normalising a near-zero vector.
        flatLook = flatLook.m_82556_() < 0.0001 ? new Vec3(0.0, 0.0, 1.0) : flatLook.m_82541_();
        double pitchRad = Math.toRadians(launchAngleDeg);
        // cos/sin of the pitch blend the flat direction with straight up; at 25 degrees that is
        // about 0.906 forward and 0.423 up, and at 90 it fires straight up.
        Vec3 launchDir = flatLook.m_82490_(Math.cos(pitchRad))
                .m_82549_(new Vec3(0, 1, 0).m_82490_(Math.sin(pitchRad)))
                .m_82541_();

        // Clamped to 1..200 ticks so the fuse always fires and never outlasts the cap; 0 or
        // negative input becomes 1.
        final int maxFlightTicks = Math.min(MAX_FLIGHT_TICKS, Math.max(1, values.getInt("maxFlightTicks", 120)));
        // Clamped to 0..6; 0 means the first terrain contact is the final impact.
        final int maxBounces = Math.min(MAX_BOUNCES_CAP, Math.max(0, values.getInt("maxBounces", 2)));
        final float restitution = values.getFloat("bounceRestitution", 0.65f);

        // `resolved` keeps a direct hit and a terrain impact from both resolving
        // the same flight.
        final boolean[] resolved = {false};
        // Set once the ball itself switches to homing, which stops the proximity and fuse watcher.
        final boolean[] homingStarted = {false};

        CraftedBlockBoltProjectile ball = new CraftedBlockBoltProjectile(level, caster);
        ball.configure(values, "ballBlockVisual", "minecraft:redstone_block");
        // Zero damage and radius with no particle keep the projectile's own impact handling from
        // adding a second blast on top of explode().
        ball.setImpactStats(0f, 0f, null); // explosion is handled by this template's own explode(), not the projectile's impact-stats path
        // Negative gravity is floored to 0, so the ball can fall or fly straight but never
        // accelerate upward.
        ball.setGravity(Math.max(0f, values.getFloat("gravity", 0.05f)));
        ball.setTrailParticle(SpellMakerUtil.resolveParticle(values.getResourceLocation("trailParticle", "minecraft:smoke")));
        ball.setBounce(maxBounces, restitution);
        ball.setOnDirectHit((lvl, hit) -> {
            resolved[0] = true;
            // Explodes at the ball's own position, not at the hit entity.
            explode(lvl, caster, values, ball.m_20182_());
        });
        ball.setOnImpact(point -> {
            // Guards against a direct hit and a terrain impact both firing for the same flight,
            // which would give two explosions or an explosion plus a dash.
            if (resolved[0]) return; // a direct hit already resolved this flight
            resolved[0] = true;
            // home in on the nearest target if there is one; otherwise
            // detonate at the impact point.
            float searchRadius = values.getFloat("homingSearchRadius", 16f);
            // The search starts from the impact point and leaves out the caster.
            LivingEntity near = SpellMakerUtil.findNearestLiving(level, point, searchRadius, caster);
            if (near != null) {
                // Same 1..100 clamp as the in-flight homing switch, so both homing paths share one
                // cap.
                int homingMaxTicks = Math.min(MAX_HOMING_TICKS, Math.max(1, values.getInt("homingMaxTicks", 50)));
                spawnHomingDash(level, caster, values, point, near, homingMaxTicks);
            } else {
                explode(level, caster, values, point);
            }
        });

        ball.m_6034_(origin.f_82479_, origin.f_82480_, origin.f_82481_);
        ball.m_6686_(launchDir.f_82479_, launchDir.f_82480_, launchDir.f_82481_, launchSpeed, 0f);
        level.m_7967_(ball);
        // The watcher starts at age 0 in the same tick as the spawn, so the fuse counts ticks from
        // launch.
        watchProximityAndFuse(level, caster, values, ball, homingStarted, resolved, maxFlightTicks, 0);
    }

    /** Runs every tick during the arc flight: explodes the ball once the flight
     * fuse runs out, and switches the ball to homing when a living target comes
     * within the activation radius. */
    private void watchProximityAndFuse(ServerLevel level, LivingEntity caster, ParamValues values,
                                       CraftedBlockBoltProjectile ball, boolean[] homingStarted, boolean[] resolved,
                                       int maxFlightTicks, int age) {
        // Stops once anything else has taken over the flight: caster dead, ball gone, homing
        // begun, or a hit or impact already resolved.
        if (!caster.m_6084_() || ball.m_213877_() || homingStarted[0] || resolved[0]) return;
        if (age >= maxFlightTicks) {
            // Marked resolved before removal so a late impact callback on this ball cannot trigger
            // a second result.
            resolved[0] = true;
            Vec3 point = ball.m_20182_();
            ball.m_146870_();
            explode(level, caster, values, point);
            return;
        }
        float activateRadius = values.getFloat("homingActivateRadius", 6f);
        LivingEntity near = SpellMakerUtil.findNearestLiving(level, ball.m_20182_(), activateRadius, caster);
        if (near != null) {
            // switch this same ball over to homing
            homingStarted[0] = true;
            // With no bounces left the next terrain contact is final, and the replaced impact
            // handler turns it into an explosion.
            ball.setBounce(0, 0f); // no more bounces
            // from now on any hit or impact simply detonates
            ball.setOnDirectHit((lvl, hit) -> explode(lvl, caster, values, ball.m_20182_()));
            ball.setOnImpact(point -> explode(level, caster, values, point));
            int homingMaxTicks = Math.min(MAX_HOMING_TICKS, Math.max(1, values.getInt("homingMaxTicks", 50)));
            homingFlight(level, caster, values, ball, near, 0, homingMaxTicks);
            return;
        }
        DelayedTaskScheduler.schedule(() -> watchProximityAndFuse(level, caster, values, ball, homingStarted, resolved, maxFlightTicks, age + 1), 1);
    }

    /** Spawns a fresh gravity-free homing projectile at `point`, already locked
     * onto `target`. */
    private void spawnHomingDash(ServerLevel level, LivingEntity caster, ParamValues values,
                                 Vec3 point, LivingEntity target, int maxTicks) {
        CraftedBlockBoltProjectile dash = new CraftedBlockBoltProjectile(level, caster);
        dash.configure(values, "ballBlockVisual", "minecraft:redstone_block");
        dash.setImpactStats(0f, 0f, null);
        // The dash has gravity turned off so the per-tick steering alone sets its path.
        dash.m_20242_(true);
        dash.setTrailParticle(SpellMakerUtil.resolveParticle(values.getResourceLocation("homingParticle", "minecraft:end_rod")));
        dash.setOnDirectHit((lvl, hit) -> explode(lvl, caster, values, dash.m_20182_()));
        dash.setOnImpact(pt -> explode(level, caster, values, pt));
        dash.m_6034_(point.f_82479_, point.f_82480_, point.f_82481_);
        level.m_7967_(dash);
        // Steering starts at once, so the dash begins moving toward the target in the spawn tick.
        homingFlight(level, caster, values, dash, target, 0, maxTicks);
    }

    /** Per-tick straight-line steering toward the target's center. When the
     * target dies or maxTicks runs out, the projectile is removed and explodes
     * at its current position. */
    private void homingFlight(ServerLevel level, LivingEntity caster, ParamValues values,
                              CraftedBlockBoltProjectile ball, LivingEntity target, int age, int maxTicks) {
        if (!caster.m_6084_() || ball.m_213877_()) return;
        // A dead target or an expired chase both end in a removal plus an explosion at the current
        // position, not in a silent removal.
        if (!target.m_6084_() || age >= maxTicks) {
            Vec3 point = ball.m_20182_();
            ball.m_146870_();
            explode(level, caster, values, point);
            return;
        }
        float speed = Math.max(0.05f, values.getFloat("homingSpeed", 1.2f));
        ParticleOptions homingParticle = SpellMakerUtil.resolveParticle(values.getResourceLocation("homingParticle", "minecraft:end_rod"));
        Vec3 pos = ball.m_20182_();
        // Aims at half the target's height so the projectile heads for the body centre rather than
        // the feet.
        Vec3 targetPos = target.m_20182_().m_82520_(0, target.m_20206_() * 0.5, 0);
        Vec3 toTarget = targetPos.m_82546_(pos);
        // Skips re-aiming when already on top of the target, so a near-zero vector is never
        // normalised; the last velocity is kept.
        if (toTarget.m_82556_() > 0.0001) {
            // Velocity is replaced outright each tick, so homing turns instantly with no turn
            // rate.
            ball.m_20256_(toTarget.m_82541_().m_82490_(speed));
        }
        if (homingParticle != null) {
            level.m_8767_(homingParticle, pos.f_82479_, pos.f_82480_, pos.f_82481_, 3, 0.05, 0.05, 0.05, 0.01);
        }
        DelayedTaskScheduler.schedule(() -> homingFlight(level, caster, values, ball, target, age + 1, maxTicks), 1);
    }

    private void explode(ServerLevel level, LivingEntity caster, ParamValues values, Vec3 point) {
        ParticleOptions explosionParticle = SpellMakerUtil.resolveParticle(
                values.getResourceLocation("explosionParticle", "minecraft:explosion"));
        if (explosionParticle != null) {
            level.m_8767_(explosionParticle, point.f_82479_, point.f_82480_, point.f_82481_, 1, 0, 0, 0, 0);
        }
        // This second particle is always spawned, even when the configured explosion particle is
        // missing.
        level.m_8767_(ParticleTypes.f_123747_, point.f_82479_, point.f_82480_, point.f_82481_, 1, 0, 0, 0, 0);
        float radius = values.getFloat("explosionRadius", 3.5f);
        float damage = values.getFloat("explosionDamage", 16f);
        String school = values.getString("school", "irons_spellbooks:fire");
        for (LivingEntity e : SpellMakerUtil.gatherInRadius(level, point, radius, caster)) {
            SpellMakerUtil.applyDamage(level, caster, caster, e, damage, school, values);
        }
    }
}
