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
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Template {@code bunny_hop}. Lobs a <b>main blast body</b> (a {@link CraftedBlockBoltProjectile}
 * configured via {@code configure}/{@code setImpactStats}/{@code setGravity}/{@code setTrailParticle})
 * along the caster's flat facing, tilted up by a configurable launch angle. On every landing it
 * <b>hops on in a randomly turned direction</b> (up to {@code hopTurnDegrees} each way), losing some
 * speed per hop, and drops a short-fused <b>Child Grenade</b> at the landing point.
 *
 * <p>When the body finally goes off, it rolls a chance for one bonus grenade and a chance for a
 * swarm of bouncing "bunny" bomblets scattered in random directions, each of which may add a small
 * secondary burst of its own. Sizes, damage and chances of every blast are tunable.
 */
public class BunnyHopSpellTemplate implements SpellMakerTemplate {

    /** Hard cap on how many hops a single bomb is allowed. */
    private static final int MAX_HOPS = 10;
    /** Hard cap on the forced "if it never stops hopping, detonate anyway" fuse. */
    private static final int MAX_FLIGHT_TICKS = 300;
    /** Hard cap on per-bunny bounces before forced detonation. */
    private static final int MAX_BUNNY_BOUNCES = 8;

    @Override public String id() {
        return "bunny_hop";
    }

    @Override public TemplateCategory category() {
        return TemplateCategory.BORDERLANDS;
    }

    @Override public String displayName() {
        return "Bunny Hop";
    }

