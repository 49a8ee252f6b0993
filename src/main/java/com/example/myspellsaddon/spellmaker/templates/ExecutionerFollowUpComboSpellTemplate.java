/*
 * Strikes the nearest living entity within range of the caster. If that first hit leaves the
 * target at or below a set fraction of its maximum health, one heavy strike is scheduled a few
 * ticks later. cast does the search, the particles and the first hit, then decides whether to
 * schedule. execute checks both entities again with m_6084_ and checks the distance before dealing
 * executeDamage. Nothing is shared between the two steps beyond the captured level, caster, values
 * and target.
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

/**
 * Executioner's Follow-Up — hits the nearest target, and if its health fraction is at or
 * below a threshold after the blow, a delayed "execute" strike follows with heavy damage,
 * provided the target is still alive and within range of the caster.
 */
public class ExecutionerFollowUpComboSpellTemplate implements SpellMakerTemplate {
    @Override
    public String id() {
        return "executioner_follow_up_combo";
    }

    @Override
    public TemplateCategory category() {
        return TemplateCategory.COMBO;
    }

    @Override
    public String displayName() {
        return "Executioner's Follow-Up";
    }

    @Override
    public List<ParamDef> params() {
        var params = new ArrayList<>(List.of(
                ParamDef.particleParam("hitParticle", "minecraft:crit", "Hit Particle"),
                ParamDef.particleParam("executeParticle", "minecraft:soul", "Execute Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:blood", "School"),
                ParamDef.floatParam("range", 5f, "Target Search Range"),
                ParamDef.floatParam("hitDamage", 5f, "Initial Hit Damage"),
                ParamDef.floatParam("executeThresholdPercent", 0.3f, "Execute if Health Falls Below This Fraction After the Hit (0.3 = 30%)"),
                ParamDef.intParam("executeDelayTicks", 8, "Ticks Before the Execute Lands"),
                ParamDef.floatParam("executeRange", 6f, "Max Range for the Execute to Still Connect"),
                ParamDef.floatParam("executeDamage", 40f, "Execute Damage"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")));
        params.addAll(SpellMakerUtil.spellOnlyParams());
        return params;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) return;

        // If nothing is found within range, the cast ends with no effect.
        LivingEntity target = SpellMakerUtil.findNearestLiving(level, caster.m_20182_(), values.getFloat("range", 5f), caster);
        if (target == null) return;

        String school = values.getString("school", "irons_spellbooks:blood");
        ParticleOptions hitParticle = SpellMakerUtil.resolveParticle(values.getResourceLocation("hitParticle", "minecraft:crit"));
        if (hitParticle != null) {
            // The burst is placed half of m_20206_ above m_20186_.
            level.m_8767_(hitParticle, target.m_20185_(), target.m_20186_() + target.m_20206_() * 0.5, target.m_20189_(),
                    8, 0.3, 0.3, 0.3, 0.03);
        }

        SpellMakerUtil.applyDamage(level, caster, caster, target, values.getFloat("hitDamage", 5f), school, values);
        // If m_6084_ returns false after the first hit, no follow-up is considered.
        if (!target.m_6084_()) return;

        float thresholdPercent = values.getFloat("executeThresholdPercent", 0.3f);
        // The ratio is m_21223_ over m_21233_, and a non-positive denominator counts as 0, which
        // avoids dividing by zero and always qualifies. Example: 8 of 40 gives 0.2, at or below
        // the default 0.3, so the execute is scheduled; 13 of 40 gives 0.325, so it is not.
        float healthPercent = target.m_21233_() <= 0 ? 0 : target.m_21223_() / target.m_21233_();
        if (healthPercent > thresholdPercent) return;

        // The delay is floored at one tick.
        int executeDelay = Math.max(1, values.getInt("executeDelayTicks", 8));
        DelayedTaskScheduler.schedule(() -> execute(level, caster, values, target), executeDelay);
    }

    private void execute(ServerLevel level, LivingEntity caster, ParamValues values, LivingEntity target) {
        // Both entities are checked again because either may have changed during the delay.
        if (!caster.m_6084_() || !target.m_6084_()) return;
        // Distance is measured at strike time between the m_20182_ positions; beyond executeRange
        // the strike is dropped and never retried.
        if (target.m_20182_().m_82554_(caster.m_20182_()) > values.getFloat("executeRange", 6f)) return;

        String school = values.getString("school", "irons_spellbooks:blood");
        ParticleOptions executeParticle = SpellMakerUtil.resolveParticle(values.getResourceLocation("executeParticle", "minecraft:soul"));
        if (executeParticle != null) {
            level.m_8767_(executeParticle, target.m_20185_(), target.m_20186_() + target.m_20206_() * 0.5, target.m_20189_(),
                    16, 0.4, 0.5, 0.4, 0.05);
        }
        SpellMakerUtil.applyDamage(level, caster, caster, target, values.getFloat("executeDamage", 40f), school, values);
    }
}
