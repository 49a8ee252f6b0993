/*
 * Launches a rocket projectile from the caster and tracks its flight with checks that reschedule
 * themselves every tick through DelayedTaskScheduler. How far the main rocket has moved from its
 * launch point decides the outcome: it either explodes and splits into a ring of mini-rockets, or
 * explodes alone. A hit sends control through its onImpact callback to the same explode path. Each
 * mini-rocket is checked the same way against miniRange. Every detonation damages targets in a
 * radius and then scatters falling-block debris, which a later scheduled task removes. All these
 * callbacks share one ParamValues object and read it again each time.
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

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * A rocket that, once it has traveled {@code splitDistance} (or when it hits
 * something), detonates in place (damage + a debris scatter) and splits into a
 * cone of smaller rockets. Each mini-rocket detonates when it reaches
 * {@code miniRange}, or scatters debris when it hits something. If the main
 * rocket reaches {@code mainRange} before splitting, it detonates without
 * splitting.
 */
public class BadaboomSpellTemplate implements SpellMakerTemplate {

    @Override public String id() { return "badaboom"; }
    @Override public TemplateCategory category() { return TemplateCategory.BORDERLANDS; }
    @Override public String displayName() { return "Badaboom"; }

    @Override
    public List<ParamDef> params() {
        // Entries appear in the order shown, followed by the shared entries from
        // SpellMakerUtil.spellOnlyParams(). The caps quoted in two labels are literals that equal
        // MAX_MINI_ROCKETS and MAX_DEBRIS below, so change them together.
        List<ParamDef> p = new ArrayList<>(List.of(
                ParamDef.itemParam("rocketBlockVisual", "minecraft:tnt", "Rocket Block Visual"),
                ParamDef.itemParam("debrisBlockVisual", "minecraft:cobblestone", "Debris Block Visual"),
                ParamDef.particleParam("rocketParticle", "minecraft:smoke", "Rocket Trail Particle"),
                ParamDef.particleParam("explosionParticle", "minecraft:explosion", "Explosion Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:fire", "School"),
                ParamDef.floatParam("mainRange", 30.0F, "Main Rocket Max Range"),
                ParamDef.floatParam("mainSpeed", 1.6F, "Main Rocket Travel Speed (blocks/tick)"),
                ParamDef.floatParam("splitDistance", 10.0F, "Distance Traveled Before Splitting"),
                ParamDef.floatParam("mainExplosionRadius", 3.0F, "Main Split-Point Explosion Radius"),
                ParamDef.floatParam("mainExplosionDamage", 14.0F, "Main Split-Point Explosion Damage"),
                ParamDef.intParam("miniRocketCount", 5, "Number of Mini-Rockets on Split (capped at " + 10 + ")"),
                ParamDef.floatParam("miniSpreadDegrees", 40.0F, "Cone Spread of Mini-Rockets"),
                ParamDef.floatParam("miniRange", 12.0F, "Mini-Rocket Max Range After Split"),
                ParamDef.floatParam("miniSpeed", 1.4F, "Mini-Rocket Travel Speed (blocks/tick)"),
                ParamDef.floatParam("miniExplosionRadius", 2.2F, "Mini-Rocket Explosion Radius"),
                ParamDef.floatParam("miniExplosionDamage", 8.0F, "Mini-Rocket Explosion Damage"),
                ParamDef.intParam("debrisCount", 6, "Debris Chunks Per Explosion (capped at " + 12 + ")"),
                ParamDef.intParam("debrisLifeTicks", 20, "How Long Debris Chunks Fly Before Vanishing"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")
        ));
        p.addAll(SpellMakerUtil.spellOnlyParams());
        return p;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        // When a bound spell override handles the cast, none of the rocket logic runs.
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) return;

        Vec3 origin = caster.m_146892_();
        Vec3 dir = caster.m_20154_();
        // Speed has a floor of 0.05 blocks per tick, so a mainSpeed of 0 or below is passed to
        // m_6686_ as 0.05.
        float speed = Math.max(0.05F, values.getFloat("mainSpeed", 1.6F));

        CraftedBlockBoltProjectile rocket = new CraftedBlockBoltProjectile(level, caster);
        rocket.configure(values, "rocketBlockVisual", "minecraft:tnt");
        rocket.setImpactStats(0.0F, 0.0F, null);      // no impact explosion of its own; onImpact handles it
        rocket.m_20242_(true);
        rocket.setTrailParticle(SpellMakerUtil.resolveParticle(
                values.getResourceLocation("rocketParticle", "minecraft:smoke")));
        // A hit before either distance threshold explodes with split set to true. The minis then
        // fan out from the impact point around dir, the direction captured at cast time.
        rocket.setOnImpact(point -> explode(level, caster, values, point, dir, true));

        rocket.m_6034_(origin.f_82479_, origin.f_82480_, origin.f_82481_);
        rocket.m_6686_(dir.f_82479_, dir.f_82480_, dir.f_82481_, speed, 0.0F);
        level.m_7967_(rocket);
        // Starts the per-tick polling, which needs the launch origin to measure distance traveled.
        watchMainSplit(level, caster, values, rocket, origin, dir);
    }