    @Override public List<ParamDef> params() {
        List<ParamDef> params = new ArrayList<>(List.of(
                ParamDef.itemParam("mainBlockVisual", "minecraft:tnt", "Main Body Block Visual"),
                ParamDef.itemParam("bunnyBlockVisual", "minecraft:slime_block", "Bunny Bomblet Block Visual"),
                ParamDef.particleParam("rocketParticle", "minecraft:smoke", "Main Body Trail Particle"),
                ParamDef.particleParam("explosionParticle", "minecraft:explosion", "Main Explosion Particle"),
                ParamDef.particleParam("bunnyParticle", "minecraft:happy_villager", "Bunny Bomblet Particle"),
                ParamDef.particleParam("hopLandParticle", "minecraft:poof", "Hop-Landing Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:fire", "School"),

                ParamDef.floatParam("hopLaunchSpeed", 1.3f, "Initial Launch Speed"),
                ParamDef.floatParam("hopLaunchAngleDegrees", 30f, "Initial Launch Arc Angle"),
                ParamDef.floatParam("hopGravity", 0.06f, "Downward Acceleration Per Tick"),
                ParamDef.intParam("totalHops", 5, "Number of Hops Before the Main Explosion (capped at 10)"),
                ParamDef.floatParam("hopTurnDegrees", 40f, "Max Random Left/Right Turn Applied on Each Landing"),
                ParamDef.floatParam("hopBounceRestitution", 0.7f, "Velocity Retained Per Hop (energy loss)"),
                ParamDef.intParam("maxFlightTicks", 200, "Safety Fuse if It Never Finishes All Hops (capped at 300)"),

                ParamDef.floatParam("mainExplosionRadius", 3.5f, "Main Explosion Radius"),
                ParamDef.floatParam("mainExplosionDamage", 16f, "Main Explosion Damage"),

                ParamDef.intParam("childGrenadeFuseTicks", 15, "Child Grenade Fuse (dropped at every landing)"),
                ParamDef.floatParam("childGrenadeExplosionRadius", 1.8f, "Child Grenade Explosion Radius"),
                ParamDef.floatParam("childGrenadeExplosionDamage", 5f, "Child Grenade Explosion Damage"),

                ParamDef.floatParam("grenadeDropChance", 0.44f, "Chance of One More Bonus Grenade on the Final Blast (0.0-1.0)"),
                ParamDef.intParam("grenadeFuseTicks", 25, "Bonus Grenade Fuse Before It Detonates"),
                ParamDef.floatParam("grenadeExplosionRadius", 2.5f, "Bonus Grenade Explosion Radius"),
                ParamDef.floatParam("grenadeExplosionDamage", 10f, "Bonus Grenade Explosion Damage"),

                ParamDef.floatParam("bunnySwarmChance", 0.66f, "Chance to Spew a Bunny Swarm on the Final Blast (0.0-1.0)"),
                ParamDef.intParam("minBunnyCount", 3, "Min Bunnies If the Swarm Roll Succeeds"),
                ParamDef.intParam("maxBunnyCount", 5, "Max Bunnies If the Swarm Roll Succeeds"),
                ParamDef.floatParam("bunnyHopSpeed", 0.5f, "Bunny Initial Hop Speed"),
                ParamDef.floatParam("bunnyGravity", 0.06f, "Bunny Downward Acceleration Per Tick"),
                ParamDef.intParam("bunnyMaxBounces", 2, "Max Bounces Per Bunny Before Forced Detonation (capped at 8)"),
                ParamDef.floatParam("bunnyBounceRestitution", 0.55f, "Velocity Retained Per Bunny Bounce"),
                ParamDef.intParam("bunnyFuseTicks", 35, "Bunny Fuse Before Forced Detonation Mid-Hop"),
                ParamDef.floatParam("bunnyExplosionRadius", 1.8f, "Per-Bunny Explosion Radius"),
                ParamDef.floatParam("bunnyExplosionDamage", 6f, "Per-Bunny Explosion Damage"),
                ParamDef.floatParam("secondaryExplosionChance", 0.55f, "Per-Bunny Chance of a Bonus Secondary Burst (0.0-1.0)"),
                ParamDef.floatParam("secondaryExplosionRadius", 1.2f, "Bonus Secondary Burst Radius"),
                ParamDef.floatParam("secondaryExplosionDamage", 5f, "Bonus Secondary Burst Damage"),

                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")));
        params.addAll(SpellMakerUtil.spellOnlyParams());
        return params;
    }

    @Override public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) return;

        Vec3 origin = caster.m_146892_();
        Vec3 look = caster.m_20154_();
        // Launch speed is floored at 0.05 so a zero or negative setting still throws the body. The
        // angle is not clamped, so negative values tilt the throw downward.
        float launchSpeed = Math.max(0.05f, values.getFloat("hopLaunchSpeed", 1.3f));
        float launchAngleDeg = values.getFloat("hopLaunchAngleDegrees", 30f);
        // Launch direction: the caster's flat facing, tilted upward by launchAngleDeg, so the body
        // starts out as a low hop instead of shooting straight down-range.
        Vec3 flatLook = new Vec3(look.f_82479_, 0.0, look.f_82481_);
        // When the flattened look vector is nearly zero (caster looking straight up or down), this
        // falls back to a fixed +Z heading instead of normalising a near-zero vector.
        flatLook = flatLook.m_82556_() < 1.0E-4 ? new Vec3(0.0, 0.0, 1.0) : flatLook.m_82541_();
        double pitchRad = Math.toRadians(launchAngleDeg);
        // Blends the flat heading and straight up by cos/sin of the angle. For example, 30° gives
        // 0.866 horizontal and 0.5 vertical, and 90° gives straight up.
        Vec3 launchDir = flatLook.m_82490_(Math.cos(pitchRad)).m_82549_(new Vec3(0.0, 1.0, 0.0).m_82490_(Math.sin(pitchRad))).m_82541_();

        // Clamped to 1..10. A setting of 0 still gives one hop, which means zero bounces below.
        int totalHops = Math.min(MAX_HOPS, Math.max(1, values.getInt("totalHops", 5)));
        // This one RandomSource feeds every turn, bonus roll and scatter angle of this cast.
        RandomSource random = level.f_46441_;

        // -- Main body: a CraftedBlockBoltProjectile for the block visual/explosion/gravity/trail,
        // plus an onBounce hook for hop behavior. --
        CraftedBlockBoltProjectile body = new CraftedBlockBoltProjectile(level, caster);
        body.configure(values, "mainBlockVisual", "minecraft:tnt");
        body.setImpactStats(
                values.getFloat("mainExplosionDamage", 16f),
                values.getFloat("mainExplosionRadius", 3.5f),
                SpellMakerUtil.resolveParticle(values.getResourceLocation("explosionParticle", "minecraft:explosion")));
        body.setGravity(Math.max(0f, values.getFloat("hopGravity", 0.06f)));
        body.setTrailParticle(SpellMakerUtil.resolveParticle(values.getResourceLocation("rocketParticle", "minecraft:smoke")));
        // The initial launch counts as a hop, so (totalHops - 1) bounces give totalHops hops in all.
        body.setBounce(Math.max(0, totalHops - 1), values.getFloat("hopBounceRestitution", 0.7f));

        // When the caster check fails, the landing drops no grenade and leaves the velocity
        // unturned.
        body.setOnBounce(point -> {
            if (!caster.m_6084_()) return;
            spawnChildGrenade(level, caster, values, point);
            net.minecraft.core.particles.ParticleOptions landParticle = SpellMakerUtil.resolveParticle(
                    values.getResourceLocation("hopLandParticle", "minecraft:poof"));
            if (landParticle != null) {
                level.m_8767_(landParticle, point.f_82479_, point.f_82480_, point.f_82481_, 10, 0.3, 0.1, 0.3, 0.02);
            }
            // Turn a random amount (up to hopTurnDegrees) left/right for the next hop, keeping the
            // current vertical component and speed.
            float turnDeg = values.getFloat("hopTurnDegrees", 40f);
            // The turn rotates the body's current velocity in the horizontal plane. It keeps the
            // vertical part and the horizontal length, so it changes heading only.
            body.m_20256_(randomYawTurn(body.m_20184_(), turnDeg, random));
        });

        // Both this hook and the safety fuse end in rollFinalBonuses. The fuse's removal check is
        // what keeps one body from rolling twice.
        body.setOnImpact(point -> rollFinalBonuses(level, caster, values, point, random));

        // Stats, bounce and hooks are all set before the entity is added to the level.
        body.m_6034_(origin.f_82479_, origin.f_82480_, origin.f_82481_);
        body.m_6686_(launchDir.f_82479_, launchDir.f_82480_, launchDir.f_82481_, launchSpeed, 0f);
        level.m_7967_(body);

        // Safety fuse: if the body is still in flight this many ticks later, force the main
        // detonation anyway.
        int maxFlightTicks = Math.min(MAX_FLIGHT_TICKS, Math.max(1, values.getInt("maxFlightTicks", 200)));
        DelayedTaskScheduler.schedule(() -> {
            if (body.m_213877_()) return; // already resolved through the normal impact path
            Vec3 point = body.m_20182_();
            // The position is read before removal because it becomes the blast point. The forced
            // blast passes the main radius and damage explicitly rather than relying on the body's
            // own impact.
            body.m_146870_();
            detonate(level, caster, values, point,
                    values.getFloat("mainExplosionRadius", 3.5f), values.getFloat("mainExplosionDamage", 16f),
                    "explosionParticle", "minecraft:explosion");
            rollFinalBonuses(level, caster, values, point, random);
        }, maxFlightTicks);
    }

