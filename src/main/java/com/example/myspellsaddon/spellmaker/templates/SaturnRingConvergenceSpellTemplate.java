/*
 * Draws several shrinking, tilted particle rings around a fixed point and damages an area at their
 * centre once per stage, finishing with a collapse hit. cast picks the centre and resolves both
 * particles once. converge then runs stage 0 and schedules itself with stage + 1 after
 * stageDelayTicks. It stops at the last stage or when caster.m_6084_() turns false.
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

public class SaturnRingConvergenceSpellTemplate implements SpellMakerTemplate {
    @Override public String id() { return "saturn_ring_convergence"; }
    @Override public TemplateCategory category() { return TemplateCategory.MYTHIC; }
    @Override public String displayName() { return "Saturn's Ring Convergence"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> p = new ArrayList<>(List.of(
                ParamDef.particleParam("ringParticle", "minecraft:end_rod", "Ring Particle"),
                ParamDef.particleParam("coreParticle", "minecraft:portal", "Core Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:evocation", "School"),
                ParamDef.intParam("ringCount", 4, "Orbital Rings"),
                ParamDef.floatParam("startRadius", 9.0f, "Starting Ring Radius"),
                ParamDef.floatParam("shrinkPerStage", 1.5f, "Radius Shrink"),
                ParamDef.intParam("stages", 6, "Convergence Stages"),
                ParamDef.intParam("stageDelayTicks", 8, "Stage Delay"),
                ParamDef.floatParam("stageDamage", 3.0f, "Stage Damage"),
                ParamDef.floatParam("collapseDamage", 22.0f, "Collapse Damage")
        ));
        p.addAll(SpellMakerUtil.spellOnlyParams());
        return p;
    }

    @Override public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) return;
        // The centre is chosen once with a range of 18.0F and stays fixed for every stage even if
        // the caster moves.
        Vec3 c = com.example.myspellsaddon.spellmaker.SpellMakerUtil.getTargetedPoint(level, caster, 18.0F);
        var ring = com.example.myspellsaddon.spellmaker.SpellMakerUtil.resolveParticle(values.getResourceLocation("ringParticle", "minecraft:end_rod"));
        var core = com.example.myspellsaddon.spellmaker.SpellMakerUtil.resolveParticle(values.getResourceLocation("coreParticle", "minecraft:portal"));
        converge(level, caster, values, c, ring, core, 0);
    }

    private void converge(ServerLevel level, LivingEntity caster, ParamValues values, Vec3 c, ParticleOptions ring, ParticleOptions core, int stage) {
        if (!caster.m_6084_()) return;
        // ringCount is clamped to 1..8 and stages floored at 1, both reread on every stage.
        int count = Math.max(1, Math.min(8, values.getInt("ringCount", 4)));
        int stages = Math.max(1, values.getInt("stages", 6));
        // The base radius falls by shrinkPerStage each stage; with defaults, stage 2 gives 9 -
        // 2*1.5 = 6.
        double base = values.getFloat("startRadius", 9.0f) - stage * values.getFloat("shrinkPerStage", 1.5f);
        for (int ringIndex = 0; ringIndex < count; ringIndex++) {
            // Each further ring sits 0.7 farther out and every ring keeps a radius of at least
            // 1.0; at stage 2, ring 3 has radius 6 + 2.1 = 8.1.
            double radius = Math.max(1.0, base + ringIndex * 0.7);
            double tilt = ringIndex * 0.22;
            for (int i = 0; i < 42; i++) {
                // Each ring gets 42 points; the angle shifts 0.35 radians per stage and by the
                // ring index, so rings rotate between stages and sit out of phase with each other.
                double a = i * Math.PI * 2 / 42 + stage * 0.35 + ringIndex;
                double x = Math.cos(a) * radius, z = Math.sin(a) * radius;
                // The height offset follows sin(a) scaled by the ring's tilt, so ring 0 with tilt
                // 0 stays flat.
                double y = Math.sin(a) * Math.sin(tilt) * radius * 0.25;
                if (ring != null) level.m_8767_(ring, c.f_82479_ + x, c.f_82480_ + 1.5 + y, c.f_82481_ + z, 1, 0, 0, 0, 0);
            }
        }
        if (core != null) level.m_8767_(core, c.f_82479_, c.f_82480_ + 1.5, c.f_82481_, 30, 0.5, 0.5, 0.5, 0.03);
        // Each stage hurts a disc of radius base*0.35, never below 1.5; stage 2 uses 2.1, while
        // the last default stage (base 1.5) falls back to 1.5.
        BranchingParticleUtil.damageArea(level, caster, c, Math.max(1.5, base * 0.35), values.getFloat("stageDamage", 3.0f), values.getString("school", "irons_spellbooks:evocation"));
        // The last stage deals both its stage damage and collapseDamage over a fixed 4.0 radius,
        // then ends without scheduling; with 6 stages that is stage 5.
        if (stage >= stages - 1) { BranchingParticleUtil.damageArea(level, caster, c, 4.0, values.getFloat("collapseDamage", 22.0f), values.getString("school", "irons_spellbooks:evocation")); return; }
        DelayedTaskScheduler.schedule(() -> converge(level, caster, values, c, ring, core, stage + 1), Math.max(1, values.getInt("stageDelayTicks", 8)));
    }
}