    /** Polls the main rocket each tick until it reaches either {@code splitDistance}
     *  (explode and split into minis) or {@code mainRange} (explode without splitting).
     *  A {@code splitDistance} larger than {@code mainRange} therefore produces a rocket
     *  that never splits, no special case needed. */
    private void watchMainSplit(ServerLevel level, LivingEntity caster, ParamValues values,
                                CraftedBlockBoltProjectile rocket, Vec3 origin, Vec3 dir) {
        // The polling chain ends without exploding when caster.m_6084_() is false or
        // rocket.m_213877_() is true, and no further task is scheduled.
        if (!caster.m_6084_() || rocket.m_213877_()) return;
        // This is the straight-line distance from the launch origin, not the length of the path
        // flown.
        double traveled = rocket.m_20182_().m_82554_(origin);
        float splitDistance = values.getFloat("splitDistance", 10.0F);
        float mainRange = values.getFloat("mainRange", 30.0F);

        // The split check runs before the range check, so the rocket splits when both thresholds
        // are passed on the same tick. With the defaults it splits at 10 blocks, and the 30-block
        // range test is never the one that fires.
        if (traveled >= splitDistance) {
            Vec3 point = rocket.m_20182_();
            rocket.m_146870_();
            explode(level, caster, values, point, dir, true);
            return;
        }
        if (traveled >= mainRange) {
            Vec3 point = rocket.m_20182_();
            rocket.m_146870_();
            explode(level, caster, values, point, dir, false);   // dud — no split past this point
            return;
        }
        // Re-checks one tick later with the same arguments; this chain of scheduled calls is the
        // only thing that keeps watching the rocket.
        DelayedTaskScheduler.schedule(() -> watchMainSplit(level, caster, values, rocket, origin, dir), 1);
    }

    /** Detonates with the main rocket's explosion stats, then optionally splits
     *  into mini-rockets. */
    private void explode(ServerLevel level, LivingEntity caster, ParamValues values,
                         Vec3 point, Vec3 mainDir, boolean split) {
        // Always uses the main rocket's radius and damage, even when reached from the no-split
        // path.
        detonate(level, caster, values, point,
                values.getFloat("mainExplosionRadius", 3.0F),
                values.getFloat("mainExplosionDamage", 14.0F));
        if (split) splitIntoMiniRockets(level, caster, values, point, mainDir);
    }

