/*
 * Casts a branching damage beam: one ray runs from the caster's origin to its first surface, then
 * fans into several child rays that may ricochet until their shared leftover range is spent. cast
 * reads and clamps the parameters, traces every segment, damages living entities along each one
 * and records its points as a polyline. raycastFirstSurface and raycastNext choose each segment's
 * end point, and buildSplitDirections, reflect and randomEntityBounceDirection choose the
 * directions that follow. Damage is applied at once; the collected polylines are then handed to
 * drawBeamVisual, which redraws them as particles once per tick for the beam's lifetime.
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
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Trunk beam travels until it first hits something (a block or, when
 * {@code bouncesOffEntities} is on and {@code piercing} is off, an entity),
 * damaging everything along its line. On impact it splits into
 * {@code splitCount} beams fanning out in a cone: around the reflected
 * direction for block hits, around a random scatter direction for entity
 * hits. Each split beam may ricochet up to {@code maxBounces} times, losing
 * {@code damageFalloffPerBounce} of the base damage per segment.
 */
public class CatONineTailsSpellTemplate implements SpellMakerTemplate {

    @Override
    public String id() {
        return "cat_o_nine_tails";
    }

    @Override
    public TemplateCategory category() {
        return TemplateCategory.LASER;
    }

    @Override
    public String displayName() {
        return "Cat O' Nine Tails";
    }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> params = new ArrayList<>(List.of(
                ParamDef.particleParam("beamParticle", "minecraft:end_rod", "Beam Core Particle"),
                ParamDef.particleParam("glowParticle", "minecraft:soul_fire_flame", "Impact Glow Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:evocation", "School"),
                ParamDef.floatParam("beamDamage", 6f, "Damage Per Segment Hit"),
                ParamDef.floatParam("beamWidth", 0.15f, "Beam Hitbox Width"),
                ParamDef.floatParam("maxRange", 40f, "Max Total Travel Distance"),
                ParamDef.intParam("splitCount", 9, "Number of Beams on First Impact Split"),
                ParamDef.floatParam("splitSpreadDegrees", 35f, "Cone Spread of Split Beams (Degrees)"),
                ParamDef.intParam("maxBounces", 1, "Max Ricochets Per Split Beam"),
                ParamDef.floatParam("damageFalloffPerBounce", 0.15f, "Damage Reduction Per Bounce/Split"),
                ParamDef.intParam("beamLifetimeTicks", 3, "How Long the Beam Renders Before Fading"),
                ParamDef.boolParam("bouncesOffEntities", true, "Ricochet/Split Off Enemies Too, Not Just Blocks"),
                ParamDef.boolParam("piercing", true, "Trunk Beam Pierces Entities Before Its First Surface Hit"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")
        ));
        params.addAll(SpellMakerUtil.spellOnlyParams());
        return params;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) {
            return;
        }

        float baseDamage = values.getFloat("beamDamage", 6f);
        float beamWidth = values.getFloat("beamWidth", 0.15f);
        float maxRange = values.getFloat("maxRange", 40f);
        // splitCount is raised to at least 1 and maxBounces to at least 0, so a split always
        // yields a beam and each split beam traces at least one segment.
        int splitCount = Math.max(1, values.getInt("splitCount", 9));
        float splitSpreadDeg = values.getFloat("splitSpreadDegrees", 35f);
        int maxBounces = Math.max(0, values.getInt("maxBounces", 1));
        float falloff = values.getFloat("damageFalloffPerBounce", 0.15f);
        boolean bouncesOffEntities = values.getBoolean("bouncesOffEntities", true);
        boolean piercing = values.getBoolean("piercing", true);
        String school = values.getString("school", "irons_spellbooks:evocation");
        boolean damageOverTime = values.getBoolean("damageOverTime", false);
        int dotDurationTicks = values.getInt("dotDurationTicks", 60);
        int dotTickInterval = values.getInt("dotTickInterval", 10);

        Vec3 origin = caster.m_146892_();
        Vec3 dir = caster.m_20154_();
        // Each inner list is one beam's polyline; the trunk is added first, and each split beam's
        // list starts at the shared impact point.
        List<List<Vec3>> allBeams = new ArrayList<>();

