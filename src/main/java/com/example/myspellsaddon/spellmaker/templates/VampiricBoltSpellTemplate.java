/*
 * Casts a homing bolt that is simulated step by step rather than spawned as an entity. Each tick,
 * fly advances a position and heading through HomingStepUtil, draws particles at the new position
 * and reschedules itself with DelayedTaskScheduler. The target is the nearest living entity found
 * around the caster at cast time and stays fixed for the whole flight. When a step reports
 * arrival, impact deals damage and heals the caster. If the check on the caster or the target
 * fails, or the tick cap is reached, the bolt just stops with no effect.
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
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Vampiric Bolt — a blood bolt that steers itself toward a nearby living
 * entity; on impact it deals damage and heals the caster for a percentage
 * of that damage. If the caster (or target) dies first, the bolt dies too.
 */
public class VampiricBoltSpellTemplate implements SpellMakerTemplate {

    /**
     * This caps the flight in ticks; since tick starts at 0, at most 200 steps run.
     */
    private static final int MAX_LIFETIME_TICKS = 200;

    @Override public String id() { return "vampiric_bolt"; }
    @Override public TemplateCategory category() { return TemplateCategory.TARGET_REQUIRED; }
    @Override public String displayName() { return "Vampiric Bolt"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> p = new ArrayList<>(List.of(
            ParamDef.particleParam("boltParticle", "minecraft:witch", "Bolt Particle"),
            ParamDef.schoolParam("school", "irons_spellbooks:blood", "School"),
            ParamDef.floatParam("acquireRange", 20.0f, "Enemy Acquire Range"),
            ParamDef.floatParam("speed", 0.9f, "Bolt Speed (blocks/tick)"),
            ParamDef.floatParam("turnStrength", 0.3f, "Turn Strength (0-1)"),
            ParamDef.floatParam("damage", 12.0f, "Damage"),
            ParamDef.floatParam("lifestealPercent", 0.6f, "Lifesteal Percent (0-1)"),
            ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
            ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
            ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")));
        p.addAll(SpellMakerUtil.spellOnlyParams());
        return p;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) return;

        float acquireRange = values.getFloat("acquireRange", 20.0f);
        // If no target is found within acquireRange, the cast ends without any bolt.
        LivingEntity target = SpellMakerUtil.findNearestLiving(level, caster.m_20182_(), acquireRange, caster);
        if (target == null) return;

        Vec3 startPos = caster.m_146892_();
        Vec3 startHeading = caster.m_20154_();
        // The flight starts at tick 0 from the two values above.
        fly(level, caster, values, target, startPos, startHeading, 0);
    }

    private void fly(ServerLevel level, LivingEntity caster, ParamValues values, LivingEntity target,
                     Vec3 pos, Vec3 heading, int tick) {
        // Any failing condition ends the flight quietly, with no impact and no heal.
        if (!caster.m_6084_() || !target.m_6084_() || tick >= MAX_LIFETIME_TICKS) return;

        // Speed, turn strength and particle are read again on every tick from the same values
        // object.
        double speed = values.getFloat("speed", 0.9f);
        float turnStrength = values.getFloat("turnStrength", 0.3f);
        ParticleOptions boltParticle = SpellMakerUtil.resolveParticle(
            values.getResourceLocation("boltParticle", "minecraft:witch"));
        // The step is aimed at the target's current value each tick, so the bolt's aim follows the
        // target as it moves; turnStrength is passed straight to the step.
        HomingStepUtil.Step step = HomingStepUtil.step(pos, heading, target.m_146892_(), speed, turnStrength);
        if (boltParticle != null) {
            // The bolt spawns three particles per tick at the new position, with a small spread.
            level.m_8767_(boltParticle, step.position.f_82479_, step.position.f_82480_, step.position.f_82481_,
                3, 0.05, 0.05, 0.05, 0.01);
        }

        // Arrival is decided only by the step helper; fly itself does no collision test.
        if (step.arrived) {
            impact(level, caster, values, target);
            return;
        }
        // The next call receives the new position and heading plus tick + 1, so all flight state
        // lives in these arguments.
        DelayedTaskScheduler.schedule(
            () -> fly(level, caster, values, target, step.position, step.heading, tick + 1), 1);
    }

    private void impact(ServerLevel level, LivingEntity caster, ParamValues values, LivingEntity target) {
        float damage = values.getFloat("damage", 12.0f);
        // With the defaults the heal below is 12 × 0.6 = 7.2, whatever applyDamage actually dealt.
        float lifestealPercent = values.getFloat("lifestealPercent", 0.6f);
        String school = values.getString("school", "irons_spellbooks:blood");
        SpellMakerUtil.applyDamage(level, caster, caster, target, damage, school, values);
        // Heal the caster for a percentage of the configured damage
        caster.m_5634_(damage * lifestealPercent);
    }
}
