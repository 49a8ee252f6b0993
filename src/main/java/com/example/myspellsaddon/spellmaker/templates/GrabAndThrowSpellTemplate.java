/*
 * Picks the nearest living entity within grab range, gives it a small upward velocity, and after a
 * wind-up launches it along the direction the caster was looking when the spell was cast. track
 * then follows the flight one tick at a time and damages bystanders near the thrown entity on each
 * step. This continues until the entity counts as settled or the flight limit runs out. Only the
 * settled case reaches impact, which deals full damage to the thrown entity and 60 percent to
 * those around it.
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
import net.minecraft.world.phys.Vec3;

/**
 * Grab & Throw — the nearest enemy is held in place for a short wind-up, then thrown
 * along the caster's look direction under real gravity (not a scripted trajectory).
 * Anything it passes through takes damage, and when it stops or lands it takes impact
 * damage while enemies around it take a reduced share.
 */
public class GrabAndThrowSpellTemplate implements SpellMakerTemplate {

    /**
     * track stops after 40 steps, ticks 0 through 39. If that limit ends the flight, no impact
     * damage is dealt.
     */
    private static final int MAX_FLIGHT_TICKS = 40;

    @Override
    public String id() {
        return "grab_and_throw";
    }

    @Override
    public TemplateCategory category() {
        return TemplateCategory.COMBO;
    }

    @Override
    public String displayName() {
        return "Grab & Throw";
    }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> p = new ArrayList<>(List.of(
                ParamDef.particleParam("particle",                "minecraft:crit",     "Throw Particle"),
                ParamDef.particleParam("impactParticle",          "minecraft:explosion", "Impact Particle"),
                ParamDef.schoolParam("school",                    "irons_spellbooks:nature", "School"),
                ParamDef.floatParam("grabRange",                   4.0f,  "Grab Range"),
                ParamDef.intParam("windupTicks",                   6,     "Wind-Up Before the Throw"),
                ParamDef.floatParam("throwSpeed",                  1.6f,  "Throw Speed (blocks/tick)"),
                ParamDef.floatParam("throwLift",                   0.35f, "Upward Angle on the Throw"),
                ParamDef.floatParam("passThroughDamage",           5.0f,  "Damage to Things It Bowls Through"),
                ParamDef.floatParam("passThroughRadius",           1.2f,  "Bowl-Through Contact Radius"),
                ParamDef.floatParam("impactDamage",                10.0f, "Damage on the Thrown Enemy at the End"),
                ParamDef.floatParam("impactRadius",                 3.0f,  "End-Impact Crater Radius"),
                ParamDef.boolParam("damageOverTime",               false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks",              60,    "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval",               10,    "DoT Tick Interval (ticks)")
        ));
        p.addAll(SpellMakerUtil.spellOnlyParams());
        return p;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) return;

        LivingEntity target = SpellMakerUtil.findNearestLiving(level, caster.m_20182_(),
                values.getFloat("grabRange", 4f), caster);
        // Nothing is thrown when the search finds no entity within grabRange.
        if (target == null) return;

        // The direction is taken now, not at launch, so turning during the wind-up does not change
        // the throw.
        Vec3 launchDir = caster.m_20154_();
        // Grab: freeze them mid-air briefly so the wind-up reads visually.
        target.m_20334_(0, 0.05, 0);
        target.f_19864_ = true;