    private void splitIntoMiniRockets(ServerLevel level, LivingEntity caster, ParamValues values,
                                      Vec3 splitPoint, Vec3 mainDir) {
        // The count is clamped to 1..MAX_MINI_ROCKETS, so 0 still gives one mini and 15 gives 10.
        int miniRocketCount = Math.min(MAX_MINI_ROCKETS, Math.max(1, values.getInt("miniRocketCount", 5)));
        float spreadDegrees = values.getFloat("miniSpreadDegrees", 40.0F);
        float miniSpeed = Math.max(0.05F, values.getFloat("miniSpeed", 1.4F));

        // Two perpendicular axes to mainDir, used to rotate each mini around the
        // main direction by an evenly spaced azimuth, at the stated cone angle off
        // that main direction — standard cone-sampling, no trig fudging.
        Vec3 arbitrary = Math.abs(mainDir.f_82480_) < 0.99 ? new Vec3(0, 1, 0) : new Vec3(1, 0, 0);
        // right and up are both perpendicular to mainDir. The helper axis switches to (1,0,0) when
        // the magnitude of mainDir's second component is 0.99 or more, because crossing with a
        // nearly parallel vector gives a near-zero vector that cannot be normalized reliably.
        Vec3 right = mainDir.m_82537_(arbitrary).m_82541_();
        Vec3 up = mainDir.m_82537_(right).m_82541_();

        for (int i = 0; i < miniRocketCount; i++) {
            // Azimuths are evenly spaced: with 5 minis they sit at 0, 72, 144, 216 and 288 degrees
            // around mainDir.
            double azimuth = (Math.PI * 2.0 * i) / miniRocketCount;
            double coneAngle = Math.toRadians(spreadDegrees);
            Vec3 offset = right.m_82490_(Math.cos(azimuth)).m_82549_(up.m_82490_(Math.sin(azimuth)));
            // Each mini leans spreadDegrees off mainDir. At 40 degrees its direction is 0.766 of
            // mainDir plus 0.643 of the azimuth offset, then normalized, so all minis lie on one
            // cone surface rather than filling it. A spread of 0 sends every mini along mainDir.
            Vec3 miniDir = mainDir.m_82490_(Math.cos(coneAngle)).m_82549_(offset.m_82490_(Math.sin(coneAngle))).m_82541_();

            CraftedBlockBoltProjectile mini = new CraftedBlockBoltProjectile(level, caster);
            mini.configure(values, "rocketBlockVisual", "minecraft:tnt");
            mini.setImpactStats(values.getFloat("miniExplosionDamage", 8.0F),
                    values.getFloat("miniExplosionRadius", 2.2F),
                    SpellMakerUtil.resolveParticle(values.getResourceLocation("explosionParticle", "minecraft:explosion")));
            mini.m_20242_(true);
            mini.setTrailParticle(SpellMakerUtil.resolveParticle(
                    values.getResourceLocation("rocketParticle", "minecraft:smoke")));
            // A mini that hits something only scatters debris here. Its damage and radius go to
            // the projectile through setImpactStats above, unlike the main rocket, whose impact
            // stats are zero.
            mini.setOnImpact(point -> scatterDebris(level, caster, values, point));

            mini.m_6034_(splitPoint.f_82479_, splitPoint.f_82480_, splitPoint.f_82481_);
            mini.m_6686_(miniDir.f_82479_, miniDir.f_82480_, miniDir.f_82481_, miniSpeed, 0.0F);
            level.m_7967_(mini);
            // Each mini gets its own polling chain, measured from the shared split point.
            watchMiniRange(level, caster, values, mini, splitPoint);
        }
    }

    private void watchMiniRange(ServerLevel level, LivingEntity caster, ParamValues values,
                                CraftedBlockBoltProjectile mini, Vec3 splitPoint) {
        // Same stop condition as the main rocket's watcher: the chain ends on either check without
        // detonating.
        if (!caster.m_6084_() || mini.m_213877_()) return;
        float miniRange = values.getFloat("miniRange", 12.0F);
        // Distance is measured from splitPoint, so miniRange counts only travel after the split.
        if (mini.m_20182_().m_82554_(splitPoint) >= miniRange) {
            Vec3 point = mini.m_20182_();
            mini.m_146870_();
            detonate(level, caster, values, point,
                    values.getFloat("miniExplosionRadius", 2.2F),
                    values.getFloat("miniExplosionDamage", 8.0F));
            return;
        }
        DelayedTaskScheduler.schedule(() -> watchMiniRange(level, caster, values, mini, splitPoint), 1);
    }

