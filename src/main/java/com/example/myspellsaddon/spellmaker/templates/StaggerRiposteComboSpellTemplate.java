/*
 * Two-hit combo on the living entity nearest the caster. cast finds the target, deals the stagger
 * damage, applies two mob effects with the same duration and amplifier, and then schedules riposte
 * after riposteDelayTicks. The scheduled lambda captures the target, caster and values. riposte
 * later re-checks that both entities pass m_6084_ and that they are still within riposteRange
 * before it deals the heavy hit.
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
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;

/**
 * FAMILY: combo (chained beats).
 *
 * Two-beat spell on one target: a quick stagger jab (light damage plus a
 * Weakness + Slowness stagger), then  - after riposteDelayTicks  - a riposte
 * for a heavy hit that only connects if the target is still within
 * riposteRange of the caster.
 *
 * NOTES:
 *  - Both hits damage through SpellMakerUtil.applyDamage.
 *  - The riposte re-checks range when it lands; its particle burst is the
 *    only tell.
 */
public class StaggerRiposteComboSpellTemplate implements SpellMakerTemplate {

    @Override public String id() { return "stagger_riposte_combo"; }
    @Override public TemplateCategory category() { return TemplateCategory.COMBO; }
    @Override public String displayName() { return "Stagger & Riposte"; }

    @Override
    public List<ParamDef> params() {
        // Copied out of the immutable List.of so that the shared spell-only parameters can be
        // added.
        List<ParamDef> p = new ArrayList<>(List.of(
                ParamDef.particleParam("staggerParticle", "minecraft:crit", "Stagger Particle"),
                ParamDef.particleParam("riposteParticle", "minecraft:sweep_attack", "Riposte Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:evocation", "School"),
                ParamDef.floatParam("range", 4.0f, "Target Search Range"),
                ParamDef.floatParam("staggerDamage", 2.0f, "Initial Stagger Damage"),
                ParamDef.intParam("staggerDurationTicks", 40, "Weakness/Slowness Duration (ticks)"),
                ParamDef.intParam("staggerAmplifier", 1, "Weakness/Slowness Amplifier"),
                ParamDef.intParam("riposteDelayTicks", 15, "Ticks Before the Riposte Lands"),
                ParamDef.floatParam("riposteRange", 5.0f, "Max Range for the Riposte to Still Connect"),
                ParamDef.floatParam("riposteDamage", 14.0f, "Riposte Damage"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")
        ));
        p.addAll(SpellMakerUtil.spellOnlyParams());
        return p;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) return;
        // Searches from the caster's position. When nothing is in range, the method returns before
        // any damage, effect or scheduling happens.
        LivingEntity target = SpellMakerUtil.findNearestLiving(
                level, caster.m_20182_(), values.getFloat("range", 4.0f), caster);
        if (target == null) return;
        String school = values.getString("school", "irons_spellbooks:evocation");

        // Beat one: the stagger.
        ParticleOptions pop = SpellMakerUtil.resolveParticle(
                values.getResourceLocation("staggerParticle", "minecraft:crit"));
        if (pop != null) {
            // Burst centred halfway up the target, using the vertical offset target height × 0.5.
            level.m_8767_(pop, target.m_20185_(), target.m_20186_() + target.m_20206_() * 0.5,
                    target.m_20189_(), 8, 0.3, 0.3, 0.3, 0.03);
        }
        SpellMakerUtil.applyDamage(level, caster, caster, target,
                values.getFloat("staggerDamage", 2.0f), school, values);
        // Duration is clamped to at least 1 tick and amplifier to at least 0. Amplifier 1 gives
        // level II of each effect.
        int dur = Math.max(1, values.getInt("staggerDurationTicks", 40));
        int amp = Math.max(0, values.getInt("staggerAmplifier", 1));
        // The false and true arguments make the effect non-ambient with visible particles.
        target.m_7292_(new MobEffectInstance(MobEffects.f_19613_, dur, amp, false, true));
        target.m_7292_(new MobEffectInstance(MobEffects.f_19597_, dur, amp, false, true));

        // Clamped to at least 1 tick. The default 15 ticks is 0.75 s at 20 ticks per second.
        int delay = Math.max(1, values.getInt("riposteDelayTicks", 15));
        DelayedTaskScheduler.schedule(() -> riposte(level, caster, values, target), delay);
    }

    private void riposte(ServerLevel level, LivingEntity caster, ParamValues values, LivingEntity target) {
        // The riposte is dropped if either entity fails m_6084_ by the time it fires.
        if (!caster.m_6084_() || !target.m_6084_()) return;
        float range = values.getFloat("riposteRange", 5.0f);
        // Straight-line distance between the two positions. A target 4 blocks along x and 3 along
        // z is 5.0 away, which still connects at the default range because the test is strictly
        // greater.
        if (target.m_20182_().m_82554_(caster.m_20182_()) > range) return;

        // The school is read again from values because the lambda carries only values, not the
        // school string from cast.
        String school = values.getString("school", "irons_spellbooks:evocation");
        ParticleOptions flash = SpellMakerUtil.resolveParticle(
                values.getResourceLocation("riposteParticle", "minecraft:sweep_attack"));
        if (flash != null) {
            level.m_8767_(flash, target.m_20185_(), target.m_20186_() + target.m_20206_() * 0.5,
                    target.m_20189_(), 14, 0.4, 0.4, 0.4, 0.05);
        }
        SpellMakerUtil.applyDamage(level, caster, caster, target,
                values.getFloat("riposteDamage", 14.0f), school, values);
    }

}
