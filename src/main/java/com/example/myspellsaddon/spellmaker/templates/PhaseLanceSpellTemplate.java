/*
 * Defines a laser template that shows a telegraph line for a wind-up period and then fires a
 * damaging beam along it. cast() traces from the caster's start point toward its facing, stopping
 * at the first block collider, and fixes both end points. telegraph() then reschedules itself one
 * tick at a time through DelayedTaskScheduler, drawing the marker line each tick until age reaches
 * windup, and then calls fire(). The path is never re-aimed during the wind-up, so a caster who
 * turns still fires along the first line.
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

/** Telegraphed hitscan: draws the path, then fires a beam that hits every unique entity along it. */
public class PhaseLanceSpellTemplate implements SpellMakerTemplate {

    @Override public String id() { return "phase_lance"; }
    @Override public TemplateCategory category() { return TemplateCategory.LASER; }
    @Override public String displayName() { return "Phase Lance"; }
    @Override
    public List<ParamDef> params() {
        // The range, windup, thickness and damage fallbacks read in cast and fire match these
        // defaults, so change them together.
        List<ParamDef> p = new ArrayList<>(List.of(
                ParamDef.particleParam("markerParticle", "minecraft:soul_fire_flame", "Telegraph Particle"),
                ParamDef.particleParam("beamParticle", "minecraft:end_rod", "Beam Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:holy", "School"),
                ParamDef.floatParam("range", 30.0f, "Beam Range"),
                ParamDef.intParam("windupTicks", 18, "Telegraph Wind-Up Before Firing"),
                ParamDef.floatParam("beamThickness", 0.8f, "Beam Collision Thickness"),
                ParamDef.floatParam("damage", 26.0f, "Beam Damage"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")));
        p.addAll(SpellMakerUtil.spellOnlyParams());
        return p;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        // If a bound spell is set, it replaces this cast and no telegraph starts.
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) return;
        Vec3 from = caster.m_146892_();
        Vec3 far = from.m_82549_(caster.m_20154_().m_82541_().m_82490_(values.getFloat("range", 30.0f)));
        // The trace stops at block colliders and ignores fluids, so walls shorten the beam but
        // water does not.
        HitResult hit = level.m_45547_(new ClipContext(from, far, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, caster));
        // On a miss, the beam runs to the far point at full range.
        Vec3 to = (hit.m_6662_() != HitResult.Type.MISS) ? hit.m_82450_() : far;

        // At least one tick, which also keeps the age / windup division in telegraph away from
        // zero.
        int windup = Math.max(1, values.getInt("windupTicks", 18));
        telegraph(level, caster, values, from, to, 0, windup);
    }

    /**
     * One step of the wind-up chain. age counts from 0, and each step draws the marker, then
     * either fires or schedules the next step.
     */
    private void telegraph(ServerLevel level, LivingEntity caster, ParamValues values,
                           Vec3 from, Vec3 to, int age, int windup) {
        // Once this check on the caster fails, the chain ends and the beam never fires.
        if (!caster.m_6084_()) return;
        ParticleOptions marker = SpellMakerUtil.resolveParticle(values.getResourceLocation("markerParticle", "minecraft:soul_fire_flame"));
        if (marker != null) {
            // The marker gets denser with age: 6 samples at age 0, 11 at age 9 of 18, and 16 on
            // the firing tick.
            int samples = 6 + (int) (10.0 * age / windup);
            SpellMakerUtil.spawnParticleLine(level, marker, from, to, samples);
        }
        // The last marker is drawn on the same tick as the shot, so there are windup + 1 draws in
        // all, 19 with the default.
        if (age >= windup) {
            fire(level, caster, values, from, to);
            return;
        }
        // The next step runs one tick later with age + 1. The values and both points are captured
        // unchanged.
        DelayedTaskScheduler.schedule(() -> telegraph(level, caster, values, from, to, age + 1, windup), 1);
    }

    /**
     * Resolves the beam settings only at firing time, so the damage and thickness come from the
     * same values object captured at cast.
     */
    private void fire(ServerLevel level, LivingEntity caster, ParamValues values, Vec3 from, Vec3 to) {
        float thickness = values.getFloat("beamThickness", 0.8f);
        float damage = values.getFloat("damage", 26.0f);
        String school = values.getString("school", "irons_spellbooks:holy");
        ParticleOptions beam = SpellMakerUtil.resolveParticle(values.getResourceLocation("beamParticle", "minecraft:end_rod"));

        if (beam != null) {
            // About three samples per unit of distance between the points, never fewer than 10;
            // for example, a 30-block beam gets 90.
            SpellMakerUtil.spawnParticleLine(level, beam, from, to, Math.max(10, (int) (from.m_82554_(to) * 3)));
        }
        // Every entity that touches the line within the thickness gets hit.
        Set<LivingEntity> struck = new HashSet<>(SpellMakerUtil.gatherAlongLine(level, from, to, caster, thickness));
        for (LivingEntity target : struck) {
            SpellMakerUtil.applyDamage(level, caster, caster, target, damage, school, values);
        }
    }
}
