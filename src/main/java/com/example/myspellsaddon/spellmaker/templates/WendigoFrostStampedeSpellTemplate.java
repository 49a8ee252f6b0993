/*
 * Launches one independent charge per spike on the cast tick, each reschedules itself and carries
 * its own direction and hit set. On every tick a charge moves its tip a fraction of the way along
 * its line, damages new entities near the tip, then reschedules itself one tick later. When age
 * reaches the duration it impales instead and stops. Parameters are reread from values on every
 * tick rather than cached at cast.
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
import net.minecraft.world.phys.Vec3;

/**
 * Wendigo Frost Stampede (Mythic) — fans a set of antler spikes out from the
 * caster in a horizontal cone. Each antler tip travels {@code chargeDistance}
 * in a straight line over {@code chargeDurationTicks}, hitting each entity it
 * passes through once with {@code chargeDamage}, and at the end impales
 * everything around the tip with {@code impaleDamage}.
 */
public class WendigoFrostStampedeSpellTemplate implements SpellMakerTemplate {

    private static final int MAX_SPIKE_COUNT = 32;

    @Override
    public String id() {
        return "wendigo_frost_stampede";
    }

    @Override
    public TemplateCategory category() {
        return TemplateCategory.MYTHIC;
    }

    @Override
    public String displayName() {
        return "Wendigo Frost Stampede";
    }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> p = new java.util.ArrayList<>(List.of(
                ParamDef.particleParam("antlerParticle", "minecraft:snowflake", "Antler Trail Particle"),
                ParamDef.particleParam("impaleParticle", "minecraft:crit", "Impale Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:ice", "School"),
                ParamDef.intParam("spikeCount", 7, "Antler Spike Count"),
                ParamDef.floatParam("coneAngleDegrees", 70.0f, "Spread Cone Angle"),
                ParamDef.floatParam("chargeDistance", 8.0f, "Distance Each Antler Charges Forward"),
                ParamDef.intParam("chargeDurationTicks", 12, "Charge Duration Before Impale (ticks)"),
                ParamDef.floatParam("chargeDamage", 2.0f, "Damage to Anything Struck While Charging"),
                ParamDef.floatParam("impaleDamage", 10.0f, "Final Impale Damage"),
                ParamDef.floatParam("collisionRadius", 1.0f, "Antler Tip Collision Thickness"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")
        ));
        p.addAll(SpellMakerUtil.spellOnlyParams());
        return p;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) {
            return;
        }

        // Spikes start one block above the caster's feet and fly level. Only the horizontal
        // heading of the look vector is used, so looking up or down does not tilt them.
        Vec3 origin = caster.m_20182_().m_82520_(0, 1.0, 0);
        Vec3 look = caster.m_20154_();
        double baseAngle = Math.atan2(look.f_82481_, look.f_82479_);
        // Spike count is clamped to [1, 32] and charge duration is floored at 1, which also keeps
        // the later division by duration from hitting zero.
        int count = Math.min(MAX_SPIKE_COUNT, Math.max(1, values.getInt("spikeCount", 7)));
        double coneRad = Math.toRadians(values.getFloat("coneAngleDegrees", 70.0f));
        int durationTicks = Math.max(1, values.getInt("chargeDurationTicks", 12));

        for (int i = 0; i < count; i++) {
            // t spreads spikes evenly from one cone edge to the other, and a single spike uses
            // 0.5, straight ahead. Example: 7 spikes over 70 degrees sit every 70/6 ≈ 11.7
            // degrees, from -35 to +35 around the heading.
            double t = count == 1 ? 0.5 : (double) i / (count - 1);
            double angle = baseAngle - coneRad / 2.0 + coneRad * t;
            Vec3 dir = new Vec3(Math.cos(angle), 0, Math.sin(angle));
            // Each spike gets its own set, so a target struck by several spikes takes charge
            // damage from each of them.
            Set<LivingEntity> alreadyHit = new HashSet<>();
            charge(level, caster, values, origin, dir, durationTicks, 0, alreadyHit);
        }
    }

    private void charge(ServerLevel level, LivingEntity caster, ParamValues values, Vec3 origin, Vec3 dir,
                        int durationTicks, int age, Set<LivingEntity> alreadyHit) {
        // If the caster dies mid-charge, the spike ends without its impale.
        if (!caster.m_6084_()) {
            return;
        }

        float chargeDistance = values.getFloat("chargeDistance", 8.0f);
        // Progress is age over duration, capped at 1. With distance 8 and duration 12, age 3 puts
        // the tip 2 blocks out, and age 0 leaves it at the origin.
        float progress = Math.min(1.0f, (float) age / durationTicks);
        Vec3 tipPos = origin.m_82549_(dir.m_82490_(chargeDistance * progress));

        ParticleOptions antlerParticle = SpellMakerUtil.resolveParticle(
                values.getResourceLocation("antlerParticle", "minecraft:snowflake"));
        if (antlerParticle != null) {
            level.m_8767_(antlerParticle, tipPos.f_82479_, tipPos.f_82480_, tipPos.f_82481_, 6, 0.15, 0.15, 0.15, 0.01);
        }

        float collisionRadius = values.getFloat("collisionRadius", 1.0f);
        String school = values.getString("school", "irons_spellbooks:ice");

        // The call at age == durationTicks impales and returns without rescheduling, so charge
        // ticks are ages 0 to durationTicks - 1.
        if (age >= durationTicks) {
            float impaleDamage = values.getFloat("impaleDamage", 10.0f);
            ParticleOptions impaleParticle = SpellMakerUtil.resolveParticle(
                    values.getResourceLocation("impaleParticle", "minecraft:crit"));
            if (impaleParticle != null) {
                level.m_8767_(impaleParticle, tipPos.f_82479_, tipPos.f_82480_, tipPos.f_82481_, 14, 0.2, 0.2, 0.2, 0.03);
            }
            // Impale damage ignores the alreadyHit set, so a target already struck while charging
            // is hit again here.
            for (LivingEntity target : SpellMakerUtil.gatherInRadius(level, tipPos, collisionRadius, caster)) {
                SpellMakerUtil.applyDamage(level, caster, caster, target, impaleDamage, school, values);
            }
            return;
        }

        float chargeDamage = values.getFloat("chargeDamage", 2.0f);
        for (LivingEntity target : SpellMakerUtil.gatherInRadius(level, tipPos, collisionRadius, caster)) {
            // Set.add returns false for a target this spike has already struck, which limits
            // charge damage to once per spike per target.
            if (alreadyHit.add(target)) {
                SpellMakerUtil.applyDamage(level, caster, caster, target, chargeDamage, school, values);
            }
        }

        DelayedTaskScheduler
                .schedule(() -> charge(level, caster, values, origin, dir, durationTicks, age + 1, alreadyHit), 1);
    }
}
