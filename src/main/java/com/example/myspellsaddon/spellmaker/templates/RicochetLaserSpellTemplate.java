/*
 * Fires an instant beam from the caster's eye and traces it segment by segment within one call.
 * Each segment ray-casts against block colliders and, optionally, living entities, damages
 * whatever lies along it, then turns by mirror reflection off a block face or by a random scatter
 * off an entity. All segments draw on one travel-distance budget, and damage drops linearly with
 * the bounce index. The ordered endpoints feed drawBeamVisual, which redraws the whole polyline
 * once per tick through DelayedTaskScheduler for the configured lifetime. All damage happens
 * before the first redraw, so the redraws are visual only.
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
 * Laser / Beam category: a true instant hitscan beam that ricochets off
 * surfaces (blocks reflect it, entities can optionally scatter it) up to a
 * configurable number of bounces, losing a configurable amount of damage
 * each time. Each segment travels instantly; no projectile flies between
 * bounces, just a beam rendered along each reflected segment for a short
 * moment.
 */
public class RicochetLaserSpellTemplate implements SpellMakerTemplate {

    @Override public String id() { return "ricochet_laser"; }
    @Override public TemplateCategory category() { return TemplateCategory.LASER; }
    @Override public String displayName() { return "Ricochet Laser"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> params = new ArrayList<>(List.of(
                ParamDef.particleParam("beamParticle", "minecraft:end_rod", "Beam Core Particle"),
                ParamDef.particleParam("glowParticle", "minecraft:soul_fire_flame", "Impact Glow Particle"),

                ParamDef.schoolParam("school", "irons_spellbooks:evocation", "School"),
                ParamDef.floatParam("beamDamage", 6.0F, "Damage Per Segment Hit"),
                ParamDef.floatParam("beamWidth", 0.15F, "Beam Hitbox Width"),

                ParamDef.floatParam("maxRange", 40.0F, "Max Total Travel Distance"),
                ParamDef.intParam("maxBounces", 5, "Max Number of Ricochets"),
                ParamDef.floatParam("damageFalloffPerBounce", 0.15F, "Damage Reduction Per Bounce"),

                ParamDef.intParam("beamLifetimeTicks", 3, "How Long the Beam Renders Before Fading"),
                ParamDef.boolParam("bouncesOffEntities", true, "Ricochet Off Enemies Too, Not Just Blocks"),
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

        float baseDamage = values.getFloat("beamDamage", 6.0F);
        float beamWidth = values.getFloat("beamWidth", 0.15F);
        float maxRange = values.getFloat("maxRange", 40.0F);
        // Negative values become 0, and 0 bounces means a single straight segment.
        int maxBounces = Math.max(0, values.getInt("maxBounces", 5));
        float falloff = values.getFloat("damageFalloffPerBounce", 0.15F);
        boolean bouncesOffEntities = values.getBoolean("bouncesOffEntities", true);
        String school = values.getString("school", "irons_spellbooks:evocation");
        boolean damageOverTime = values.getBoolean("damageOverTime", false);
        int dotDurationTicks = values.getInt("dotDurationTicks", 60);
        int dotTickInterval = values.getInt("dotTickInterval", 10);

        Vec3 currentPos = caster.m_146892_();
        Vec3 currentDir = caster.m_20154_();
        List<Vec3> bouncePoints = new ArrayList<>();
        // The eye is the first point, so segment i of the visual runs from point i to point i + 1.
        bouncePoints.add(currentPos);

        float remainingRange = maxRange;
        // At most maxBounces + 1 segments are traced. The loop also stops once the range budget
        // falls to 0.01 or less.
        for (int bounce = 0; bounce <= maxBounces && remainingRange > 0.01F; bounce++) {
            HitResult hit = raycastNext(level, caster, currentPos, currentDir, remainingRange, bouncesOffEntities, beamWidth);
            // On a clean miss the segment extends the full remaining range along the current
            // direction.
            Vec3 segmentEnd = (hit != null) ? hit.m_82450_() : currentPos.m_82549_(currentDir.m_82490_(remainingRange));
            bouncePoints.add(segmentEnd);

            // Linear falloff. With defaults 6 and 0.15, bounces 0 to 5 deal 6, 5.1, 4.2, 3.3, 2.4
            // and 1.5. Once falloff times bounce reaches 1 (for example, 0.3 at bounce 4) the
            // clamp holds damage at 0.
            float segmentDamage = Math.max(0F, baseDamage * (1F - falloff * bounce));
            // There is no hit set across segments, so an entity crossed by two segments is passed
            // to applyDamage once for each.
            for (LivingEntity target : SpellMakerUtil.gatherAlongLine(level, currentPos, segmentEnd, caster)) {
                SpellMakerUtil.applyDamage(level, caster, caster, target, segmentDamage, school, damageOverTime, dotDurationTicks, dotTickInterval);
            }

            // Charges this segment's length against the budget. For example, 40 minus a 12-block
            // first segment leaves 28.
            remainingRange = (float) (remainingRange - currentPos.m_82554_(segmentEnd));
            // A miss has no surface to bounce from, so the chain ends after spending the rest of
            // the range.
            if (hit == null) break;

            if (hit instanceof BlockHitResult blockHit) {
                // Turns the struck face's direction into a unit normal for the reflection.
                Vec3 normal = Vec3.m_82528_(blockHit.m_82434_().m_122436_());
                currentDir = reflect(currentDir, normal);
            } else {
                // entity "bounce": scattered, roughly backward direction
                currentDir = randomEntityBounceDirection(currentDir, level.f_46441_);
            }
            // The 0.05 step keeps the next ray from starting inside the same block or entity box
            // and re-hitting at distance zero. The nudge is not charged to remainingRange.
            currentPos = segmentEnd.m_82549_(currentDir.m_82490_(0.05)); // nudge off the surface
        }

        // Starts the visual at tick 0, using the already-finished list of points.
        drawBeamVisual(level, values, bouncePoints, 0);
    }

    /** Returns either a BlockHitResult or an EntityHitResult (whichever hit first along the ray), or null for a clean miss. */
    private HitResult raycastNext(ServerLevel level, LivingEntity caster, Vec3 from, Vec3 dir, double maxDist, boolean bouncesOffEntities, float beamWidth) {
        // The block ray runs first, and its hit distance becomes the limit for the entity search
        // below.
        Vec3 to = from.m_82549_(dir.m_82490_(maxDist));
        HitResult blockHit = level.m_45547_(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster));
        boolean blockHitFound = blockHit.m_6662_() != HitResult.Type.MISS;
        double blockDist = blockHitFound ? from.m_82554_(blockHit.m_82450_()) : maxDist;

        if (bouncesOffEntities) {
            // Because the entity search stops at the block hit, an entity behind the wall cannot
            // be chosen.
            Vec3 searchEnd = from.m_82549_(dir.m_82490_(blockDist));
            // Searches a box spanning the segment, inflated by beamWidth, for living entities
            // other than the caster that pass the predicate's check.
            EntityHitResult entityHit = ProjectileUtil.m_37304_(level, caster, from, searchEnd,
                    new AABB(from, searchEnd).m_82400_(beamWidth),
                    e -> e instanceof LivingEntity && e != caster && e.m_6084_());
            if (entityHit != null) {
                // Clips the segment against the entity's own box to get the entry point. If the
                // line misses that box, because it was caught only through the beamWidth
                // inflation, the result's own location is used.
                Vec3 impact = entityHit.m_82443_().m_20191_().m_82371_(from, searchEnd).orElse(entityHit.m_82450_());
                return new EntityHitResult(entityHit.m_82443_(), impact);
            }
        }
        // A found entity always wins since it lies no farther than the block. Otherwise the block
        // hit is returned, or null when both rays miss.
        return blockHitFound ? blockHit : null;
    }

    private Vec3 reflect(Vec3 incoming, Vec3 normal) {
        // Standard mirror reflection r = d - 2(d·n)n, renormalised. For example, d = (0.707,
        // -0.707, 0) hitting a floor with n = (0, 1, 0) has dot -0.707 and gives r = (0.707,
        // 0.707, 0).
        double dot = incoming.m_82526_(normal);
        return incoming.m_82546_(normal.m_82490_(2 * dot)).m_82541_();
    }

    /** Redirects the beam in a roughly opposite, scattered direction. */
    private Vec3 randomEntityBounceDirection(Vec3 incomingDir, RandomSource random) {
        // Starts from the exact reverse of the incoming direction.
        Vec3 base = incomingDir.m_82490_(-1);
        // tilt 20-120 degrees away from straight back, at a random azimuth
        double angleRad = Math.toRadians(20 + random.m_188501_() * 100);
        double azimuth = random.m_188501_() * Math.PI * 2;
        // The helper axis is switched when base is nearly vertical, so the cross product below
        // cannot collapse to zero.
        Vec3 arbitrary = Math.abs(base.f_82480_) < 0.99 ? new Vec3(0, 1, 0) : new Vec3(1, 0, 0);
        Vec3 perp1 = base.m_82537_(arbitrary).m_82541_();
        // perp1 and perp2 form a unit basis perpendicular to base, which lets the azimuth pick any
        // point around the cone.
        Vec3 perp2 = base.m_82537_(perp1).m_82541_();
        Vec3 offset = perp1.m_82490_(Math.cos(azimuth)).m_82549_(perp2.m_82490_(Math.sin(azimuth)));
        // Blends the reversed direction with the sideways offset by the cosine and sine of the
        // tilt, giving a unit vector at that angle from straight back.
        return base.m_82490_(Math.cos(angleRad)).m_82549_(offset.m_82490_(Math.sin(angleRad))).m_82541_();
    }

    private void drawBeamVisual(ServerLevel level, ParamValues values, List<Vec3> bouncePoints, int ticksElapsed) {
        // Clamped to at least 1, so the beam is drawn at least once.
        int lifetimeTicks = Math.max(1, values.getInt("beamLifetimeTicks", 3));
        if (ticksElapsed >= lifetimeTicks) return;

        // Both particles are resolved again on every redraw tick.
        ParticleOptions beamParticle = SpellMakerUtil.resolveParticle(values.getResourceLocation("beamParticle", "minecraft:end_rod"));
        ParticleOptions glowParticle = SpellMakerUtil.resolveParticle(values.getResourceLocation("glowParticle", "minecraft:soul_fire_flame"));

        // Walks consecutive point pairs, so a list of n points draws n - 1 segments.
        for (int i = 0; i < bouncePoints.size() - 1; i++) {
            Vec3 a = bouncePoints.get(i);
            Vec3 b = bouncePoints.get(i + 1);
            if (beamParticle != null) {
                // About 3 particles per block, with at least 4 even on very short segments.
                int samples = Math.max(4, (int) (a.m_82554_(b) * 3));
                SpellMakerUtil.spawnParticleLine(level, beamParticle, a, b, samples);
            }
            // Glow appears only at interior bounce points. Point 0 (the eye) is skipped, and the
            // final endpoint is never the start of a pair, so it gets none either.
            if (i > 0 && glowParticle != null) {
                level.m_8767_(glowParticle, a.f_82479_, a.f_82480_, a.f_82481_, 12, 0.3, 0.3, 0.3, 0.02);
            }
        }

        // Redraws the same point list one tick later until ticksElapsed reaches the lifetime.
        DelayedTaskScheduler.schedule(
                () -> drawBeamVisual(level, values, bouncePoints, ticksElapsed + 1), 1);
    }
}
