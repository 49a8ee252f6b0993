/*
 * Throws a visual projectile on an arc tuned to reach the targeted point after a chosen number of
 * ticks, then runs a two-phase pull-and-explode sequence from where it stops. launchGrenade works
 * out gravity and launch velocity and registers an impact callback. watchGrenadeFuse polls each
 * tick and starts the same first phase if the projectile outlives its fuse. pullThenExplode
 * reschedules itself once per tick to tug entities toward the point, then calls explode, and the
 * first phase schedules the second. Parameter keys are passed in as strings so one method serves
 * both phases, and every stage stops if the caster dies.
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
import java.util.List;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Contained Blast: throws a grenade, visually a block carried by a
 * {@link CraftedBlockBoltProjectile} that deals no damage itself, on an arc
 * toward the targeted point. Where it lands, it first PULLS everyone in a
 * radius toward the landing point, then detonates, damaging everyone in the
 * explosion radius. A second, separately configured pull + detonation fires
 * a few ticks later at the exact same spot.
 */
public class ContainedBlastSpellTemplate implements SpellMakerTemplate {

    @Override public String id() { return "contained_blast"; }
    @Override public TemplateCategory category() { return TemplateCategory.BORDERLANDS; }
    @Override public String displayName() { return "Contained Blast"; }

    @Override
    public List<ParamDef> params() {
        // The keys here are the ones read back below. The pull and explosion keys reach
        // pullThenExplode as string arguments, not as literals.
        List<ParamDef> params = new ArrayList<>(List.of(
            ParamDef.itemParam("grenadeBlockVisual", "minecraft:tnt", "Grenade Block Visual"),
            ParamDef.particleParam("throwParticle", "minecraft:smoke", "Grenade Flight Particle"),
            ParamDef.particleParam("pullParticle", "minecraft:portal", "Pull Particle"),
            ParamDef.particleParam("explosionParticle", "minecraft:explosion", "Explosion Particle"),
            ParamDef.schoolParam("school", "irons_spellbooks:evocation", "School"),

            ParamDef.floatParam("throwRange", 18f, "Grenade Throw Range"),
            ParamDef.intParam("throwFlightTicks", 12, "Grenade Flight Duration"),
            ParamDef.floatParam("throwArcHeight", 2f, "Grenade Throw Arc Height"),

            ParamDef.intParam("firstPullTicks", 16, "First Pull Duration"),
            ParamDef.floatParam("firstPullRadius", 6f, "First Pull Radius"),
            ParamDef.floatParam("firstPullStrength", 0.18f, "First Pull Strength Per Tick"),
            ParamDef.floatParam("firstExplosionRadius", 4f, "First Explosion Radius"),
            ParamDef.floatParam("firstExplosionDamage", 12f, "First Explosion Damage"),

            ParamDef.intParam("secondPullTicks", 10, "Second Pull Duration"),
            ParamDef.floatParam("secondPullRadius", 4f, "Second Pull Radius (usually tighter than the first)"),
            ParamDef.floatParam("secondPullStrength", 0.25f, "Second Pull Strength Per Tick"),
            ParamDef.floatParam("secondExplosionRadius", 2.5f, "Second Explosion Radius"),
            ParamDef.floatParam("secondExplosionDamage", 10f, "Second Explosion Damage"),

            ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
            ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
            ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")
        ));
        params.addAll(SpellMakerUtil.spellOnlyParams());
        return params;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        // When the bound-spell override handles the cast, no grenade is thrown.
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) return;

        // The throw starts at the caster's eye position. The landing point comes from
        // getTargetedPoint, limited by throwRange.
        Vec3 origin = caster.m_146892_();
        Vec3 look = caster.m_20154_();
        float throwRange = values.getFloat("throwRange", 18f);
        Vec3 landing = SpellMakerUtil.getTargetedPoint(level, caster, throwRange);