    /**
     * Rotates {@code v} about the Y (up) axis by a random angle in {@code [-maxDeg, +maxDeg)},
     * preserving its Y component.
     */
    private Vec3 randomYawTurn(Vec3 v, float maxDeg, RandomSource random) {
        // Maps the random draw onto [-maxDeg, +maxDeg). For example, a draw of 0.75 with maxDeg 40
        // gives +20°. A maxDeg of 0 never turns, and a negative maxDeg only mirrors the range.
        double angleRad = Math.toRadians((random.m_188500_() * 2.0 - 1.0) * maxDeg);
        double cos = Math.cos(angleRad);
        double sin = Math.sin(angleRad);
        // Standard rotation in the X/Z plane. For example, (1, y, 0) turned 90° becomes (0, y, 1).
        return new Vec3(v.f_82479_ * cos - v.f_82481_ * sin, v.f_82480_, v.f_82479_ * sin + v.f_82481_ * cos);
    }

    /** A tiny, low-damage grenade that drops at a hop-landing point and goes off after its fuse. */
    private void spawnChildGrenade(ServerLevel level, LivingEntity caster, ParamValues values, Vec3 point) {
        // The fuse is floored at 1 tick. The grenade is only a scheduled blast at the fixed
        // landing point, with no entity, so it does not move with the body.
        int fuseTicks = Math.max(1, values.getInt("childGrenadeFuseTicks", 15));
        DelayedTaskScheduler.schedule(() -> {
            // The caster is checked again at blast time, not only at landing.
            if (!caster.m_6084_()) return;
            detonate(level, caster, values, point,
                    values.getFloat("childGrenadeExplosionRadius", 1.8f), values.getFloat("childGrenadeExplosionDamage", 5f),
                    "explosionParticle", "minecraft:explosion");
        }, fuseTicks);
    }

