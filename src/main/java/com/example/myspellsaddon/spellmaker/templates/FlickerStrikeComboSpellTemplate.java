/*
 * A two-hit blink combo: cast() finds the nearest living entity within range of the caster,
 * teleports the caster to just short of it and strikes it, then schedules flicker after
 * flickerDelayTicks. flicker searches again from the caster's new position, excluding the first
 * target, and repeats the same blink-and-strike on the closest remaining entity. blinkStrike draws
 * the path particles, moves the caster with m_6021_, then spawns hit particles and applies damage,
 * so the damage happens with the caster already at the landing spot.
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

public class FlickerStrikeComboSpellTemplate implements SpellMakerTemplate {

    @Override public String id() { return "flicker_strike_combo"; }
    @Override public TemplateCategory category() { return TemplateCategory.COMBO; }
    @Override public String displayName() { return "Flicker Strike"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> p = new ArrayList<>(List.of(
                ParamDef.particleParam("blinkParticle", "minecraft:portal", "Blink Particle"),
                ParamDef.particleParam("hitParticle", "minecraft:crit", "Hit Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:ender", "School"),
                ParamDef.floatParam("range", 12.0f, "First Target Search Range"),
                ParamDef.floatParam("stopShort", 1.5f, "How Far Short of a Target You Land"),
                ParamDef.floatParam("hitDamage", 8.0f, "Damage Per Hit"),
                ParamDef.intParam("flickerDelayTicks", 6, "Ticks Between the Two Strikes"),
                ParamDef.floatParam("flickerRange", 10.0f, "Second Target Search Range From the First Landing Spot"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")
        ));
        p.addAll(SpellMakerUtil.spellOnlyParams());
        return p;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues v) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, v)) return;
        LivingEntity first = SpellMakerUtil.findNearestLiving(
                level, caster.m_20182_(), v.getFloat("range", 12.0f), caster);
        if (first == null) return;

        // First strike is immediate; only the second is delayed, with a floor of 1 tick.
        blinkStrike(level, caster, v, first);

        int delay = Math.max(1, v.getInt("flickerDelayTicks", 6));
        // The first target is passed as excluded so the second hit always lands on a different
        // entity.
        DelayedTaskScheduler.schedule(() -> flicker(level, caster, v, first), delay);
    }

    private void flicker(ServerLevel level, LivingEntity caster, ParamValues v, LivingEntity excluded) {
        // Nothing happens if the caster fails m_6084_ by the time the delay ends.
        if (!caster.m_6084_()) return;
        float flickerRange = v.getFloat("flickerRange", 10.0f);
        LivingEntity second = null;
        double bestDistSqr = Double.MAX_VALUE;
        // Manual nearest search so the excluded entity can be skipped; on equal distances the
        // earlier candidate in the gathered list wins, and when none remains no second strike
        // happens.
        for (LivingEntity candidate : SpellMakerUtil.gatherInRadius(level, caster.m_20182_(), flickerRange, caster)) {
            if (candidate == excluded) continue;
            double distSqr = candidate.m_20182_().m_82557_(caster.m_20182_());
            if (distSqr < bestDistSqr) {
                bestDistSqr = distSqr;
                second = candidate;
            }
        }
        if (second != null) blinkStrike(level, caster, v, second);
    }

    private void blinkStrike(ServerLevel level, LivingEntity caster, ParamValues v, LivingEntity target) {
        Vec3 from = caster.m_20182_();
        Vec3 toTarget = target.m_20182_().m_82546_(caster.m_20182_());
        // Landing distance is the gap minus stopShort, floored at 0.1, e.g. 6 away with 1.5 gives
        // 4.5, while 1 away gives −0.5 and becomes 0.1.
        double dist = Math.max(0.1, toTarget.m_82553_() - v.getFloat("stopShort", 1.5f));
        // Destination lies along the normalised direction to the target, scaled by that distance.
        Vec3 dest = caster.m_20182_().m_82549_(toTarget.m_82541_().m_82490_(dist));

        ParticleOptions blinkParticle = SpellMakerUtil.resolveParticle(
                v.getResourceLocation("blinkParticle", "minecraft:portal"));
        if (blinkParticle != null) {
            // Both ends are raised by 1 so the trail sits above the m_20182_ points, with 10
            // passed as the density argument.
            SpellMakerUtil.spawnParticleLine(level, blinkParticle,
                    from.m_82520_(0, 1, 0), dest.m_82520_(0, 1, 0), 10);
        }

        // The move happens before damage, so hit particles and damage occur with the caster at the
        // landing spot.
        caster.m_6021_(dest.f_82479_, dest.f_82480_, dest.f_82481_);

        ParticleOptions hitParticle = SpellMakerUtil.resolveParticle(
                v.getResourceLocation("hitParticle", "minecraft:crit"));
        if (hitParticle != null) {
            level.m_8767_(hitParticle, target.m_20185_(), target.m_20186_() + target.m_20206_() * 0.5,
                    target.m_20189_(), 10, 0.3, 0.3, 0.3, 0.03);
        }

        String school = v.getString("school", "irons_spellbooks:ender");
        SpellMakerUtil.applyDamage(level, caster, caster, target, v.getFloat("hitDamage", 8.0f), school, v);
    }
}
