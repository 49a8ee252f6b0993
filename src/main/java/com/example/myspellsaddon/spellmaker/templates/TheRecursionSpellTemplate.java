/*
 * Moves a damage disk as a series of straight segments, each advanced one tick at a time through
 * DelayedTaskScheduler, with no projectile entity. disksTravelStraight steps a position by
 * diskSpeed, draws a ring or a line, and sweeps a box for a living entity other than the caster or
 * the excluded one. A hit hands off to onBounceHit, which applies damage and picks the nearest
 * other entity with findNearestExcluding. It then starts a new straight segment toward that entity
 * with higher damage and a bounce count one higher. The chain ends when a segment uses up its
 * distance, no next target exists, or the bounce limit is reached.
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
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

/**
 * The Recursion — a spinning magical disk travels straight from the caster. Every time it
 * connects with an enemy it bounces to another nearby enemy, then another
 * (maxBounces times), each one dealing a little more damage than the last, up to a cap.
 * Draws itself as a spinning ring of Disk Ring Particles, or as a plain particle line.
 */
public class TheRecursionSpellTemplate implements SpellMakerTemplate {

    /**
     * Upper clamp for maxBounces. Bounces are counted after the first hit, so a cast can land at
     * most 16 hits.
     */
    private static final int MAX_BOUNCES_CAP = 15;

    @Override public String id() { return "the_recursion"; }
    @Override public TemplateCategory category() { return TemplateCategory.BORDERLANDS; }
    @Override public String displayName() { return "The Recursion"; }

