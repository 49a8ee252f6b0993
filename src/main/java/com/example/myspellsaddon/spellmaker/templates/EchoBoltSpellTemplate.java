/*
 * Produces a blast at one fixed point, followed by weaker repeat blasts. cast checks for a
 * bound-spell override, picks the aimed point once, clamps the echo count and calls detonate for
 * the first blast. Each detonate shows particles and damages entities around the point; unless it
 * was the last, it schedules the next detonate with the damage multiplied by echoFalloff. The
 * point, caster and ParamValues are carried through every scheduled call, so later echoes land
 * where the first did even if the caster moves.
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
 * Detonates at a targeted point, then re-triggers at reduced damage a configurable number of
 * times at configurable intervals.
 */
public class EchoBoltSpellTemplate implements SpellMakerTemplate {

    /**
     * Caps the echoes, so one cast makes at most 13 blasts including the first.
     */
    private static final int MAX_ECHOES = 12;

    @Override
    public String id() {
        return "echo_bolt";
    }

    @Override
    public TemplateCategory category() {
        return TemplateCategory.UNIQUE;
    }

    @Override
    public String displayName() {
        return "Echo Bolt";
    }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> params = new ArrayList<>(List.of(
                ParamDef.particleParam("particle", "minecraft:sonic_boom", "Blast Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:evocation", "School"),
                ParamDef.floatParam("aimRange", 20.0f, "Aim Range"),
                ParamDef.floatParam("blastRadius", 2.5f, "Blast Radius"),
                ParamDef.floatParam("damage", 10.0f, "First Blast Damage"),
                ParamDef.intParam("echoCount", 4, "Number of Echoes (capped at 12)"),
                ParamDef.intParam("echoIntervalTicks", 12, "Ticks Between Echoes"),
                ParamDef.floatParam("echoFalloff", 0.7f, "Damage Multiplier Per Echo"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")
        ));
        params.addAll(SpellMakerUtil.spellOnlyParams());
        return params;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) return;

        Vec3 point = SpellMakerUtil.getTargetedPoint(level, caster, values.getFloat("aimRange", 20.0f));
        // Clamped to 0..12; 0 means only the first blast happens.
        int echoCount = Math.min(MAX_ECHOES, Math.max(0, values.getInt("echoCount", 4)));
        detonate(level, caster, values, point, values.getFloat("damage", 10.0f), 0, echoCount);
    }

    private void detonate(ServerLevel level, LivingEntity caster, ParamValues values,
                          Vec3 point, float damage, int echoIndex, int echoCount) {
        // Every blast, including scheduled echoes, is skipped once the caster has died, and that
        // also ends the chain.
        if (!caster.m_6084_()) return;

        float radius = values.getFloat("blastRadius", 2.5f);
        String school = values.getString("school", "irons_spellbooks:evocation");
        ParticleOptions particle = SpellMakerUtil.resolveParticle(
                values.getResourceLocation("particle", "minecraft:sonic_boom"));
        if (particle != null) {
            level.m_8767_(particle, point.f_82479_, point.f_82480_ + 0.5, point.f_82481_, 6,
                    radius * 0.3, radius * 0.3, radius * 0.3, 0.02);
        }
        for (LivingEntity target : SpellMakerUtil.gatherInRadius(level, point, radius, caster)) {
            SpellMakerUtil.applyDamage(level, caster, caster, target, damage, school, values);
        }

        // echoIndex 0 is the first blast, so echoCount 4 gives blasts for indexes 0 through 4,
        // five in total.
        if (echoIndex >= echoCount) return;

        // Damage shrinks geometrically: with 10 and 0.7 the blasts deal 10, 7, 4.9, 3.43 and
        // 2.401. A falloff above 1 makes each echo stronger.
        float nextDamage = damage * values.getFloat("echoFalloff", 0.7f);
        // Floored at 1 tick, so an echo is never scheduled with a zero or negative delay.
        int interval = Math.max(1, values.getInt("echoIntervalTicks", 12));
        DelayedTaskScheduler.schedule(
                () -> detonate(level, caster, values, point, nextDamage, echoIndex + 1, echoCount),
                interval);
    }
}
