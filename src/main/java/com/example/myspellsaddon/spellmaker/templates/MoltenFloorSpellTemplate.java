/*
 * Turns the ground around the aimed point into a chosen block and damages whoever stands on it.
 * cast() resolves the aim point and block state and clamps the timing values. It then hands
 * everything to GroundTransformUtil.growHoldRevert, which is given pulse() as its callback. Each
 * pulse re-reads the particle, damage and school from the same ParamValues and damages the living
 * entities that gatherInRadius returns. Growth, hold, revert and pulse scheduling all happen
 * inside the utility; this class only supplies the state, the limits and the per-pulse behaviour.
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
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Molten Floor — GROUND EFFECT (Ground Effects). A patch of the chosen block grows around the
 * aimed point, holds, then reverts via {@link GroundTransformUtil}, pulsing damage to everything
 * inside it.
 */
public class MoltenFloorSpellTemplate implements SpellMakerTemplate {

    /**
     * Passed straight through to growHoldRevert as its block limit, whatever radius the user
     * picks.
     */
    private static final int MAX_BLOCKS = 60;
    /**
     * Upper bound for durationTicks, matching the "capped at 200" label.
     */
    private static final int MAX_DURATION_TICKS = 200;
    /**
     * Upper bound for growSteps, matching the "capped at 10" label.
     */
    private static final int MAX_GROW_STEPS = 10;

    @Override public String id() { return "molten_floor"; }
    @Override public TemplateCategory category() { return TemplateCategory.GROUND_EFFECTS; }
    @Override public String displayName() { return "Molten Floor"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> p = new ArrayList<>(List.of(
                ParamDef.itemParam("blockVisual", "minecraft:magma_block", "Ground Block Visual"),
                ParamDef.particleParam("particle", "minecraft:flame", "Floor Particle"),
                // pulse()'s applyDamage below reads this school directly.
                ParamDef.schoolParam("school", "irons_spellbooks:fire", "School"),
                ParamDef.floatParam("aimRange", 16f, "Aim Range"),
                ParamDef.floatParam("radius", 4f, "Patch Radius Once Fully Grown"),
                ParamDef.intParam("growSteps", 5, "Growth Steps From Seed to Full Patch (capped at 10)"),
                ParamDef.intParam("growIntervalTicks", 4, "Ticks Between Growth Steps"),
                ParamDef.intParam("durationTicks", 100, "Hold Duration After Fully Grown (capped at 200)"),
                ParamDef.intParam("tickIntervalTicks", 20, "Ticks Between Damage Pulses"),
                ParamDef.floatParam("damage", 2f, "Damage Per Pulse (on top of magma's own burn)"),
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
        // The patch centers on the point found within aimRange of the caster.
        Vec3 center = SpellMakerUtil.getTargetedPoint(level, caster, values.getFloat("aimRange", 16f));
        BlockState state = resolveState(values);
        // Unlike the timing values, radius is not clamped here.
        float radius = values.getFloat("radius", 4f);
        // Clamped to 1..10: 0 becomes 1 and 25 becomes 10.
        int growSteps = Math.min(MAX_GROW_STEPS, Math.max(1, values.getInt("growSteps", 5)));
        // A minimum of 1 keeps a zero or negative interval from reaching the utility.
        int growInterval = Math.max(1, values.getInt("growIntervalTicks", 4));
        // Clamped to 1..200 ticks, so 500 becomes 200.
        int duration = Math.min(MAX_DURATION_TICKS, Math.max(1, values.getInt("durationTicks", 100)));
        // A minimum of 1 also keeps any modulo-based timing in the utility away from zero.
        int tickInterval = Math.max(1, values.getInt("tickIntervalTicks", 20));

        // The callback ignores age and uses the center and radius the utility passes in. Each
        // pulse therefore damages the area the utility reports at that moment.
        GroundTransformUtil.growHoldRevert(level, caster, center, radius, MAX_BLOCKS,
                state, growSteps, growInterval, duration, tickInterval,
                (lvl, cst, ctr, rad, age) -> pulse(lvl, cst, values, ctr, rad));
    }

    /** One damage pulse: particles plus damage to everything within the radius. */
    private void pulse(ServerLevel level, LivingEntity caster, ParamValues values, Vec3 center, float radius) {
        // Light particles for visibility.
        ParticleOptions particle = SpellMakerUtil.resolveParticle(values.getResourceLocation("particle", "minecraft:flame"));
        // resolveParticle can yield null; in that case the pulse still deals damage but shows no
        // particles.
        if (particle != null) {
            // Six particles appear 0.2 above the center, spread over 0.4·radius horizontally: a
            // spread of 1.6 at radius 4.
            level.m_8767_(particle, center.f_82479_, center.f_82480_ + 0.2, center.f_82481_, 6, radius * 0.4, 0.1, radius * 0.4, 0.02);
        }

        // Read on every pulse rather than captured once at cast time.
        float damage = values.getFloat("damage", 2f);
        String school = values.getString("school", "irons_spellbooks:fire");
        for (LivingEntity target : SpellMakerUtil.gatherInRadius(level, center, radius, caster)) {
            // The caster is passed in both the first and second entity slots, and the full
            // ParamValues go along with them. This lets applyDamage read the damageOverTime
            // settings itself.
            SpellMakerUtil.applyDamage(level, caster, caster, target, damage, school, values);
        }
    }

    /**
     * Maps the blockVisual item to its block's m_49966_() state. When the item maps to
     * Blocks.f_50016_, Blocks.f_50450_ is used instead, so an item without a block still yields a
     * usable state.
     */
    private static BlockState resolveState(ParamValues values) {
        Item item = SpellMakerUtil.resolveItem(values.getResourceLocation("blockVisual", "minecraft:magma_block"));
        Block block = Block.m_49814_(item);
        return (block == Blocks.f_50016_ ? Blocks.f_50450_ : block)
                .m_49966_();
    }
}