    @Override
    public List<ParamDef> params() {
        // The keys here must match those read in cast, disksTravelStraight, spawnTorusRing and
        // onBounceHit, which repeat these defaults as fallbacks.
        List<ParamDef> p = new ArrayList<>(List.of(
                ParamDef.particleParam("diskParticle", "minecraft:electric_spark", "Disk Ring Particle"),
                ParamDef.particleParam("bounceParticle", "minecraft:crit", "Bounce Impact Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:lightning", "School"),

                ParamDef.floatParam("initialRange", 25f, "Initial Straight-Line Range Before First Hit"),
                ParamDef.floatParam("diskSpeed", 1.8f, "Disk Travel Speed (blocks/tick)"),
                ParamDef.floatParam("diskWidth", 0.35f, "Disk Hitbox Width"),

                // Torus ring
                ParamDef.boolParam("torusRingEnabled", true, "Draw the Disk as a Spinning Torus Ring"),
                ParamDef.floatParam("torusRingRadius", 0.45f, "Torus Ring Radius"),
                ParamDef.intParam("torusRingPoints", 10, "Particles Traced Per Ring"),
                ParamDef.floatParam("torusSpinSpeed", 0.5f, "Ring Spin Speed (radians/tick, grows with bounces)"),

                // Damage scaling per bounce
                ParamDef.floatParam("baseDamage", 8f, "Damage on First Hit"),
                ParamDef.floatParam("damageGrowthPerBounce", 1.5f, "Bonus Damage Added Each Bounce"),
                ParamDef.floatParam("maxDamage", 30f, "Damage Cap (growth stops applying past this)"),

                ParamDef.intParam("maxBounces", 6, "Max Bounces Between Enemies (capped at 15)"),
                ParamDef.floatParam("bounceSearchRadius", 12f, "Radius to Find the Next Bounce Target"),

                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")
        ));
        p.addAll(SpellMakerUtil.spellOnlyParams());
        return p;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues v) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, v)) return;

        Vec3 origin = caster.m_146892_();
        Vec3 dir = caster.m_20154_();
        float initialRange = v.getFloat("initialRange", 25f);
        float baseDamage = v.getFloat("baseDamage", 8f);
        // First segment: no exclusion, bounce count 0, spin 0, and initialRange as the distance
        // budget.
        disksTravelStraight(level, caster, v, origin, dir, 0, initialRange, baseDamage, 0, null, 0.0);
    }

    private void disksTravelStraight(ServerLevel level, LivingEntity caster, ParamValues v,
                                     Vec3 pos, Vec3 dir, double traveledSoFar, double maxDist,
                                     float currentDamage, int bounceCount, LivingEntity excludeTarget, double spinAngle) {
        // Once the distance budget is used up, the disk just stops, with no effect at the end
        // point.
        if (!caster.m_6084_() || traveledSoFar >= maxDist) return;

        float speed = Math.max(0.05f, v.getFloat("diskSpeed", 1.8f));
        float diskWidth = v.getFloat("diskWidth", 0.35f);
        ParticleOptions diskParticle = SpellMakerUtil.resolveParticle(v.getResourceLocation("diskParticle", "minecraft:electric_spark"));

        // The last step is shortened to land exactly on maxDist. With range 25 and speed 1.8, the
        // disk reaches 23.4 after 13 steps and the 14th step moves only 1.6.
        double nextTraveled = Math.min(maxDist, traveledSoFar + speed);
        // The step length equals the distance added only when dir has unit length, which bounce
        // directions do because onBounceHit normalizes them.
        Vec3 nextPos = pos.m_82549_(dir.m_82490_(nextTraveled - traveledSoFar));

        boolean torusEnabled = v.getBoolean("torusRingEnabled", true);
        // Spin speeds up 30% per bounce: the default 0.5 rad/tick becomes 0.5 × 1.9 = 0.95 at
        // bounce 3.
        double spinPerTick = v.getFloat("torusSpinSpeed", 0.5f) * (1.0 + bounceCount * 0.3);
        double nextSpinAngle = spinAngle + spinPerTick;
        // Draws one ring at the new position each tick. With the ring off, a line from the old to
        // the new position is drawn instead.
        if (torusEnabled && diskParticle != null) {
            spawnTorusRing(level, diskParticle, nextPos, dir, v, nextSpinAngle);
        } else if (diskParticle != null) {
            SpellMakerUtil.spawnParticleLine(level, diskParticle, pos, nextPos, 4);
        }

        // The box spans both endpoints and is grown by diskWidth on every side, so the sweep
        // catches hits along the whole step, not just at its end.
        AABB sweptBox = new AABB(pos, nextPos).m_82400_(diskWidth);
        // The filter skips the caster, entities failing m_6084_, and the entity just bounced from,
        // so the disk doesn't re-hit it while leaving.
        EntityHitResult hit = ProjectileUtil.m_37304_(level, caster, pos, nextPos, sweptBox,
                e -> e instanceof LivingEntity && e != caster && e.m_6084_() && e != excludeTarget);

        if (hit != null) {
            LivingEntity hitEntity = (LivingEntity) hit.m_82443_();
            // The hit location becomes the bounce origin. This segment stops here, and onBounceHit
            // decides whether another one starts.
            onBounceHit(level, caster, v, hit.m_82450_(), hitEntity, currentDamage, bounceCount);
            return;
        }

        DelayedTaskScheduler.schedule(
                () -> disksTravelStraight(level, caster, v, nextPos, dir, nextTraveled, maxDist,
                        currentDamage, bounceCount, excludeTarget, nextSpinAngle), 1);
    }

    /** Spawns a single ring of particles around the travel axis, rotated by the spin angle. */
    private void spawnTorusRing(ServerLevel level, ParticleOptions particle, Vec3 center, Vec3 travelDir,
                                ParamValues v, double rotationAngle) {
        // Radius is floored at 0.1 and point count at 4, so very small or zero settings still draw
        // a ring.
        float radius = Math.max(0.1f, v.getFloat("torusRingRadius", 0.45f));
        int points = Math.max(4, v.getInt("torusRingPoints", 10));

        Vec3 forward = travelDir.m_82556_() < 0.0001 ? new Vec3(0, 0, 1) : travelDir.m_82541_();
        // The cross products need a helper axis that isn't parallel to forward. When forward is
        // nearly vertical (|y| ≥ 0.99), the Y axis would be almost parallel, so the X axis is used
        // instead.
        Vec3 arbitrary = Math.abs(forward.f_82480_) < 0.99 ? new Vec3(0, 1, 0) : new Vec3(1, 0, 0);
        // right and up are perpendicular to forward and to each other, which puts the ring in the
        // plane across the travel direction.
        Vec3 right = forward.m_82537_(arbitrary).m_82541_();
        Vec3 up = forward.m_82537_(right).m_82541_();

        for (int i = 0; i < points; i++) {
            // Points are spaced 2π/points apart and shifted by the spin angle; with 10 points,
            // they sit 36° apart.
            double angle = rotationAngle + (i * Math.PI * 2.0 / points);
            Vec3 ringPoint = center
                    .m_82549_(right.m_82490_(Math.cos(angle) * radius))
                    .m_82549_(up.m_82490_(Math.sin(angle) * radius));
            level.m_8767_(particle, ringPoint.f_82479_, ringPoint.f_82480_, ringPoint.f_82481_, 1, 0, 0, 0, 0);
        }
    }

    private void onBounceHit(ServerLevel level, LivingEntity caster, ParamValues v,
                             Vec3 hitPoint, LivingEntity hitEntity, float damage, int bounceCount) {
        String school = v.getString("school", "irons_spellbooks:lightning");
        // Damage for this hit is applied before the bounce-limit check, so the last allowed hit
        // still lands.
        SpellMakerUtil.applyDamage(level, caster, caster, hitEntity, damage, school, v);

        ParticleOptions bounceParticle = SpellMakerUtil.resolveParticle(v.getResourceLocation("bounceParticle", "minecraft:crit"));
        if (bounceParticle != null) {
            level.m_8767_(bounceParticle, hitPoint.f_82479_, hitPoint.f_82480_, hitPoint.f_82481_, 12, 0.2, 0.2, 0.2, 0.03);
        }

        int maxBounces = Math.min(MAX_BOUNCES_CAP, Math.max(0, v.getInt("maxBounces", 6)));
        // bounceCount counts bounces already made. With maxBounces 6, the hits at counts 0 through
        // 6 all deal damage, seven in total. A setting of 0 gives a single hit with no bounce.
        if (bounceCount >= maxBounces) return;

        float bounceSearchRadius = v.getFloat("bounceSearchRadius", 12f);
        // Only the entity just hit is skipped, so earlier targets stay eligible and the disk can
        // alternate between two enemies.
        LivingEntity nextTarget = findNearestExcluding(level, hitPoint, bounceSearchRadius, caster, hitEntity);
        if (nextTarget == null) return;

        Vec3 nextTargetPos = nextTarget.m_20182_().m_82520_(0, nextTarget.m_20206_() * 0.5, 0);
        Vec3 bounceDir = nextTargetPos.m_82546_(hitPoint);
        double distToNext = bounceDir.m_82553_();
        // A target sitting at the hit point gives no direction to normalize, so the chain ends
        // there.
        if (distToNext < 0.0001) return;
        bounceDir = bounceDir.m_82490_(1.0 / distToNext);

        float growth = v.getFloat("damageGrowthPerBounce", 1.5f);
        float maxDamage = v.getFloat("maxDamage", 30f);
        // Growth is added and then clamped. Starting from 8 with growth 1.5, hits deal 8, 9.5, 11
        // and so on, reaching the 30 cap only at the fifteenth bounce.
        float nextDamage = Math.min(maxDamage, damage + growth);

        // The budget is the distance to the target's aim point plus one block of overshoot, and
        // spin restarts at 0. The call is direct, not scheduled, so the first step of the bounce
        // runs on the same tick.
        disksTravelStraight(level, caster, v, hitPoint, bounceDir, 0, distToNext + 1.0,
                nextDamage, bounceCount + 1, hitEntity, 0.0);
    }

    /** Like findNearestLiving but ignores one specific entity (the one just hit). */
    private LivingEntity findNearestExcluding(ServerLevel level, Vec3 point, float radius, LivingEntity caster, LivingEntity excluded) {
        // Scans the gatherInRadius results, keeping the smallest squared distance from the point
        // to each entity's m_20182_ position. Ties keep the earlier entry, and returns null when
        // nothing remains after the exclusion.
        LivingEntity nearest = null;
        double nearestDistSq = Double.MAX_VALUE;
        for (LivingEntity e : SpellMakerUtil.gatherInRadius(level, point, radius, caster)) {
            if (e == excluded) continue;
            double distSq = e.m_20182_().m_82557_(point);
            if (distSq < nearestDistSq) {
                nearestDistSq = distSq;
                nearest = e;
            }
        }
        return nearest;
    }
}
