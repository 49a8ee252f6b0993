/*
 * Runs a two-bolt projectile as a chain of one-tick steps. cast first clips a ray from the
 * caster's eye along the look against block colliders, ignoring fluids, to fix the flight length.
 * It then starts travelTick with two empty hit sets. Each step advances a shared center along
 * forward, places bolt A and bolt B on opposite sides of an orbit around it, and draws their
 * segments and the optional link. It then damages newly touched entities and schedules the next
 * step with the same sets and length and age + 1. Parameters are re-read from values on every
 * step.
 */
package com.example.myspellsaddon.spellmaker.templates;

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
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * UNIQUE template "Binary Star Bolts": two bolts travel forward in a straight line
 * while orbiting a shared center on opposite sides. Partway through the flight
 * ({@code swapProgressFraction}) their orbit radii swap, so the two bolts
 * intertwine. Each bolt pierces and damages every entity at most once per flight.
 * The flight ends at the first block along the caster's look or at max range.
 */
public class BinaryStarBoltsSpellTemplate implements SpellMakerTemplate {

    @Override public String id() { return "binary_star_bolts"; }
    @Override public TemplateCategory category() { return TemplateCategory.UNIQUE; }
    @Override public String displayName() { return "Binary Star Bolts"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> p = new ArrayList<>(List.of(
                ParamDef.particleParam("boltAParticle",     "minecraft:end_rod",          "Bolt A Particle"),
                ParamDef.particleParam("boltBParticle",     "minecraft:soul_fire_flame",  "Bolt B Particle"),
                ParamDef.particleParam("linkParticle",      "minecraft:electric_spark",   "Link Line Particle"),
                ParamDef.schoolParam(  "school",            "irons_spellbooks:evocation", "School"),
                ParamDef.floatParam(   "maxRange",          25.0F,                        "Max Travel Distance"),
                ParamDef.floatParam(   "forwardSpeed",      1.4F,                         "Forward Travel Speed (blocks/tick)"),
                ParamDef.floatParam(   "closeOrbitRadius",  0.6F,                         "Close Orbit Radius"),
                ParamDef.floatParam(   "wideOrbitRadius",   2.2F,                         "Wide Orbit Radius"),
                ParamDef.floatParam(   "orbitSpinSpeed",    25.0F,                        "Orbit Spin Speed (deg/tick)"),
                ParamDef.floatParam(   "swapProgressFraction", 0.5F,                      "Fraction of Flight Where Radii Swap (0-1)"),
                ParamDef.floatParam(   "boltCollisionThickness", 0.3F,                    "Bolt Collision Thickness"),
                ParamDef.floatParam(   "damage",            8.0F,                         "Damage Per Bolt (piercing, once per flight)"),
                ParamDef.boolParam(    "drawLink",          true,                         "Draw a Connecting Line Between the Two Bolts"),
                ParamDef.boolParam(    "damageOverTime",    false,                        "Damage Over Time"),
                ParamDef.intParam(     "dotDurationTicks",  60,                           "DoT Duration (ticks)"),
                ParamDef.intParam(     "dotTickInterval",   10,                           "DoT Tick Interval (ticks)")
        ));
        p.addAll(SpellMakerUtil.spellOnlyParams());
        return p;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) return;

        Vec3  centerOrigin = caster.m_146892_();
        Vec3  forward      = caster.m_20154_();
        float maxRange      = values.getFloat("maxRange", 25.0F);

        HitResult blockHit = level.m_45547_(new ClipContext(
                centerOrigin,
                centerOrigin.m_82549_(forward.m_82490_(maxRange)),
                ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE,
                caster));
        // The flight length is the distance to the block hit, or maxRange on a miss. A block right
        // at the eye gives 0, and the first travelTick then returns at once.
        double actualMaxDist = blockHit.m_6662_() != HitResult.Type.MISS
                ? centerOrigin.m_82554_(blockHit.m_82450_())
                : maxRange;