    /** The bonus rolls made when the main body goes off. */
    private void rollFinalBonuses(ServerLevel level, LivingEntity caster, ParamValues values, Vec3 point, RandomSource random) {
        // The two rolls are independent draws, so a blast can give both, either or neither. The
        // chances are not clamped: 0 or less never fires, and 1 or more always does.
        float grenadeChance = values.getFloat("grenadeDropChance", 0.44f);
        if (random.m_188501_() < grenadeChance) {
            dropBonusGrenade(level, caster, values, point);
        }
        float swarmChance = values.getFloat("bunnySwarmChance", 0.66f);
        if (random.m_188501_() < swarmChance) {
            spawnBunnySwarm(level, caster, values, point, random);
        }
    }

    private void dropBonusGrenade(ServerLevel level, LivingEntity caster, ParamValues values, Vec3 point) {
        int fuseTicks = Math.max(1, values.getInt("grenadeFuseTicks", 25));
        DelayedTaskScheduler.schedule(() -> {
            if (!caster.m_6084_()) return;
            detonate(level, caster, values, point,
                    values.getFloat("grenadeExplosionRadius", 2.5f), values.getFloat("grenadeExplosionDamage", 10f),
                    "explosionParticle", "minecraft:explosion");
        }, fuseTicks);
    }