        // The wind-up is floored at 1 tick, so launch always runs after at least one scheduler
        // delay.
        int windup = Math.max(1, values.getInt("windupTicks", 6));
        DelayedTaskScheduler.schedule(
                () -> launch(level, caster, values, target, launchDir),
                windup);
    }

    private void launch(ServerLevel level, LivingEntity caster, ParamValues values, LivingEntity target, Vec3 launchDir) {
        // If either the caster or the grabbed entity fails this check after the wind-up, the throw
        // is dropped entirely.
        if (!caster.m_6084_() || !target.m_6084_()) return;

        // Speed is floored at 0.1. Lift is added to the vertical part of the captured direction
        // before the vector goes through m_82541_ and then m_82490_ with speed.
        float speed = Math.max(0.1f, values.getFloat("throwSpeed", 1.6f));
        float lift = values.getFloat("throwLift", 0.35f);
        // Raw physics throw — gravity does the rest. Not a scripted curve.
        Vec3 velocity = new Vec3(launchDir.f_82479_, launchDir.f_82480_ + lift, launchDir.f_82481_).m_82541_().m_82490_(speed);

        target.m_20256_(velocity);
        target.f_19864_ = true;

        // Tracking starts in the same call that sets the velocity, with ticks at 0.
        track(level, caster, values, target, 0);
    }

    private void track(ServerLevel level, LivingEntity caster, ParamValues values, LivingEntity thrown, int ticks) {
        if (!caster.m_6084_() || !thrown.m_6084_() || ticks >= MAX_FLIGHT_TICKS) return;

        float ptDamage = values.getFloat("passThroughDamage", 5f);
        float ptRadius = values.getFloat("passThroughRadius", 1.2f);
        String school = values.getString("school", "irons_spellbooks:nature");

        ParticleOptions particle = SpellMakerUtil.resolveParticle(
                values.getResourceLocation("particle", "minecraft:crit"));

        // The position is read again on every step, so damage and particles follow the entity's
        // actual path.
        Vec3 here = thrown.m_20182_();
        if (particle != null) {
            level.m_8767_(particle, here.f_82479_, here.f_82480_ + 0.3, here.f_82481_,
                    3, 0.1, 0.1, 0.1, 0.01);
        }

        // Bowl through anything in the path
        for (LivingEntity bystander : SpellMakerUtil.gatherInRadius(level, here, ptRadius, caster)) {
            // The thrown entity is excluded from its own bowl-through damage by identity.
            if (bystander == thrown) continue;
            // No record of who was hit is kept, so a bystander who stays within ptRadius takes
            // ptDamage on every step.
            SpellMakerUtil.applyDamage(level, caster, caster, bystander, ptDamage, school, values);
        }

        // The entity counts as settled when m_165925_ of its velocity is below 0.02 or m_20096_
        // returns true.
        boolean grounded = thrown.m_20184_().m_165925_() < 0.02 || thrown.m_20096_();
        // Because of the ticks > 2 guard, the checks at ticks 0, 1 and 2 never end the flight, so
        // a throw that starts on the ground or moving slowly does not end at once.
        if (grounded && ticks > 2) {
            impact(level, caster, values, thrown);
            return;
        }

        // Each step schedules the next one a tick later until one of the end conditions is met.
        DelayedTaskScheduler.schedule(
                () -> track(level, caster, values, thrown, ticks + 1),
                1);
    }

    private void impact(ServerLevel level, LivingEntity caster, ParamValues values, LivingEntity thrown) {
        // impact does not repeat the liveness checks; it runs within the same step in which track
        // has just checked both entities.
        float impactDamage = values.getFloat("impactDamage", 10f);
        float impactRadius = values.getFloat("impactRadius", 3f);
        String school = values.getString("school", "irons_spellbooks:nature");

        ParticleOptions impactParticle = SpellMakerUtil.resolveParticle(
                values.getResourceLocation("impactParticle", "minecraft:explosion"));
        Vec3 at = thrown.m_20182_();
        if (impactParticle != null) {
            level.m_8767_(impactParticle, at.f_82479_, at.f_82480_ + 0.3, at.f_82481_,
                    12, impactRadius * 0.3, 0.2, impactRadius * 0.3, 0.05);
        }

        // The thrown entity takes the full impactDamage directly, whether or not it is inside the
        // gathered radius.
        SpellMakerUtil.applyDamage(level, caster, caster, thrown, impactDamage, school, values);
        for (LivingEntity bystander : SpellMakerUtil.gatherInRadius(level, at, impactRadius, caster)) {
            if (bystander == thrown) continue;
            // Bystanders take 60 percent of impactDamage, so the default of 10 gives them 6. The
            // thrown entity is skipped here because it already took the full 10 above.
            SpellMakerUtil.applyDamage(level, caster, caster, bystander, impactDamage * 0.6f, school, values);
        }
    }
}
