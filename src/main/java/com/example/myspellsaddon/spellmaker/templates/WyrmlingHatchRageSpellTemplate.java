/*
 * Runs a staged shell-crack attack at a targeted point: a chain of growing ring pulses, each
 * drawing a particle ring and damaging an area, followed by a larger hatch burst. cast() resolves
 * the point and particles once, then starts pulse() at stage 0. Each pulse schedules the next one
 * through DelayedTaskScheduler, and the last pulse schedules the hatch burst instead. The lambdas
 * capture and reuse the same centre, caster and ParamValues, and the chain stops at the next pulse
 * once caster.m_6084_() is false.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;
import com.example.myspellsaddon.spellmaker.BranchingParticleUtil;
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

public class WyrmlingHatchRageSpellTemplate implements SpellMakerTemplate {

    @Override public String id() { return "wyrmling_hatch_rage"; }
    @Override public TemplateCategory category() { return TemplateCategory.MYTHIC; }
    @Override public String displayName() { return "Wyrmling Hatch Rage"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> p = new java.util.ArrayList<>(List.of(
                ParamDef.particleParam("crackParticle", "minecraft:crit", "Shell Crack Particle"),
                ParamDef.particleParam("hatchParticle", "minecraft:flame", "Hatch Burst Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:fire", "School"),
                ParamDef.intParam("crackPulses", 3, "Crack Pulses"),
                ParamDef.floatParam("pulseRadius", 3f, "Pulse Radius"),
                ParamDef.floatParam("pulseRadiusGrowth", 1.5f, "Pulse Radius Growth"),
                ParamDef.floatParam("pulseDamage", 5f, "Pulse Damage"),
                ParamDef.intParam("pulseDelayTicks", 8, "Pulse Delay"),
                ParamDef.floatParam("hatchRadius", 7f, "Hatch Burst Radius"),
                ParamDef.floatParam("hatchDamage", 26f, "Hatch Burst Damage")
        ));
        p.addAll(SpellMakerUtil.spellOnlyParams());
        return p;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues v) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, v)) return;

        // The centre is fixed at cast time, with 16.0 as the reach argument, so later pulses stay
        // there even if the caster moves.
        Vec3 center = SpellMakerUtil.getTargetedPoint(level, caster, 16.0f);
        ParticleOptions crack = SpellMakerUtil.resolveParticle(
                v.getResourceLocation("crackParticle", "minecraft:crit"));
        ParticleOptions hatch = SpellMakerUtil.resolveParticle(
                v.getResourceLocation("hatchParticle", "minecraft:flame"));
        // Stage 0 runs immediately; every later stage is deferred.
        pulse(level, caster, v, center, crack, hatch, 0);
    }

    private void pulse(ServerLevel level, LivingEntity caster, ParamValues v, Vec3 center,
                       ParticleOptions crack, ParticleOptions hatch, int stage) {
        // Checked at every stage, so the chain ends before any further pulse damage once this is
        // false.
        if (!caster.m_6084_()) return;
        // At least one pulse, so a zero or negative setting still gives one pulse followed by the
        // hatch.
        int pulses = Math.max(1, v.getInt("crackPulses", 3));
        // The radius grows linearly by stage; the defaults give 3, 4.5 and 6 for stages 0, 1 and
        // 2.
        double radius = v.getFloat("pulseRadius", 3f) + stage * v.getFloat("pulseRadiusGrowth", 1.5f);
        // A null particle skips only the ring; the pulse still deals damage.
        if (crack != null) {
            // 24 points spaced 15 degrees apart on the current radius, 0.5 above the centre.
            for (int i = 0; i < 24; i++) {
                double angle = Math.PI * 2.0 * i / 24;
                double x = Math.cos(angle) * radius;
                double z = Math.sin(angle) * radius;
                level.m_8767_(crack, center.f_82479_ + x, center.f_82480_ + 0.5, center.f_82481_ + z, 3,
                        0.1, 0.3, 0.1, 0.02);
            }
        }
        BranchingParticleUtil.damageArea(level, caster, center, radius,
                v.getFloat("pulseDamage", 5f), v.getString("school", "irons_spellbooks:fire"));
        // With 3 pulses, stage 2 is the last; it schedules the hatch burst instead of another
        // pulse. The delay is clamped to at least 1 tick.
        if (stage >= pulses - 1) {
            DelayedTaskScheduler.schedule(() -> {
                if (hatch != null) {
                    level.m_8767_(hatch, center.f_82479_, center.f_82480_ + 1.0, center.f_82481_,
                            260, 3.5, 2.5, 3.5, 0.15);
                }
                BranchingParticleUtil.damageArea(level, caster, center, v.getFloat("hatchRadius", 7f),
                        v.getFloat("hatchDamage", 26f), v.getString("school", "irons_spellbooks:fire"));
            }, Math.max(1, v.getInt("pulseDelayTicks", 8)));
            return;
        }
        // With the defaults, pulses land at ticks 0, 8 and 16, and the hatch burst at tick 24.
        DelayedTaskScheduler.schedule(() -> pulse(level, caster, v, center, crack, hatch, stage + 1),
                Math.max(1, v.getInt("pulseDelayTicks", 8)));
    }

}