        // At least one tick of flight, so the divisions by t in launchGrenade never divide by
        // zero.
        int flightTicks = Math.max(1, values.getInt("throwFlightTicks", 12));
        launchGrenade(level, caster, values, origin, landing, flightTicks);
    }

    /**
     * Solves the launch velocity so the arc ends at landing after flightTicks ticks. Horizontal
     * speed is the distance divided by t. With gravity g = 8h/t² and vy = g*t/2 + dy/t, the
     * continuous height after t ticks equals dy, and the arc peaks h above the straight line at
     * t/2. For example, h = 2 and t = 12 give g of about 0.111 and vy of about 0.667 + dy/12.
     */
    private void launchGrenade(ServerLevel level, LivingEntity caster, ParamValues values,
                               Vec3 start, Vec3 landing, int flightTicks) {
        // The arc height is kept at 0.1 or more.
        float arcHeight = Math.max(0.1f, values.getFloat("throwArcHeight", 2f));
        float t = flightTicks;
        // The 0.005 floor wins once 8h/t² drops below it. That happens, for example, when h = 0.1
        // and t is 13 or more, and the real arc then rises higher than requested.
        float gravity = Math.max(0.005f, 8f * arcHeight / (t * t));
        Vec3 delta = landing.m_82546_(start);
        float vx = (float) (delta.f_82479_ / t);
        float vz = (float) (delta.f_82481_ / t);
        float vy = gravity * (t / 2f) + (float) (delta.f_82480_ / t);

        CraftedBlockBoltProjectile grenade = new CraftedBlockBoltProjectile(level, caster);
        grenade.configure(values, "grenadeBlockVisual", "minecraft:tnt");
        grenade.setImpactStats(0, 0, null);
        grenade.setGravity(gravity);
        grenade.setTrailParticle(SpellMakerUtil.resolveParticle(
            values.getResourceLocation("throwParticle", "minecraft:smoke")));
        // On impact, the first phase starts at the impact point with its age at 0.
        grenade.setOnImpact(point -> {
            int pullTicks = Math.max(1, values.getInt("firstPullTicks", 16));
            pullThenExplode(level, caster, values, point, pullTicks, 0,
                "firstPullRadius", "firstPullStrength",
                "firstExplosionRadius", "firstExplosionDamage", true);
        });
        grenade.m_6034_(start.f_82479_, start.f_82480_, start.f_82481_);
        // The velocity is set once at spawn. After that, the gravity set above shapes the flight.
        grenade.m_20334_(vx, vy, vz);
        level.m_7967_(grenade);

        /* Fallback: detonate in place if the grenade is still around
           flightTicks + 40 ticks after launch. */
        watchGrenadeFuse(level, caster, values, grenade, flightTicks + 40);
    }

    /**
     * Checks the grenade once per tick. It returns silently, without rescheduling, if the caster
     * is dead or the grenade has already been removed.
     */
    private void watchGrenadeFuse(ServerLevel level, LivingEntity caster, ParamValues values,
                                  CraftedBlockBoltProjectile grenade, int maxAge) {
        if (!caster.m_6084_() || grenade.m_213877_()) return;
        // Once the grenade's age reaches maxAge, by default flightTicks + 40, it detonates where
        // it is.
        if (grenade.f_19797_ >= maxAge) {
            /* Remove the grenade and start the first-phase pull at its position by hand. */
            Vec3 point = grenade.m_20182_();
            grenade.m_146870_();
            int pullTicks = Math.max(1, values.getInt("firstPullTicks", 16));
            pullThenExplode(level, caster, values, point, pullTicks, 0,
                "firstPullRadius", "firstPullStrength",
                "firstExplosionRadius", "firstExplosionDamage", true);
            return;
        }
        DelayedTaskScheduler.schedule(
            () -> watchGrenadeFuse(level, caster, values, grenade, maxAge), 1);
    }

    /** Pulls nearby entities toward `point`, then detonates. On the first phase,
        this afterwards schedules a second-phase pull+explode, using the second-phase
        parameters, five ticks later. */
    private void pullThenExplode(ServerLevel level, LivingEntity caster, ParamValues values,
                                 Vec3 point, int pullTicks, int age,
                                 String radiusKey, String strengthKey,
                                 String explosionRadiusKey, String explosionDamageKey,
                                 boolean isFirstPhase) {
        // A dead caster ends the sequence at any point, including before the scheduled second
        // phase runs.
        if (!caster.m_6084_()) return;

        // Pulls happen on ages 0 to pullTicks minus 1, and the explosion comes on the next call.
        // With the default 16, that is 16 pull ticks, then the blast. The explosion fallbacks
        // match each phase's declared defaults.
        if (age >= pullTicks) {
            explode(level, caster, values, point,
                values.getFloat(explosionRadiusKey, isFirstPhase ? 4f : 2.5f),
                values.getFloat(explosionDamageKey, isFirstPhase ? 12f : 10f));

            if (isFirstPhase) {
                // The second phase runs at the same point 5 ticks after the first blast. It passes
                // false, so it never schedules a third.
                int secondPullTicks = Math.max(1, values.getInt("secondPullTicks", 10));
                DelayedTaskScheduler.schedule(
                    () -> pullThenExplode(level, caster, values, point, secondPullTicks, 0,
                        "secondPullRadius", "secondPullStrength",
                        "secondExplosionRadius", "secondExplosionDamage", false),
                    5);
            }
            return;
        }

        ParticleOptions pullParticle = SpellMakerUtil.resolveParticle(
            values.getResourceLocation("pullParticle", "minecraft:portal"));
        if (pullParticle != null) {
            level.m_8767_(pullParticle, point.f_82479_, point.f_82480_ + 0.3, point.f_82481_,
                5, 0.3, 0.3, 0.3, 0.02);
        }

        float radius = values.getFloat(radiusKey, 6f);
        float strength = values.getFloat(strengthKey, 0.18f);
        // The pull is added to each entity's current motion instead of replacing it. The direction
        // runs from the entity's feet to the point.
        for (LivingEntity target : SpellMakerUtil.gatherInRadius(level, point, radius, caster)) {
            Vec3 toward = point.m_82546_(target.m_20182_());
            // Entities closer than 0.01 to the point (squared length at most 1e-4) are skipped, so
            // a near-zero vector is never normalised.
            if (toward.m_82556_() > 1.0E-4) {
                Vec3 pull = toward.m_82541_().m_82490_(strength);
                /* Marking the entity makes the server send the changed motion to clients. */
                target.m_20256_(target.m_20184_().m_82520_(pull.f_82479_, pull.f_82480_, pull.f_82481_));
                target.f_19864_ = true;
            }
        }
        // Continues the pull on the next tick with the same keys and phase.
        DelayedTaskScheduler.schedule(
            () -> pullThenExplode(level, caster, values, point, pullTicks, age + 1,
                radiusKey, strengthKey, explosionRadiusKey, explosionDamageKey, isFirstPhase),
            1);
    }

    /**
     * The configured particle is spawned only if it resolves. The fixed particle type on the next
     * step is always spawned.
     */
    private void explode(ServerLevel level, LivingEntity caster, ParamValues values,
                         Vec3 point, float radius, float damage) {
        ParticleOptions explosionParticle = SpellMakerUtil.resolveParticle(
            values.getResourceLocation("explosionParticle", "minecraft:explosion"));

        if (explosionParticle != null) {
            level.m_8767_(explosionParticle, point.f_82479_, point.f_82480_, point.f_82481_, 1, 0, 0, 0, 0);
        }
        level.m_8767_(ParticleTypes.f_123747_, point.f_82479_, point.f_82480_, point.f_82481_, 1, 0, 0, 0, 0);

        String school = values.getString("school", "irons_spellbooks:evocation");
        // Every entity gathered takes the same full damage, with no falloff by distance from the
        // point.
        for (LivingEntity target : SpellMakerUtil.gatherInRadius(level, point, radius, caster)) {
            SpellMakerUtil.applyDamage(level, caster, caster, target, damage, school, values);
        }
    }
}
