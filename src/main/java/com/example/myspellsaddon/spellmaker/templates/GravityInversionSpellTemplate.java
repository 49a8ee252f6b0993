/*
 * Builds the Gravity Inversion spell: cast picks a targeted point, records the UUIDs of the living
 * entities inside the radius, and starts hold. Hold then reschedules itself one tick later through
 * DelayedTaskScheduler, each time with the age one higher. Every step lifts the recorded entities
 * until the age reaches holdTicks; that last step pushes them down and applies the slam damage
 * instead. The same caught set and ParamValues are shared by every step, so only entities present
 * at cast time are ever affected.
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
import java.util.UUID;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Gravity Inversion. Briefly levitates every enemy in a sphere around the targeted point,
 * then drives them downward on release for bonus damage.
 */
public class GravityInversionSpellTemplate implements SpellMakerTemplate {

    @Override public String id() { return "gravity_inversion"; }
    @Override public TemplateCategory category() { return TemplateCategory.UNIQUE; }
    @Override public String displayName() { return "Gravity Inversion"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> p = new ArrayList<>(List.of(
            // Separate particles for the lift (each tick) and the drop (on release).
            ParamDef.particleParam("liftParticle", "minecraft:end_rod", "Lift Particle"),
            ParamDef.particleParam("dropParticle", "minecraft:poof", "Drop Particle"),
            ParamDef.schoolParam("school", "irons_spellbooks:evocation", "School"),
            ParamDef.floatParam("aimRange", 20f, "Aim Range"),
            ParamDef.floatParam("radius", 5f, "Field Radius"),
            ParamDef.intParam("holdTicks", 40, "How Long Targets Are Held Airborne"),
            ParamDef.floatParam("liftVelocity", 0.35f, "Upward Velocity Held Each Tick"),
            ParamDef.floatParam("slamDamage", 6f, "Bonus Damage on Release"),
            // Bonus Parameters — Damage over Time
            ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
            ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
            ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")
        ));
        // Shared spell-only parameters follow the template's own on a mutable list.
        p.addAll(SpellMakerUtil.spellOnlyParams());
        return p;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) return;

        // The centre is fixed at cast, and every later hold step searches around this same point.
        Vec3 center = SpellMakerUtil.getTargetedPoint(level, caster, values.getFloat("aimRange", 20f));
        float radius = values.getFloat("radius", 5f);

        // Snapshot who's caught up front; only these entities are lifted and slammed later.
        Set<UUID> caught = new HashSet<>();
        for (LivingEntity e : SpellMakerUtil.gatherInRadius(level, center, radius, caster)) {
            caught.add(e.m_20148_());
        }
        // With nobody caught, no hold step is ever scheduled.
        if (caught.isEmpty()) return;

        // With holdTicks 40, the lift runs at ages 0 to 39 and the release at age 40, so hold is
        // called 41 times; the clamp guarantees at least one lift step.
        int holdTicks = Math.max(1, values.getInt("holdTicks", 40));
        // The first step runs immediately inside cast; later steps come from the scheduler.
        hold(level, caster, values, center, caught, 0, holdTicks);
    }

    /** One hold step per tick: lifts the caught targets, and once holdTicks is reached drives
     *  them downward and applies the slam damage. */
    private void hold(ServerLevel level, LivingEntity caster, ParamValues values, Vec3 center, Set<UUID> caught, int age, int holdTicks) {
        // If the caster dies, the chain stops without a release, so targets are never driven down
        // or slam-damaged.
        if (!caster.m_6084_() || caught.isEmpty()) return;

        float radius = values.getFloat("radius", 5f) + 4f; // re-find loosely — they'll have drifted up
        // Release is chosen purely by age, not by whether targets have left the ground.
        boolean releasing = age >= holdTicks;
        float liftVel = values.getFloat("liftVelocity", 0.35f);
        float slamDamage = values.getFloat("slamDamage", 6f);
        String school = values.getString("school", "irons_spellbooks:evocation");
        ParticleOptions liftParticle = SpellMakerUtil.resolveParticle(
            values.getResourceLocation("liftParticle", "minecraft:end_rod"));
        ParticleOptions dropParticle = SpellMakerUtil.resolveParticle(
            values.getResourceLocation("dropParticle", "minecraft:poof"));

        // The box is widened by the extra 4 and raised a further 10 above the centre: with radius
        // 5 it spans 9 blocks horizontally each way, from 9 below to 19 above the centre.
        for (LivingEntity target : level.m_6443_(LivingEntity.class,
            new AABB(
                center.f_82479_ - radius, center.f_82480_ - radius, center.f_82481_ - radius,
                center.f_82479_ + radius, center.f_82480_ + radius + 10, center.f_82481_ + radius),
            e -> e != caster && e.m_6084_() && caught.contains(e.m_20148_()))) {

            if (releasing) {
                if (dropParticle != null) {
                    level.m_8767_(dropParticle,
                        target.m_20185_(), target.m_20186_(), target.m_20189_(), 8, 0.2, 0.2, 0.2, 0.02);
                }
                // Horizontal velocity is kept and vertical velocity is set to -0.4, whatever the
                // lift speed was.
                target.m_20334_(target.m_20184_().f_82479_, -0.4, target.m_20184_().f_82481_);
                target.f_19864_ = true;
                // A zero or negative slamDamage skips only the damage; targets are still driven
                // down.
                if (slamDamage > 0) {
                    SpellMakerUtil.applyDamage(level, caster, caster, target, slamDamage, school, values);
                }
            } else {
                Vec3 v = target.m_20184_();
                // Horizontal drift is damped to 60% each tick, and the upward speed is held at
                // liftVel so it does not build up over the hold.
                target.m_20334_(v.f_82479_ * 0.6, liftVel, v.f_82481_ * 0.6);
                target.f_19789_ = 0;
                target.f_19864_ = true;
                if (liftParticle != null) {
                    level.m_8767_(liftParticle,
                        target.m_20185_(), target.m_20186_(), target.m_20189_(), 3, 0.15, 0.3, 0.15, 0.01);
                }
            }
        }

        if (releasing) return; // release is one-shot

        // Each non-final step queues the next one tick later with age plus one and the same caught
        // set.
        DelayedTaskScheduler.schedule(
            () -> hold(level, caster, values, center, caught, age + 1, holdTicks), 1);
    }
}
