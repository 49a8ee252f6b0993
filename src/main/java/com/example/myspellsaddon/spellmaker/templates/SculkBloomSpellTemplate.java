/*
 * Casting finds a point within aimRange through getTargetedPoint and passes the whole ground
 * effect to GroundTransformUtil.growHoldRevert. It supplies the block state from resolveState, the
 * radius, MAX_BLOCKS, clamped counts and intervals, and a callback. The callback runs pulse, which
 * spawns particles, then damages and applies MobEffects.f_216964_ to each entity that
 * gatherInRadius returns. When growth, holding and pulses happen is decided by that utility; this
 * class only provides the values and the action for each pulse.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.spellmaker.GroundTransformUtil;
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
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public class SculkBloomSpellTemplate implements SpellMakerTemplate {
    /**
     * MAX_BLOCKS goes to growHoldRevert unchanged; the other two constants clamp user values in
     * cast.
     */
    private static final int MAX_BLOCKS = 60;
    private static final int MAX_DURATION_TICKS = 200;
    private static final int MAX_GROW_STEPS = 10;

    @Override public String id() { return "sculk_bloom"; }
    @Override public TemplateCategory category() { return TemplateCategory.GROUND_EFFECTS; }
    @Override public String displayName() { return "Sculk Bloom"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> p = new ArrayList<>(List.of(
                ParamDef.itemParam("blockVisual", "minecraft:sculk", "Ground Block Visual"),
                ParamDef.particleParam("particle", "minecraft:sculk_soul", "Bloom Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:ender", "School"),
                ParamDef.floatParam("aimRange", 16.0f, "Aim Range"),
                ParamDef.floatParam("radius", 4.0f, "Patch Radius Once Fully Grown"),
                ParamDef.intParam("growSteps", 5, "Growth Steps From Seed to Full Patch (capped at 10)"),
                ParamDef.intParam("growIntervalTicks", 4, "Ticks Between Growth Steps"),
                ParamDef.intParam("durationTicks", 100, "Hold Duration After Fully Grown (capped at 200)"),
                ParamDef.intParam("tickIntervalTicks", 20, "Ticks Between Damage Pulses"),
                ParamDef.floatParam("damage", 3.0f, "Damage Per Pulse"),
                ParamDef.intParam("darknessTicks", 40, "Darkness Refresh Duration"),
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
        Vec3 center = SpellMakerUtil.getTargetedPoint(level, caster, values.getFloat("aimRange", 16.0f));
        BlockState state = resolveState(values);
        float radius = values.getFloat("radius", 4.0f);
        // growSteps is clamped to 1..10 and durationTicks to 1..200, so 0 becomes 1 and 500
        // becomes 200. Both intervals are floored at 1, so zero or a negative value never reaches
        // growHoldRevert.
        int growSteps = Math.min(MAX_GROW_STEPS, Math.max(1, values.getInt("growSteps", 5)));
        int growInterval = Math.max(1, values.getInt("growIntervalTicks", 4));
        int duration = Math.min(MAX_DURATION_TICKS, Math.max(1, values.getInt("durationTicks", 100)));
        int tickInterval = Math.max(1, values.getInt("tickIntervalTicks", 20));

        // The lambda ignores age and forwards the center and radius the utility supplies. Because
        // values is captured, every pulse re-reads the damage, school and darkness settings.
        GroundTransformUtil.growHoldRevert(level, caster, center, radius, MAX_BLOCKS, state,
                growSteps, growInterval, duration, tickInterval,
                (blockLevel, blockCaster, blockCenter, blockRadius, age) -> pulse(blockLevel, blockCaster, values, blockCenter, blockRadius));
    }

    private void pulse(ServerLevel level, LivingEntity caster, ParamValues values, Vec3 center, float radius) {
        ParticleOptions particle = SpellMakerUtil.resolveParticle(
                values.getResourceLocation("particle", "minecraft:sculk_soul"));
        // Six particles 0.3 above center, with spread radius*0.4, 0.2, radius*0.4, which is 1.6,
        // 0.2, 1.6 at radius 4.
        if (particle != null) level.m_8767_(particle, center.f_82479_, center.f_82480_ + 0.3, center.f_82481_,
                6, radius * 0.4, 0.2, radius * 0.4, 0.02);

        float damage = values.getFloat("damage", 3.0f);
        // Floored at 1. With the defaults, the effect lasts 40 ticks while pulses are spaced 20
        // apart.
        int darknessTicks = Math.max(1, values.getInt("darknessTicks", 40));
        String school = values.getString("school", "irons_spellbooks:ender");

        for (LivingEntity target : SpellMakerUtil.gatherInRadius(level, center, radius, caster)) {
            SpellMakerUtil.applyDamage(level, caster, caster, target, damage, school, values);
            // Amplifier 0 with both flags false, applied after the damage once per entity per
            // pulse.
            target.m_7292_(new MobEffectInstance(MobEffects.f_216964_, darknessTicks, 0, false, false));
        }
    }

    /**
     * If the blockVisual item maps to Blocks.f_50016_, Blocks.f_220855_ is used instead, so cast
     * always receives a state from m_49966_.
     */
    private static BlockState resolveState(ParamValues values) {
        Item item = SpellMakerUtil.resolveItem(values.getResourceLocation("blockVisual", "minecraft:sculk"));
        Block block = Block.m_49814_(item);
        return (block == Blocks.f_50016_ ? Blocks.f_220855_ : block).m_49966_();
    }
}