        // ---- Trunk beam: travels until its first surface (or full range on a miss) ----
        List<Vec3> trunk = new ArrayList<>();
        trunk.add(origin);
        HitResult firstHit = raycastFirstSurface(level, caster, origin, dir, maxRange, bouncesOffEntities, piercing, beamWidth);
        // On a miss the trunk ends at origin plus dir scaled by maxRange, so an unobstructed cast
        // still draws a beam of full length.
        Vec3 impactPoint = firstHit != null ? firstHit.m_82450_() : origin.m_82549_(dir.m_82490_(maxRange));
        trunk.add(impactPoint);
        allBeams.add(trunk);

        // Full base damage to everything along the trunk line.
        for (LivingEntity target : SpellMakerUtil.gatherAlongLine(level, origin, impactPoint, caster)) {
            SpellMakerUtil.applyDamage(level, caster, caster, target, baseDamage, school, damageOverTime, dotDurationTicks, dotTickInterval);
        }

        // Range is a budget shared along each path. Example: maxRange 40 with the trunk stopping
        // 12 blocks away leaves 28, and every split beam gets its own 28 to spend.
        float remainingRangeAfterTrunk = maxRange - (float) origin.m_82554_(impactPoint);

        // ---- Split on any surface impact (block or entity) while range remains ----
        if (firstHit != null && remainingRangeAfterTrunk > 0.01f) {
            List<Vec3> splitDirs = buildSplitDirections(dir, firstHit, splitCount, splitSpreadDeg, level.f_46441_);

            for (Vec3 splitDir : splitDirs) {
                List<Vec3> childPoints = new ArrayList<>();
                // The child ray starts 0.05 past the impact point along its new direction so that
                // the next raycast does not begin on the surface it just hit. The polyline still
                // starts at the exact impact point.
                Vec3 childStart = impactPoint.m_82549_(splitDir.m_82490_(0.05));
                childPoints.add(impactPoint);

                Vec3 currentPos = childStart;
                Vec3 currentDir = splitDir;
                float childRemainingRange = remainingRangeAfterTrunk;

                // Runs at most maxBounces + 1 segments: with maxBounces 0 each split beam is one
                // straight segment, and with the default 1 it can ricochet once.
                for (int bounce = 0; bounce <= maxBounces && childRemainingRange > 0.01f; bounce++) {
                    HitResult hit = raycastNext(level, caster, currentPos, currentDir, childRemainingRange, bouncesOffEntities, beamWidth);
                    Vec3 segmentEnd = hit != null ? hit.m_82450_() : currentPos.m_82549_(currentDir.m_82490_(childRemainingRange));
                    childPoints.add(segmentEnd);

                    // Falloff grows with each segment and is floored at zero. Example: base 6 and
                    // falloff 0.15 give 6 × 0.85 = 5.1 on the first split segment and 6 × 0.70 =
                    // 4.2 after one ricochet; a falloff of 0.5 reaches 0 by the second segment.
                    float segmentDamage = Math.max(0f, baseDamage * (1f - falloff * (bounce + 1)));
                    for (LivingEntity target : SpellMakerUtil.gatherAlongLine(level, currentPos, segmentEnd, caster)) {
                        SpellMakerUtil.applyDamage(level, caster, caster, target, segmentDamage, school, damageOverTime, dotDurationTicks, dotTickInterval);
                    }

                    // Only the distance from currentPos to segmentEnd is charged, so the 0.05
                    // nudge between segments is not deducted from the range.
                    childRemainingRange -= (float) currentPos.m_82554_(segmentEnd);

                    // A miss means the segment used all of its remaining range, so nothing is left
                    // to bounce with.
                    if (hit == null) {
                        break;
                    }
                    if (hit instanceof BlockHitResult blockHit) {
                        Vec3 normal = Vec3.m_82528_(blockHit.m_82434_().m_122436_());
                        currentDir = reflect(currentDir, normal);
                    } else {
                        currentDir = randomEntityBounceDirection(currentDir, level.f_46441_);
                    }
                    // The same 0.05 nudge as at the split keeps the next raycast from starting on
                    // the surface or entity just hit.
                    currentPos = segmentEnd.m_82549_(currentDir.m_82490_(0.05));
                }
                allBeams.add(childPoints);
            }
        }