    private void detonate(ServerLevel level, LivingEntity caster, ParamValues values,
                          Vec3 point, float radius, float damage) {
        ParticleOptions explosionParticle = SpellMakerUtil.resolveParticle(
                values.getResourceLocation("explosionParticle", "minecraft:explosion"));
        if (explosionParticle != null) {
            level.m_8767_(explosionParticle, point.f_82479_, point.f_82480_, point.f_82481_,
                    1, 0.0, 0.0, 0.0, 0.0);
        }
        // A second burst of ParticleTypes.f_123747_ spawns at the point whether or not
        // explosionParticle resolved.
        level.m_8767_(ParticleTypes.f_123747_,
                point.f_82479_, point.f_82480_, point.f_82481_, 1, 0.0, 0.0, 0.0, 0.0);

        String school = values.getString("school", "irons_spellbooks:fire");
        // Every target returned by gatherInRadius for this radius takes the same damage; the
        // caster is passed to that helper along with the point.
        for (LivingEntity target : SpellMakerUtil.gatherInRadius(level, point, radius, caster)) {
            SpellMakerUtil.applyDamage(level, caster, caster, target, damage, school, values);
        }
        // Debris follows every detonation, both split-point explosions and mini range-out
        // explosions.
        scatterDebris(level, caster, values, point);
    }

    /** A volley of short-lived flying block debris — a handful of frozen falling-block
     *  props pop outward with a random upward/horizontal velocity, then are removed
     *  after {@code debrisLifeTicks}. */
    private void scatterDebris(ServerLevel level, LivingEntity caster, ParamValues values, Vec3 point) {
        // Uses Blocks.f_50652_ when the configured item maps to no block.
        BlockState debrisState = resolveState(values, "debrisBlockVisual", "minecraft:cobblestone", Blocks.f_50652_);
        // Debris count is clamped to 0..MAX_DEBRIS, so 0 or below disables debris and 20 becomes
        // 12. Lifetime is at least one tick.
        int debrisCount = Math.min(MAX_DEBRIS, Math.max(0, values.getInt("debrisCount", 6)));
        int lifeTicks = Math.max(1, values.getInt("debrisLifeTicks", 20));

        List<FallingBlockEntity> debris = new ArrayList<>();
        for (int i = 0; i < debrisCount; i++) {
            FallingBlockEntity chunk = SpellMakerUtil.spawnFrozenFallingBlockProp(level,
                    BlockPos.m_274561_(point.f_82479_, point.f_82480_, point.f_82481_), debrisState);
            // Each chunk gets a random horizontal heading. Its sideways speed is 0.15 plus 0.25
            // times a draw, and its upward speed is 0.2 plus 0.25 times another draw; draws of 0.5
            // give 0.275 sideways and 0.325 up.
            double theta = level.f_46441_.m_188500_() * Math.PI * 2.0;
            double speed = 0.15 + level.f_46441_.m_188500_() * 0.25;
            chunk.m_20334_(Math.cos(theta) * speed, 0.2 + level.f_46441_.m_188500_() * 0.25, Math.sin(theta) * speed);
            debris.add(chunk);
        }
        // All chunks from this call are collected in one list, so a single task scheduled
        // lifeTicks later can call m_146870_ on each of them.
        DelayedTaskScheduler.schedule(() -> debris.forEach(Entity::m_146870_), lifeTicks);
    }

    /**
     * Caps used by splitIntoMiniRockets and scatterDebris; the labels in params() repeat these
     * numbers as literals.
     */
    private static final int MAX_MINI_ROCKETS = 10;
    private static final int MAX_DEBRIS = 12;

    /**
     * Maps an item parameter to the m_49966_ state of its block, or of the fallback block.
     */
    private static BlockState resolveState(
            ParamValues values, String key, String def,
            Block fallback) {
        Item item = SpellMakerUtil.resolveItem(values.getResourceLocation(key, def));
        Block block = Block.m_49814_(item);
        // A result equal to Blocks.f_50016_ is replaced by the fallback block.
        if (block == Blocks.f_50016_) block = fallback;
        return block.m_49966_();
    }
}
