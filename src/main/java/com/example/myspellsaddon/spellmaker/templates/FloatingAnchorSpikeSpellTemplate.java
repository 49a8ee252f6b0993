/*
 * Places a column of frozen falling-block props where the caster's eye ray first hits a block, or
 * at the end of the ray, and damages living entities near the column's middle in timed pulses.
 * cast() traces the ray, spawns one prop per block of height and starts pulse() at tick 0. pulse()
 * then reschedules itself one tick later through DelayedTaskScheduler, carrying the tick count
 * forward. The prop list is created in cast() and handed down this chain of calls, and the chain
 * ends by removing the props once the caster is no longer alive or the hold time is used up.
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

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Floating Anchor Spike: a column of frozen falling-block props placed where the
 * caster's sightline hits a block (or at max range), pulsing damage around its
 * middle until it expires or the caster dies.
 */
public class FloatingAnchorSpikeSpellTemplate implements SpellMakerTemplate {

    @Override
    public String id() {
        return "floating_anchor_spike";
    }

    @Override
    public TemplateCategory category() {
        return TemplateCategory.SUMMON;
    }

    @Override
    public String displayName() {
        return "Floating Anchor Spike";
    }

    @Override
    public List<ParamDef> params() {
        // Copied into an ArrayList because List.of is immutable and the addAll below would throw
        // on it.
        List<ParamDef> params = new ArrayList<>(List.of(
                ParamDef.itemParam("blockVisual", "minecraft:prismarine_bricks", "Spike Block Visual"),
                ParamDef.particleParam("particle", "minecraft:electric_spark", "Spike Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:evocation", "School"),
                ParamDef.floatParam("range", 24f, "Max Range if Sightline Never Hits a Block"),
                ParamDef.intParam("spikeHeight", 2, "Spike Height"),
                ParamDef.intParam("holdTicks", 60, "How Long the Spike Lingers"),
                ParamDef.intParam("tickIntervalTicks", 15, "Ticks Between Damage Pulses"),
                ParamDef.floatParam("collisionThickness", 1.3f, "Spike Contact Radius"),
                ParamDef.floatParam("damage", 5f, "Damage Per Pulse"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")));
        params.addAll(SpellMakerUtil.spellOnlyParams());
        return params;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        // When the bound-spell override handles the cast, no ray is traced and no props or pulses
        // are created.
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) return;

        Vec3 eye = caster.m_146892_();
        Vec3 look = caster.m_20154_();
        // Anchor at the first block hit along the sightline, or at max range on a miss.
        Vec3 reach = eye.m_82549_(look.m_82490_(values.getFloat("range", 24f)));
        // COLLIDER with Fluid.NONE means block collision shapes stop the ray while water and lava
        // do not, so a spike aimed across a lake lands on the lake bed.
        HitResult ground = level.m_45547_(new ClipContext(
                eye, reach,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster));
        // A hit uses the exact hit point rather than a block centre. On a miss the base is the far
        // end of the ray, so with range 24 and nothing in the way the spike floats 24 blocks out
        // from the eyes.
        Vec3 base = ground.m_6662_() != HitResult.Type.MISS ? ground.m_82450_() : reach;

        BlockState state = resolveState(values);
        // Clamped so at least one prop is spawned and the damage centre stays at or above half a
        // block; 0 or a negative height becomes 1.
        int height = Math.max(1, values.getInt("spikeHeight", 2));
        List<FallingBlockEntity> spikeProp = new ArrayList<>();
        for (int i = 0; i < height; i++) {
            // Each prop sits one block higher than the last, starting from the block that contains
            // the base point.
            BlockPos pos = BlockPos.m_274561_(base.f_82479_, base.f_82480_ + i, base.f_82481_);
            spikeProp.add(SpellMakerUtil.spawnFrozenFallingBlockProp(level, pos, state));
        }

        // Clamped to at least 1 so the tick-0 pulse below deals damage before the chain can end.
        int hold = Math.max(1, values.getInt("holdTicks", 60));
        // Tick 0 runs straight away inside cast, so the first damage pulse lands on the same tick
        // as the cast.
        pulse(level, caster, values, spikeProp, base, height, 0, hold);
    }

    // Runs once per tick; damages every interval and removes the props when done.
    private void pulse(ServerLevel level, LivingEntity caster, ParamValues values, List<FallingBlockEntity> spikeProp,
                       Vec3 base, int height, int ticks, int hold) {
        // Every prop in the list is removed, and because the method returns before rescheduling,
        // the chain stops here for good.
        if (!caster.m_6084_() || ticks >= hold) {
            spikeProp.forEach(Entity::m_146870_);
            return;
        }

        // Clamped to 1 so the modulo below never divides by zero. With hold 60 and interval 15,
        // pulses fall on ticks 0, 15, 30 and 45, four in all.
        int interval = Math.max(1, values.getInt("tickIntervalTicks", 15));
        if (ticks % interval == 0) {
            // The particle is resolved again on each pulse; if it resolves to null only the visual
            // is skipped and damage still applies.
            ParticleOptions particle = SpellMakerUtil.resolveParticle(values.getResourceLocation("particle", "minecraft:electric_spark"));
            if (particle != null) {
                // Eight particles, scattered 0.3 on each axis, at the column's mid-height.
                level.m_8767_(particle, base.f_82479_, base.f_82480_ + height * 0.5, base.f_82481_, 8, 0.3, 0.3, 0.3, 0.02);
            }

            float radius = values.getFloat("collisionThickness", 1.3f);
            // The damage sphere is centred halfway up the column: height 2 puts it one block above
            // the base.
            Vec3 center = base.m_82520_(0, height * 0.5, 0);
            float damage = values.getFloat("damage", 5f);
            String school = values.getString("school", "irons_spellbooks:evocation");
            // Every gathered target takes the same damage; the caster is passed as both attacker
            // and source.
            for (LivingEntity target : SpellMakerUtil.gatherInRadius(level, center, radius, caster)) {
                SpellMakerUtil.applyDamage(level, caster, caster, target, damage, school, values);
            }
        }

        DelayedTaskScheduler.schedule(() -> pulse(level, caster, values, spikeProp, base, height, ticks + 1, hold), 1);
    }

    /**
     * Maps the chosen item to its block form. When the item has no block form, Block.m_49814_
     * returns the comparison block and a fixed fallback block is used instead, so the spike always
     * has a visible state.
     */
    private static BlockState resolveState(ParamValues values) {
        Item item = SpellMakerUtil.resolveItem(values.getResourceLocation("blockVisual", "minecraft:prismarine_bricks"));
        Block block = Block.m_49814_(item);
        return (block == Blocks.f_50016_ ? Blocks.f_50378_ : block).m_49966_();
    }
}
