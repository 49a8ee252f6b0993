/*
 * Runs a held beam that is redrawn once per tick by rescheduling itself: cast fixes the hold
 * length and calls tick at age 0, and each tick schedules the next one with age + 1. The chain
 * ends when age reaches hold or the caster fails the m_6084_ check. Each tick builds a frame from
 * the caster's look vector and draws tributary lines from a ring around the eye to a focus point
 * ahead. It then draws a trunk line from the focus forward to the first block, and damages targets
 * only on ticks where age is a multiple of the damage interval.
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
 * Motif: Convergence Beam — tributary beams run from a ring around the caster to a focus
 * point ahead, where they feed one trunk beam that continues forward until it hits a block.
 * The beam is re-drawn every tick for the hold duration; damage is dealt on interval ticks.
 */
public class ConvergenceBeamSpellTemplate implements SpellMakerTemplate {

    /** Hard ceiling on tributary count — bounds the spawned-line loop. */
    private static final int MAX_TRIBUTARIES = 16;

    @Override public String id() { return "convergence_beam"; }
    @Override public TemplateCategory category() { return TemplateCategory.LASER; }
    @Override public String displayName() { return "Convergence Beam"; }

    @Override
    public List<ParamDef> params() {
        // The template's own parameters come first, and the shared spell-only parameters are
        // appended after them; copying into an ArrayList is what lets addAll work, since the
        // List.of source cannot be changed.
        List<ParamDef> list = new ArrayList<>(List.of(
            ParamDef.particleParam("tributaryParticle", "minecraft:glow", "Tributary Particle"),
            ParamDef.particleParam("trunkParticle", "minecraft:end_rod", "Trunk Beam Particle"),
            ParamDef.schoolParam("school", "irons_spellbooks:evocation", "School"),
            ParamDef.intParam("tributaryCount", 8, "Number of Tributary Beams (capped at 16)"),
            ParamDef.floatParam("ringRadius", 2.0f, "Tributary Spawn Ring Radius"),
            ParamDef.floatParam("convergeDistance", 6.0f, "Distance Ahead Where They Meet"),
            ParamDef.floatParam("trunkRange", 26.0f, "Trunk Beam Range Past the Focus"),
            ParamDef.floatParam("tributaryThickness", 0.3f, "Tributary Collision Thickness"),
            ParamDef.floatParam("tributaryDamage", 2.0f, "Tributary Damage Per Tick"),
            ParamDef.floatParam("trunkThickness", 0.8f, "Trunk Beam Collision Thickness"),
            ParamDef.floatParam("trunkDamage", 7.0f, "Trunk Beam Damage Per Tick"),
            ParamDef.intParam("holdTicks", 16, "How Long the Beam Holds"),
            ParamDef.intParam("damageIntervalTicks", 4, "Damage Interval"),
            ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
            ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
            ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")));
        list.addAll(SpellMakerUtil.spellOnlyParams());
        return list;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        // When the bound spell override reports success, it replaces this whole effect and no beam
        // tick is started.
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) return;
        // Hold is clamped to at least 1, so a zero or negative holdTicks still draws one tick;
        // hold is fixed at cast time, while every other parameter is read again on each tick.
        int hold = Math.max(1, values.getInt("holdTicks", 16));
        tick(level, caster, values, 0, hold);
    }

    private void tick(ServerLevel level, LivingEntity caster, ParamValues values, int age, int hold) {
        // Ends the chain: with hold 16, ages 0 through 15 run, so the beam is drawn 16 times, and
        // it stops early as soon as the caster fails the m_6084_ check.
        if (!caster.m_6084_() || age >= hold) return;

        // Clamped to the range 2 to 16, so 1 becomes 2 and 20 becomes 16; this keeps at least two
        // beams in the ring and bounds the per-tick line loop.
        int tribs = Math.min(MAX_TRIBUTARIES, Math.max(2, values.getInt("tributaryCount", 8)));
        float ringRadius = values.getFloat("ringRadius", 2.0f);
        float  convergeDistance = values.getFloat("convergeDistance", 6.0f);
        float trunkRange = values.getFloat("trunkRange", 26.0f);
        float tribThickness = values.getFloat("tributaryThickness", 0.3f);
        float tribDamage = values.getFloat("tributaryDamage", 2.0f);
        float trunkThickness = values.getFloat("trunkThickness", 0.8f);
        float trunkDamage = values.getFloat("trunkDamage", 7.0f);
        String school = values.getString("school", "irons_spellbooks:evocation");
        ParticleOptions tribParticle = SpellMakerUtil.resolveParticle(values.getResourceLocation("tributaryParticle", "minecraft:glow"));
        ParticleOptions trunkParticle = SpellMakerUtil.resolveParticle(values.getResourceLocation("trunkParticle", "minecraft:end_rod"));
        // Damage ticks are those where age divides evenly by the interval: with interval 4 and
        // hold 16 that is ages 0, 4, 8 and 12, giving four damage passes, while particles are
        // drawn on every tick. An interval of 0 or less is treated as 1.
        boolean dmgTick = age % Math.max(1, values.getInt("damageIntervalTicks", 4)) == 0;

        // Builds the beam frame: right comes from the look axis and world up, with (1,0,0) as a
        // fallback reference when the result is near zero, which happens when looking almost
        // straight up or down; up then completes the frame so the ring faces along the look
        // direction.
        Vec3 axis = caster.m_20154_().m_82541_();
        Vec3 right = axis.m_82537_(new Vec3(0, 1, 0));
        if (right.m_82556_() < 1.0E-4) right = axis.m_82537_(new Vec3(1, 0, 0));
        right = right.m_82541_();
        Vec3 up = right.m_82537_(axis).m_82541_();

        Vec3 eye = caster.m_146892_();
        Vec3 focus = eye.m_82549_(axis.m_82490_(convergeDistance));

        // Shared by the tributaries and the trunk for this tick only, so an entity crossed by
        // several beams is damaged once per damage tick; the set is rebuilt each tick, so the same
        // target can be hit again on the next damage tick.
        Set<LivingEntity> hit = new HashSet<>();

        //Tributary arcs from ring → focus.
        for (int i = 0; i < tribs; i++) {
            // Spaces the tributaries evenly around the ring: with 8 of them the step is 45
            // degrees, so i = 2 gives 90 degrees and places the spawn at eye plus up times
            // ringRadius.
            double angle = i * 2 * Math.PI / tribs;
            Vec3 spawn = eye.m_82549_(right.m_82490_(Math.cos(angle) * ringRadius)).m_82549_(up.m_82490_(Math.sin(angle) * ringRadius));
            // A null particle, from an id that cannot be resolved, skips the drawing but not the
            // damage.
            if (tribParticle != null) SpellMakerUtil.spawnParticleLine(level, tribParticle, spawn, focus, 8);
            if (dmgTick) {
                for (LivingEntity t : SpellMakerUtil.gatherAlongLine(level, spawn, focus, caster, tribThickness)) {
                    if (hit.add(t)) SpellMakerUtil.applyDamage(level, caster, caster, t, tribDamage, school, values);
                }
            }
        }

        //Trunk from focus forward.
        Vec3 trunkEnd = focus.m_82549_(axis.m_82490_(trunkRange));
        // Traces the trunk against block colliders, ignoring fluids, from the focus out to full
        // range; on any hit other than MISS, the end is pulled back to the hit location so the
        // beam stops at the block.
        HitResult blockHit = level.m_45547_(new ClipContext(
            focus, trunkEnd, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster));
        if (blockHit.m_6662_() != HitResult.Type.MISS) trunkEnd = blockHit.m_82450_();
        if (trunkParticle != null) {
            // Uses three points per block with a floor of 10, so a 26-block trunk gets 78 points
            // and a 2-block trunk still gets 10.
            SpellMakerUtil.spawnParticleLine(level, trunkParticle, focus, trunkEnd, Math.max(10, (int) (focus.m_82554_(trunkEnd) * 3)));
        }
        if (dmgTick) {
            // The hit set skips trunk targets already hit by a tributary this tick, so those take
            // tributaryDamage rather than trunkDamage.
            for (LivingEntity t : SpellMakerUtil.gatherAlongLine(level, focus, trunkEnd, caster, trunkThickness)) {
                if (hit.add(t)) SpellMakerUtil.applyDamage(level, caster, caster, t, trunkDamage, school, values);
            }
        }

        // Reschedules one tick later with the same values and hold; this is the only way the beam
        // keeps running after cast returns.
        DelayedTaskScheduler.schedule(() -> tick(level, caster, values, age + 1, hold), 1);
    }
}
