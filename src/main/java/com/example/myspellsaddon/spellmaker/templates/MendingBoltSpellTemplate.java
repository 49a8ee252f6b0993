/*
 * Flies a homing bolt that follows its target step by step. cast picks the nearest living entity
 * within acquireRange and starts fly. fly advances the bolt one HomingStepUtil step, then
 * reschedules itself one tick later. It stops when the bolt arrives, when the lifetime cap is
 * reached, or when caster or target fails the m_6084_ check. On arrival the target is damaged and
 * the caster gets the configured effect. Position, heading and tick count travel in the arguments
 * of each rescheduled call, so the template keeps no mutable fields between steps.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;
import com.example.myspellsaddon.spellmaker.HomingStepUtil;
import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * "Mending Bolt": picks the nearest living entity automatically and flies a
 * homing bolt of a chosen particle at it. On arrival it damages <b>the entity
 * it homed onto</b>, then grants the caster a reward effect (regeneration by
 * default, but any effect works).
 */
public class MendingBoltSpellTemplate implements SpellMakerTemplate {

    /**
     * Caps the number of fly steps; at one step per tick this is 8 seconds, after which the bolt
     * ends with neither damage nor reward.
     */
    private static final int MAX_LIFETIME_TICKS = 160;

    @Override
    public String id() {
        return "mending_bolt";
    }

    @Override
    public TemplateCategory category() {
        return TemplateCategory.TARGET_REQUIRED;
    }

    @Override
    public String displayName() {
        return "Mending Bolt";
    }

    @Override
    public List<ParamDef> params() {
        // Copied into an ArrayList because the List.of result cannot be extended, and the shared
        // spell-only parameters must be appended after this template's own entries.
        List<ParamDef> defs = new ArrayList<>(List.of(
                ParamDef.particleParam("boltParticle", "minecraft:happy_villager", "Bolt Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:holy", "School"),
                ParamDef.floatParam("acquireRange", 20.0F, "Enemy Acquire Range"),
                ParamDef.floatParam("speed", 0.9F, "Bolt Speed (blocks/tick)"),
                ParamDef.floatParam("turnStrength", 0.30F, "Turn Strength (0-1)"),
                ParamDef.floatParam("damage", 10.0F, "Damage"),
                ParamDef.mobEffectParam("healEffect", "minecraft:regeneration", "Reward Effect on Caster"),
                ParamDef.intParam("healEffectDurationTicks", 140, "Reward Effect Duration (ticks)"),
                ParamDef.intParam("healEffectAmplifier", 0, "Reward Effect Amplifier"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")));
        defs.addAll(SpellMakerUtil.spellOnlyParams());
        return defs;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        // When the bound-spell override reports true, it replaces this template's behaviour for
        // this cast.
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) {
            return;
        }
        float range = values.getFloat("acquireRange", 20.0F);
        LivingEntity target = SpellMakerUtil.findNearestLiving(level, caster.m_20182_(), range, caster);
        // With nothing in range the cast ends at once, and no bolt or particles appear.
        if (target == null) {
            return;
        }
        // The flight starts at the caster's m_146892_ point, heading along m_20154_, with the tick
        // count at 0.
        fly(level, caster, values, target, caster.m_146892_(), caster.m_20154_(), 0);
    }

    private void fly(ServerLevel level, LivingEntity caster, ParamValues values,
                     LivingEntity target, Vec3 pos, Vec3 heading, int tick) {
        if (!caster.m_6084_() || !target.m_6084_() || tick >= MAX_LIFETIME_TICKS) {
            return;
        }
        // Re-read every step and floored at 0.05, so a zero or negative setting still advances the
        // bolt toward the lifetime cap.
        double speed = Math.max(0.05F, values.getFloat("speed", 0.9F));
        float turnStrength = values.getFloat("turnStrength", 0.30F);
        ParticleOptions particle = SpellMakerUtil.resolveParticle(
                values.getResourceLocation("boltParticle", "minecraft:happy_villager"));

        // The aim point is the target's m_146892_ read fresh each step, so the bolt follows a
        // moving target; turnStrength is passed through unclamped.
        HomingStepUtil.Step step = HomingStepUtil.step(pos, heading, target.m_146892_(), speed, turnStrength);

        // An unresolvable particle id makes the bolt invisible but does not stop the flight or the
        // hit.
        if (particle != null) {
            level.m_8767_(particle, step.position.f_82479_, step.position.f_82480_, step.position.f_82481_, 2, 0.03, 0.03, 0.03, 0.01);
        }

        if (step.arrived) {
            // Hit exactly the entity this locked onto, not whatever the bolt happened to overlap.
            SpellMakerUtil.applyDamage(level, caster, caster, target, values.getFloat("damage", 10.0F),
                    values.getString("school", "irons_spellbooks:holy"), values);
            // Damage has already been applied, so an unresolvable effect id only skips the reward.
            MobEffect healEffect = SpellMakerUtil.resolveMobEffect(values.getResourceLocation("healEffect", "minecraft:regeneration"));
            if (healEffect != null) {
                // Duration is floored at 1 tick and amplifier at 0; for example, a duration of -5
                // still grants the effect for 1 tick.
                caster.m_7292_(new MobEffectInstance(healEffect,
                        Math.max(1, values.getInt("healEffectDurationTicks", 140)),
                        Math.max(0, values.getInt("healEffectAmplifier", 0)), false, true));
            }
            // Arrival ends the chain, because no further step is scheduled.
            return;
        }
        // Copied into locals so the lambda can capture them; tick + 1 is the count the next call
        // compares against MAX_LIFETIME_TICKS.
        Vec3 nextPos = step.position;
        Vec3 nextHeading = step.heading;
        DelayedTaskScheduler.schedule(() -> fly(level, caster, values, target, nextPos, nextHeading, tick + 1), 1);
    }
}