    private void spawnBunnySwarm(ServerLevel level, LivingEntity caster, ParamValues values, Vec3 point, RandomSource random) {
        // Min is floored at 0 and max is raised to at least min. Min 3 and max 5 give 3, 4 or 5.
        // Min 0 and max 0 give no bunnies.
        int minCount = Math.max(0, values.getInt("minBunnyCount", 3));
        int maxCount = Math.max(minCount, values.getInt("maxBunnyCount", 5));
        // Inclusive random count.
        int bunnyCount = minCount + random.m_188503_(maxCount - minCount + 1);
        float hopSpeed = values.getFloat("bunnyHopSpeed", 0.5f);
        net.minecraft.core.particles.ParticleOptions bunnyParticle = SpellMakerUtil.resolveParticle(
                values.getResourceLocation("bunnyParticle", "minecraft:happy_villager"));
        // Clamped to 0..8. The speed, gravity floor aside, and restitution are used as given.
        int maxBounces = Math.min(MAX_BUNNY_BOUNCES, Math.max(0, values.getInt("bunnyMaxBounces", 2)));
        int fuseTicks = Math.max(1, values.getInt("bunnyFuseTicks", 35));

        for (int i = 0; i < bunnyCount; i++) {
            // A random horizontal scatter direction, plus a consistent upward kick.
            double angle = random.m_188500_() * Math.PI * 2.0;
            // Horizontal speed lands between 60% and 120% of hopSpeed, while the vertical speed is
            // fixed at 70%. With 0.5 that means 0.3–0.6 horizontal and 0.35 vertical.
            double horizontalSpeed = hopSpeed * (0.6 + random.m_188500_() * 0.6);
            // The launch direction always uses the fixed 0.7 rise, so every bunny leaves at about
            // 35° whatever its random horizontal speed. The random part only changes the speed.
            Vec3 dir = new Vec3(Math.cos(angle), 0.7, Math.sin(angle)).m_82541_();
            Vec3 velocity = new Vec3(Math.cos(angle) * horizontalSpeed, hopSpeed * 0.7, Math.sin(angle) * horizontalSpeed);
            // Only the magnitude of the velocity is used. For example, 0.3 horizontal with 0.35
            // vertical gives about 0.461, and 0.6 with 0.35 gives about 0.695.
            float speed = (float) velocity.m_82553_();
            // Small particle pop at the spawn point for each thrown bunny.
            if (bunnyParticle != null) {
                level.m_8767_(bunnyParticle, point.f_82479_, point.f_82480_ + 0.3, point.f_82481_, 4, 0.1, 0.1, 0.1, 0.01);
            }

            // Each bunny is its own CraftedBlockBoltProjectile instance.
            CraftedBlockBoltProjectile bunny = new CraftedBlockBoltProjectile(level, caster);
            bunny.configure(values, "bunnyBlockVisual", "minecraft:slime_block");
            bunny.setImpactStats(
                    values.getFloat("bunnyExplosionDamage", 6f),
                    values.getFloat("bunnyExplosionRadius", 1.8f),
                    bunnyParticle);
            bunny.setGravity(Math.max(0f, values.getFloat("bunnyGravity", 0.06f)));
            // Bunnies trail their own small particle rather than the main body's trail.
            bunny.setTrailParticle(bunnyParticle);
            bunny.setBounce(maxBounces, values.getFloat("bunnyBounceRestitution", 0.55f));

            // Each bunny that reaches its real landing gets its own independent chance to pop
            // a little secondary charge on arrival.
            bunny.setOnImpact(hitPoint -> rollBunnySecondary(level, caster, values, hitPoint, random));

            // Spawns 0.3 above the blast point, matching the particle pop.
            bunny.m_6034_(point.f_82479_, point.f_82480_ + 0.3, point.f_82481_);
            bunny.m_6686_(dir.f_82479_, dir.f_82480_, dir.f_82481_, speed, 0f);
            level.m_7967_(bunny);

            // Forced fuse: a bunny still bouncing around at this point goes off in place, mid-hop.
            // The removal check makes this a no-op if the bunny already resolved through its own
            // impact hook.
            DelayedTaskScheduler.schedule(() -> {
                if (bunny.m_213877_()) return;
                Vec3 fusePoint = bunny.m_20182_();
                bunny.m_146870_();
                detonate(level, caster, values, fusePoint,
                        values.getFloat("bunnyExplosionRadius", 1.8f), values.getFloat("bunnyExplosionDamage", 6f),
                        "bunnyParticle", "minecraft:happy_villager");
                rollBunnySecondary(level, caster, values, fusePoint, random);
            }, fuseTicks);
        }
    }

    private void rollBunnySecondary(ServerLevel level, LivingEntity caster, ParamValues values, Vec3 point, RandomSource random) {
        float secondaryChance = values.getFloat("secondaryExplosionChance", 0.55f);
        // The secondary bursts at the same point with no delay. It uses the main explosion
        // particle key, not the bunny one.
        if (random.m_188501_() < secondaryChance) {
            detonate(level, caster, values, point,
                    values.getFloat("secondaryExplosionRadius", 1.2f), values.getFloat("secondaryExplosionDamage", 5f),
                    "explosionParticle", "minecraft:explosion");
        }
    }

    /** Shared detonation: particle bursts + one AOE damage pulse at {@code point}. */
    private void detonate(ServerLevel level, LivingEntity caster, ParamValues values, Vec3 point,
                          float radius, float damage, String particleKey, String defaultParticle) {
        net.minecraft.core.particles.ParticleOptions p = SpellMakerUtil.resolveParticle(
                values.getResourceLocation(particleKey, defaultParticle));
        if (p != null) {
            level.m_8767_(p, point.f_82479_, point.f_82480_, point.f_82481_, 1, 0.0, 0.0, 0.0, 0.0);
        }
        // This fixed particle spawns on every blast, even when the configured one resolves to
        // null.
        level.m_8767_(ParticleTypes.f_123747_, point.f_82479_, point.f_82480_, point.f_82481_, 1, 0.0, 0.0, 0.0, 0.0);
        String school = values.getString("school", "irons_spellbooks:fire");
        // Every gathered target takes the full damage; there is no falloff with distance.
        for (LivingEntity target : SpellMakerUtil.gatherInRadius(level, point, radius, caster)) {
            SpellMakerUtil.applyDamage(level, caster, caster, target, damage, school, values);
        }
    }

}
