/*
 * Runs a two-stage combo over several ticks. cast draws the hook line and picks a target. reel
 * then re-queues itself through DelayedTaskScheduler one tick at a time, pulling the target toward
 * the caster, and radialSlash runs once when the target is close enough. The chain carries its
 * state only in its arguments and a tick counter, with nothing stored on the template, so
 * overlapping casts do not interfere. Only arrival leads to the slash.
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
 * Hooks the first entity along the caster's line of sight and reels it in tick by tick; once the
 * hooked target comes within the arrival radius, a radial damage sweep fires around the caster.
 */
public class ReelAndRendSpellTemplate implements SpellMakerTemplate {

    /**
     * Step cap for reel. Calls with tick 0 to 59 do work, so a target that never gets within
     * arrivalRadius is never slashed.
     */
    private static final int MAX_REEL_TICKS = 60;

    @Override public String id() { return "reel_and_rend"; }

    @Override
    public TemplateCategory category() { return TemplateCategory.COMBO; }

    @Override public String displayName() { return "Reel & Rend"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> p = new ArrayList<>(List.of(
            ParamDef.particleParam("lineParticle", "minecraft:crit", "Line Particle"),
            ParamDef.particleParam("slashParticle", "minecraft:sweep_attack", "Radial Slash Particle"),
            ParamDef.schoolParam("school", "irons_spellbooks:nature", "School"),
            ParamDef.floatParam("hookRange", 16f, "Hook Cast Range"),
            ParamDef.floatParam("hookThickness", 0.6f, "Hook Line Thickness"),
            ParamDef.floatParam("reelStrength", 0.5f, "Reel-In Force Per Tick"),
            ParamDef.floatParam("arrivalRadius", 3f, "Distance That Triggers the Slash"),
            ParamDef.floatParam("slashReach", 3.5f, "Radial Slash Reach"),
            ParamDef.floatParam("slashThickness", 0.5f, "Slash Collision Thickness"),
            ParamDef.floatParam("slashDamage", 12f, "Radial Slash Damage"),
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

        Vec3 from = caster.m_146892_();
        // The hook segment extends hookRange (16 by default) along the caster's normalized facing
        // from the start point.
        Vec3 to = from.m_82549_(caster.m_20154_().m_82541_().m_82490_(values.getFloat("hookRange", 16f)));
        ParticleOptions lineParticle =
            SpellMakerUtil.resolveParticle(values.getResourceLocation("lineParticle", "minecraft:crit"));

        if (lineParticle != null) {
            // The line gets two particles per block, with a minimum of 8: the default 16-block
            // line gets 32, and a 3-block line gets 8.
            SpellMakerUtil.spawnParticleLine(level, lineParticle, from, to,
                Math.max(8, (int) (from.m_82554_(to) * 2)));
        }

        List<LivingEntity> onLine = SpellMakerUtil.gatherAlongLine(
            level, from, to, caster, values.getFloat("hookThickness", 0.6f));
        // Only element 0 of the gather is hooked; an empty result ends the cast after the line is
        // drawn.
        LivingEntity hooked = onLine.isEmpty() ? null : onLine.get(0);
        if (hooked == null) return;

        // The first step runs right away with tick 0, and later steps are scheduled.
        reel(level, caster, values, hooked, 0);
    }

    // Runs once per tick via the scheduler until the target arrives, either entity dies, or the tick cap is hit.
    private void reel(ServerLevel level, LivingEntity caster, ParamValues values, LivingEntity hooked, int tick) {
        if (!caster.m_6084_() || !hooked.m_6084_() || tick >= MAX_REEL_TICKS) return;

        // Each step reads the same values object again, so every step sees the settings from the
        // cast.
        float reelStrength = values.getFloat("reelStrength", 0.5f);
        float arrivalRadius = values.getFloat("arrivalRadius", 3f);
        ParticleOptions lineParticle =
            SpellMakerUtil.resolveParticle(values.getResourceLocation("lineParticle", "minecraft:crit"));

        // This is the vector from the hooked entity's position to the caster's, and its length is
        // what is tested against arrivalRadius.
        Vec3 toCaster = caster.m_20182_().m_82546_(hooked.m_20182_());
        if (lineParticle != null) {
            SpellMakerUtil.spawnParticleLine(level, lineParticle, caster.m_146892_(),
                hooked.m_20182_().m_82520_(0, hooked.m_20206_() * 0.5, 0), 6);
        }

        // Arrival is checked before any pull, so with default settings a target already within 3
        // blocks is slashed on the first step without being reeled.
        if (toCaster.m_82553_() <= arrivalRadius) {
            radialSlash(level, caster, values);
            return;
        }

        // The pull is a fixed-length nudge added to the current velocity, not a set speed. With
        // strength 0.5 and the target due east, each step adds (-0.5, 0, 0), and any vertical part
        // is halved.
        Vec3 pull = toCaster.m_82541_().m_82490_(reelStrength);
        hooked.m_20256_(hooked.m_20184_().m_82520_(pull.f_82479_, pull.f_82480_ * 0.5, pull.f_82481_));
        hooked.f_19864_ = true;
        // The next step is queued one tick later with tick + 1; returning without scheduling is
        // what ends the chain.
        DelayedTaskScheduler.schedule(() -> reel(level, caster, values, hooked, tick + 1), 1);
    }

    private void radialSlash(ServerLevel level, LivingEntity caster, ParamValues values) {
        float reach = values.getFloat("slashReach", 3.5f);
        float thickness = values.getFloat("slashThickness", 0.5f);
        float damage = values.getFloat("slashDamage", 12f);
        String school = values.getString("school", "irons_spellbooks:nature");
        ParticleOptions slash =
            SpellMakerUtil.resolveParticle(values.getResourceLocation("slashParticle", "minecraft:sweep_attack"));

        // The slash ring is flat and centred at half the caster's height.
        Vec3 c = caster.m_20182_().m_82520_(0, caster.m_20206_() * 0.5, 0);
        int spokes = 16;
        Set<LivingEntity> hit = new HashSet<>();
        Vec3 prev = null;
        // Running to spokes inclusive gives 17 points and 16 segments: the first pass only sets
        // prev, and i = 16 returns to the starting angle to close the ring.
        for (int i = 0; i <= spokes; i++) {
            double a = 2 * Math.PI * i / spokes;
            Vec3 pt = c.m_82520_(Math.cos(a) * reach, 0, Math.sin(a) * reach);
            // Particles trace the rim between neighbouring points; with reach 3.5 each chord is
            // about 2 × 3.5 × sin(π/16) ≈ 1.37 blocks.
            if (prev != null && slash != null) {
                SpellMakerUtil.spawnParticleLine(level, slash, prev, pt, 4);
            }
            if (prev != null) {
                // Damage is gathered along each spoke from the centre out to the rim point, not
                // along the rim. The spoke at angle 0 is covered on the final pass.
                for (LivingEntity t : SpellMakerUtil.gatherAlongLine(level, c, pt, caster, thickness)) {
                    // Because the hit set is shared across all spokes, an entity crossed by
                    // several spokes is damaged only once per slash.
                    if (hit.add(t)) SpellMakerUtil.applyDamage(level, caster, caster, t, damage, school, values);
                }
            }
            prev = pt;
        }
    }
}