        // Each bolt gets its own set, so one entity can be hit once by A and once by B, taking at
        // most twice the damage per flight.
        travelTick(level, caster, values, centerOrigin, forward,
                actualMaxDist, 0, 0,
                new HashSet<>(), new HashSet<>());
    }

    private void travelTick(ServerLevel level, LivingEntity caster, ParamValues values,
                            Vec3 centerOrigin, Vec3 forward, double actualMaxDist,
                            double traveledSoFar, int age,
                            Set<LivingEntity> hitByA, Set<LivingEntity> hitByB) {

        // Ends the chain when the caster is no longer alive or the center has reached the end.
        // Because nextTraveled is capped at actualMaxDist, the last moving step lands exactly on
        // it and the following call stops here. Example: a length of 25 at speed 1.4 takes 18
        // moving steps, the last one covering 1.2 blocks.
        if (!caster.m_6084_() || traveledSoFar >= actualMaxDist) return;

        // forwardSpeed is floored at 0.05 so the center always advances and the chain ends. The
        // other values are used unclamped.
        float forwardSpeed         = Math.max(0.05F, values.getFloat("forwardSpeed", 1.4F));
        float closeRadius          = values.getFloat("closeOrbitRadius", 0.6F);
        float wideRadius           = values.getFloat("wideOrbitRadius", 2.2F);
        float orbitSpinSpeed       = values.getFloat("orbitSpinSpeed", 25.0F);
        float swapProgressFraction = values.getFloat("swapProgressFraction", 0.5F);
        float boltCollisionThickness = values.getFloat("boltCollisionThickness", 0.3F);
        float damage               = values.getFloat("damage", 8.0F);
        String school              = values.getString("school", "irons_spellbooks:evocation");
        boolean drawLink           = values.getBoolean("drawLink", true);

        // Stable orthonormal basis for the orbit plane perpendicular to forward
        Vec3 arbitrary = Math.abs(forward.f_82480_) < 0.99 ? new Vec3(0, 1, 0) : new Vec3(1, 0, 0);
        // The helper vector switches to the x axis when forward is nearly vertical, because a
        // cross product with a nearly parallel vector would be close to zero and unstable to
        // normalize. right and up are then perpendicular to forward and to each other.
        Vec3 right = forward.m_82537_(arbitrary).m_82541_();
        Vec3 up    = forward.m_82537_(right).m_82541_();

        // This tick's center advance (straight forward); the bolts orbit around the advancing center.
        double nextTraveled = Math.min(actualMaxDist, traveledSoFar + forwardSpeed);
        double currentTraveled = traveledSoFar;
        Vec3 currentCenter = centerOrigin.m_82549_(forward.m_82490_(currentTraveled));
        Vec3 nextCenter    = centerOrigin.m_82549_(forward.m_82490_(nextTraveled));

        // Progress is measured at the end of this step. Example with length 25, speed 1.4 and
        // fraction 0.5: the step from 11.2 to 12.6 gives 0.504, so it is the first step with
        // swapped radii. A fraction of 0 or less swaps from the start, and one above 1 never
        // swaps.
        float progressFraction = (float) (nextTraveled / actualMaxDist);
        boolean afterSwap = progressFraction >= swapProgressFraction;
        float aRadius = afterSwap ? wideRadius  : closeRadius;
        float bRadius = afterSwap ? closeRadius : wideRadius;

        // age counts steps, so the orbit angle grows by orbitSpinSpeed degrees per step. B sits
        // half a turn from A, so the two bolts stay opposite.
        double angle  = Math.toRadians(age * orbitSpinSpeed);
        double angleB = angle + Math.PI;

        Vec3 offsetA = right.m_82490_(Math.cos(angle) * aRadius)
                .m_82549_(up.m_82490_(Math.sin(angle) * aRadius));
        Vec3 offsetB = right.m_82490_(Math.cos(angleB) * bRadius)
                .m_82549_(up.m_82490_(Math.sin(angleB) * bRadius));

        // Start points use the radius in effect at the end of the previous tick, so only the swap
        // tick draws a radial jump between the radii.
        boolean prevAfterSwap = (float) (traveledSoFar / actualMaxDist) >= swapProgressFraction;
        // In the example above, the step from 11.2 gives 0.448 here, so its start points still use
        // the pre-swap radii while its end points use the swapped ones.
        Vec3 currentA = currentCenter.m_82549_(
                right.m_82490_(Math.cos(angle) * (prevAfterSwap ? wideRadius : closeRadius))
                     .m_82549_(up.m_82490_(Math.sin(angle) * (prevAfterSwap ? wideRadius : closeRadius))));
        Vec3 nextA = nextCenter.m_82549_(offsetA);
        // B mirrors A: its start point uses the previous tick's radius, the wide one before the swap
        // and the close one after.
        Vec3 currentB = currentCenter.m_82549_(
                right.m_82490_(Math.cos(angleB) * (prevAfterSwap ? closeRadius : wideRadius))
                     .m_82549_(up.m_82490_(Math.sin(angleB) * (prevAfterSwap ? closeRadius : wideRadius))));
        Vec3 nextB = nextCenter.m_82549_(offsetB);

        ParticleOptions particleA = SpellMakerUtil.resolveParticle(values.getResourceLocation("boltAParticle", "minecraft:end_rod"));
        ParticleOptions particleB = SpellMakerUtil.resolveParticle(values.getResourceLocation("boltBParticle", "minecraft:soul_fire_flame"));
        ParticleOptions linkParticle = SpellMakerUtil.resolveParticle(values.getResourceLocation("linkParticle", "minecraft:electric_spark"));

        // A particle that resolves to null only skips its drawing; collision and damage below
        // still run.
        if (particleA != null) SpellMakerUtil.spawnParticleLine(level, particleA, currentA, nextA, 4);
        if (particleB != null) SpellMakerUtil.spawnParticleLine(level, particleB, currentB, nextB, 4);
        if (drawLink && linkParticle != null) {
            SpellMakerUtil.spawnParticleLine(level, linkParticle, nextA, nextB, 5);
        }

        // Independent collision + piercing per bolt — both deal damage, once per flight each
        for (LivingEntity target : SpellMakerUtil.gatherAlongLine(level, currentA, nextA, caster, boltCollisionThickness)) {
            // add returns false for an entity already in the set, so contact on later steps deals
            // no further damage from that bolt.
            if (hitByA.add(target)) {
                SpellMakerUtil.applyDamage(level, caster, caster, target, damage, school, values);
            }
        }
        for (LivingEntity target : SpellMakerUtil.gatherAlongLine(level, currentB, nextB, caster, boltCollisionThickness)) {
            if (hitByB.add(target)) {
                SpellMakerUtil.applyDamage(level, caster, caster, target, damage, school, values);
            }
        }

        // The same hit sets are passed on so the once-per-flight rule covers every step. The next
        // step runs one tick later, starting from nextTraveled with age + 1.
        DelayedTaskScheduler.schedule(() ->
                travelTick(level, caster, values, centerOrigin, forward, actualMaxDist,
                        nextTraveled, age + 1, hitByA, hitByB), 1);
    }
}