        drawBeamVisual(level, values, allBeams, 0);
    }

    /**
     * Blocks are traced with collider shapes and fluids are ignored. Entities are tested only when
     * bouncesOffEntities is on and piercing is off, and only up to the block hit, so an entity
     * behind a wall is never chosen. The search box is the segment's bounds grown by beamWidth,
     * and an entity hit wins over the block. Returns null when nothing is hit.
     */
    private HitResult raycastFirstSurface(ServerLevel level, LivingEntity caster, Vec3 from, Vec3 dir, double maxDist, boolean bouncesOffEntities, boolean piercing, float beamWidth) {
        Vec3 to = from.m_82549_(dir.m_82490_(maxDist));

        HitResult blockHit = level.m_45547_(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster));
        boolean blockHitFound = blockHit.m_6662_() != HitResult.Type.MISS;
        double blockDist = blockHitFound ? from.m_82554_(blockHit.m_82450_()) : maxDist;

        if (bouncesOffEntities && !piercing) {
            Vec3 searchEnd = from.m_82549_(dir.m_82490_(blockDist));
            AABB searchBox = new AABB(from, searchEnd).m_82400_(beamWidth);
            EntityHitResult entityHit = ProjectileUtil.m_37304_(level, caster, from, searchEnd, searchBox,
                    e -> e instanceof LivingEntity && e != caster && e.m_6084_());
            if (entityHit != null) {
                return entityHit;
            }
        }

        return blockHitFound ? blockHit : null;
    }

    /**
     * Continuation segments (split beams and their ricochets) ignore the
     * {@code piercing} param: when {@code bouncesOffEntities} is on, the first
     * living entity before the next block stops the segment; otherwise only
     * blocks do.
     */
    private HitResult raycastNext(ServerLevel level, LivingEntity caster, Vec3 from, Vec3 dir, double maxDist, boolean bouncesOffEntities, float beamWidth) {
        Vec3 to = from.m_82549_(dir.m_82490_(maxDist));

        HitResult blockHit = level.m_45547_(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster));
        boolean blockHitFound = blockHit.m_6662_() != HitResult.Type.MISS;
        // With no block hit, the entity search covers the full maxDist.
        double blockDist = blockHitFound ? from.m_82554_(blockHit.m_82450_()) : maxDist;

        if (bouncesOffEntities) {
            Vec3 searchEnd = from.m_82549_(dir.m_82490_(blockDist));
            AABB searchBox = new AABB(from, searchEnd).m_82400_(beamWidth);
            EntityHitResult entityHit = ProjectileUtil.m_37304_(level, caster, from, searchEnd, searchBox,
                    e -> e instanceof LivingEntity && e != caster && e.m_6084_());
            if (entityHit != null) {
                return entityHit;
            }
        }

        return blockHitFound ? blockHit : null;
    }

    /**
     * With a block hit the cone is centred on the mirrored trunk direction; with an entity hit it
     * is centred on a random scatter direction. An orthonormal pair perpendicular to that axis
     * then spreads splitCount unit vectors evenly around it.
     */
    private List<Vec3> buildSplitDirections(Vec3 trunkDir, HitResult hit, int splitCount, float spreadDegrees, RandomSource random) {
        Vec3 coneAxis;
        if (hit instanceof BlockHitResult blockHit) {
            Vec3 normal = Vec3.m_82528_(blockHit.m_82434_().m_122436_());
            coneAxis = reflect(trunkDir, normal);
        } else {
            coneAxis = randomEntityBounceDirection(trunkDir, random);
        }

        // The helper vector must not be almost parallel to the axis, or the cross product would
        // shrink toward zero and normalizing it would be unstable, so the X axis replaces the Y
        // axis when the axis's y component is at least 0.99 in size.
        Vec3 arbitrary = Math.abs(coneAxis.f_82480_) < 0.99 ? new Vec3(0, 1, 0) : new Vec3(1, 0, 0);
        Vec3 perp1 = coneAxis.m_82537_(arbitrary).m_82541_();
        Vec3 perp2 = coneAxis.m_82537_(perp1).m_82541_();

        List<Vec3> dirs = new ArrayList<>(splitCount);
        double spreadRad = Math.toRadians(spreadDegrees);
        for (int i = 0; i < splitCount; i++) {
            // Slots are evenly spaced with up to 0.3 radians of random jitter. Example: 9 beams
            // sit about 40° apart.
            double azimuth = (2 * Math.PI * i) / splitCount + random.m_188501_() * 0.3;
            // Vary tilt from 40% up to the full spread, so not every beam
            // sits at the exact cone edge.
            double angle = spreadRad * (0.4 + random.m_188501_() * 0.6);
            Vec3 offset = perp1.m_82490_(Math.cos(azimuth)).m_82549_(perp2.m_82490_(Math.sin(azimuth)));
            Vec3 result = coneAxis.m_82490_(Math.cos(angle)).m_82549_(offset.m_82490_(Math.sin(angle))).m_82541_();
            dirs.add(result);
        }
        return dirs;
    }

    /**
     * Computes d − 2(d·n)n and normalizes it. Example: incoming (1,−1,0) against an upward normal
     * (0,1,0) gives dot −1, so the result is (1,1,0), normalized.
     */
    private Vec3 reflect(Vec3 incoming, Vec3 normal) {
        double dot = incoming.m_82526_(normal);
        return incoming.m_82546_(normal.m_82490_(2 * dot)).m_82541_();
    }

    // Scatters at a random angle around the reversed incoming direction.
    private Vec3 randomEntityBounceDirection(Vec3 incomingDir, RandomSource random) {
        Vec3 base = incomingDir.m_82490_(-1); // reverse incoming direction
        // Tilts above 90° lean the result back along the original travel direction, so an entity
        // bounce can also carry on past the target.
        double angleRad = Math.toRadians(20 + random.m_188501_() * 100); // 20deg to 120deg off the reversed axis
        double azimuth = random.m_188501_() * Math.PI * 2;
        Vec3 arbitrary = Math.abs(base.f_82480_) < 0.99 ? new Vec3(0, 1, 0) : new Vec3(1, 0, 0);
        Vec3 perp1 = base.m_82537_(arbitrary).m_82541_();
        Vec3 perp2 = base.m_82537_(perp1).m_82541_();
        Vec3 offset = perp1.m_82490_(Math.cos(azimuth)).m_82549_(perp2.m_82490_(Math.sin(azimuth)));
        return base.m_82490_(Math.cos(angleRad)).m_82549_(offset.m_82490_(Math.sin(angleRad))).m_82541_();
    }

    /**
     * Draws every polyline, then schedules itself for the next tick with ticksElapsed + 1. It
     * stops once that count reaches the lifetime, which is clamped to at least 1. Example: a
     * lifetime of 3 draws on ticks 0, 1 and 2, and the call on tick 3 returns. Particles are
     * resolved again on every pass, and a null particle skips its part of the drawing.
     */
    private void drawBeamVisual(ServerLevel level, ParamValues values, List<List<Vec3>> allBeams, int ticksElapsed) {
        int lifetimeTicks = Math.max(1, values.getInt("beamLifetimeTicks", 3));
        if (ticksElapsed >= lifetimeTicks) {
            return;
        }

        ParticleOptions beamParticle = SpellMakerUtil.resolveParticle(values.getResourceLocation("beamParticle", "minecraft:end_rod"));
        ParticleOptions glowParticle = SpellMakerUtil.resolveParticle(values.getResourceLocation("glowParticle", "minecraft:soul_fire_flame"));

        // Glow only at interior points of each beam (bounce points),
        // not at a beam's first or last point.
        for (List<Vec3> beamPoints : allBeams) {
            for (int i = 0; i < beamPoints.size() - 1; i++) {
                Vec3 a = beamPoints.get(i);
                Vec3 b = beamPoints.get(i + 1);
                if (beamParticle != null) {
                    // Draws three samples per block with a minimum of 4. Example: a 10-block
                    // segment gets 30 samples, and a 0.5-block segment gets 4.
                    int samples = Math.max(4, (int) (a.m_82554_(b) * 3));
                    SpellMakerUtil.spawnParticleLine(level, beamParticle, a, b, samples);
                }
                if (i > 0 && glowParticle != null) {
                    level.m_8767_(glowParticle, a.f_82479_, a.f_82480_, a.f_82481_, 12, 0.3, 0.3, 0.3, 0.02);
                }
            }
        }

        DelayedTaskScheduler.schedule(
                () -> drawBeamVisual(level, values, allBeams, ticksElapsed + 1), 1);
    }
}
