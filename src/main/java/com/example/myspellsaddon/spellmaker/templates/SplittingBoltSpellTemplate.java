/*
 * Fires a straight bolt that stops at blocks, advances one segment per tick and forks once into
 * two horizontal branches. cast starts bolt from the eye position with step 0 and splitting
 * allowed. Each bolt call damages along its segment, then stops, forks into two child chains with
 * splitting disabled, or reschedules itself further along. The parent and both children share one
 * hit set and carry one step count, so each target is damaged at most once per cast.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;
import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;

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

/** A bolt that forks into two diverging paths partway through its flight. */
public class SplittingBoltSpellTemplate implements SpellMakerTemplate {

    /** Safety cap on how many steps a bolt chain may take, counted across forks. */
    private static final int MAX_BOLT_STEPS = 60;

    @Override public String id() { return "splitting_bolt"; }
    @Override public String displayName() { return "Splitting Bolt"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> p = new ArrayList<>(List.of(
                ParamDef.particleParam("particle", "minecraft:crit", "Bolt Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:evocation", "School"),
                ParamDef.floatParam("range", 20f, "Range Per Bolt"),
                ParamDef.floatParam("boltSpeed", 1.4f, "Bolt Speed (blocks/tick)"),
                ParamDef.floatParam("splitDistance", 6f, "Distance Before the Bolt Forks"),
                ParamDef.floatParam("splitAngleDegrees", 25f, "Angle Each Child Diverges By"),
                ParamDef.floatParam("collisionThickness", 0.5f, "Bolt Collision Thickness"),
                ParamDef.floatParam("damage", 6f, "Damage Per Hit"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")));
        p.addAll(SpellMakerUtil.spellOnlyParams());
        return p;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) return;

        Vec3 dir = caster.m_20154_().m_82541_();
        bolt(level, caster, values, caster.m_146892_(), dir, 0.0, 0, true, new HashSet<>());
    }

    /** Recursive step - advances one bolt path, then at the split distance forks into two child paths. */
    private void bolt(ServerLevel level, LivingEntity caster, ParamValues values,
                              Vec3 origin, Vec3 dir, double traveled, int step,
                              boolean canSplit, Set<LivingEntity> hit) {
        // step carries over into the children, so the 60-step cap bounds the parent's steps plus
        // each child's; at the 0.05 speed floor it ends a path after about 3 blocks.
        if (!caster.m_6084_() || step >= MAX_BOLT_STEPS) return;

        float range = values.getFloat("range", 20f);
        float speed = Math.max(0.05f, values.getFloat("boltSpeed", 1.4f));
        float thickness = Math.max(0.05f, values.getFloat("collisionThickness", 0.5f));
        float splitDistance = values.getFloat("splitDistance", 6f);
        ParticleOptions particle = SpellMakerUtil.resolveParticle(
                values.getResourceLocation("particle", "minecraft:crit"));

        // A child restarts traveled at 0 from the fork point, so it gets its own full range on top
        // of the parent's distance.
        double next = Math.min(range, traveled + speed);
        Vec3 a = origin.m_82549_(dir.m_82490_(traveled));
        Vec3 b = origin.m_82549_(dir.m_82490_(next));

        if (particle != null) SpellMakerUtil.spawnParticleLine(level, particle, a, b, 3);

        float damage = values.getFloat("damage", 6f);
        String school = values.getString("school", "irons_spellbooks:evocation");
        HitResult blockHit = level.m_45547_(new ClipContext(a, b, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster));
        // The damage line is cut at the block hit, so targets behind a wall are not reached.
        Vec3 end = blockHit.m_6662_() != HitResult.Type.MISS ? blockHit.m_82450_() : b;
        for (LivingEntity target : SpellMakerUtil.gatherAlongLine(level, a, end, caster, thickness)) {
            // add returns false for an entity already hit by the parent or by either child.
            if (hit.add(target)) {
                SpellMakerUtil.applyDamage(level, caster, caster, target, damage, school, values);
            }
        }

        // Stop this path if it hit a block or ran out of range.
        // A segment that meets a block still damages what it crossed before the path stops, and no
        // fork spawns after a block hit.
        if (blockHit.m_6662_() != HitResult.Type.MISS || next >= range) return;

        // The test uses next, so the fork comes at the end of the first segment reaching
        // splitDistance; speed 1.4 and split 6 fork at 7.0 blocks. A splitDistance at or beyond
        // range never forks, because the range check above returns first.
        if (canSplit && next >= splitDistance) {
            double angleRad = Math.toRadians(values.getFloat("splitAngleDegrees", 25f));
            // Split the path horizontally around the current heading, one child left, one right.
            Vec3 dirA = new Vec3(
                    dir.f_82479_ * Math.cos(angleRad) - dir.f_82481_ * Math.sin(angleRad), dir.f_82480_,
                    dir.f_82479_ * Math.sin(angleRad) + dir.f_82481_ * Math.cos(angleRad));
            // Rotating by -angle mirrors dirA; both keep the vertical component and, being
            // rotations, the original length.
            Vec3 dirB = new Vec3(
                    dir.f_82479_ * Math.cos(-angleRad) - dir.f_82481_ * Math.sin(-angleRad), dir.f_82480_,
                    dir.f_82479_ * Math.sin(-angleRad) + dir.f_82481_ * Math.cos(-angleRad));

            // The fork point is the parent's segment end b; both children are scheduled for the
            // next tick with canSplit false, so they never fork again.
            Vec3 forkOrigin = origin.m_82549_(dir.m_82490_(next));
            DelayedTaskScheduler.schedule(
                    () -> bolt(level, caster, values, forkOrigin, dirA, 0.0, step + 1, false, hit), 1);
            DelayedTaskScheduler.schedule(
                    () -> bolt(level, caster, values, forkOrigin, dirB, 0.0, step + 1, false, hit), 1);
        } else {
            // A continuing path keeps origin and dir fixed and only advances traveled, so the bolt
            // flies straight.
            DelayedTaskScheduler.schedule(
                    () -> bolt(level, caster, values, origin, dir, next, step + 1, canSplit, hit), 1);
        }
    }
}
