/*
 * Extends a line of frozen falling-block props from just ahead of the caster along the look
 * direction, one segment per scheduled step, then removes them. cast fixes the direction, start
 * point, block state and clamped length, then starts rise at segment 0. Each rise call adds a prop
 * one block further along, damages living entities near it, and reschedules itself through
 * DelayedTaskScheduler. A hit set shared by all calls limits each target to one hit per cast. When
 * the caster dies or the last segment is placed, one task removes every prop after holdTicks.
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

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * A pillar of frozen blocks extends from in front of the caster along the look direction, damaging
 * each target it touches once, then holds for a moment and is removed.
 */
public class RiptidePillarSpellTemplate implements SpellMakerTemplate {

    /**
     * Upper bound for the length parameter, which is clamped to 1..12.
     */
    private static final int MAX_LENGTH = 12;

    @Override public String id() { return "riptide_pillar"; }
    @Override public TemplateCategory category() { return TemplateCategory.SUMMON; }
    @Override public String displayName() { return "Riptide Pillar"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> p = new ArrayList<>(List.of(
                ParamDef.itemParam("blockVisual", "minecraft:prismarine", "Pillar Block Visual"),
                ParamDef.particleParam("particle", "minecraft:bubble", "Rise Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:ice", "School"),
                ParamDef.intParam("length", 6, "Pillar Length Along Your Look Direction (capped at 12)"),
                ParamDef.intParam("riseTicks", 8, "Ticks the Pillar Takes to Fully Extend"),
                ParamDef.intParam("holdTicks", 20, "Hold Before Retracting"),
                ParamDef.floatParam("collisionThickness", 1.2f, "Pillar Contact Thickness"),
                ParamDef.floatParam("damage", 8.0f, "Damage as the Pillar Extends"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")));
        p.addAll(SpellMakerUtil.spellOnlyParams());
        return p;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) return;

        // Normalised so that scaling by the segment index steps exactly one block per segment.
        Vec3 dir = caster.m_20154_().m_82541_();
        // The first segment sits 1.5 blocks ahead of the eyes, clear of the caster's own body.
        Vec3 start = caster.m_146892_().m_82549_(dir.m_82490_(1.5));
        BlockState state = resolveState(values);

        // Clamped to 1..12; for example, 0 becomes 1 and 30 becomes 12.
        int length = Math.min(MAX_LENGTH, Math.max(1, values.getInt("length", 6)));
        int riseTicks = Math.max(1, values.getInt("riseTicks", 8));

        List<FallingBlockEntity> props = new ArrayList<>();
        // Shared by every rise call for this cast. A target already in the set takes no further
        // damage from later segments.
        Set<LivingEntity> hit = new HashSet<>();
        rise(level, caster, values, props, start, dir, state, 0, length, riseTicks, hit);
    }

    private void rise(ServerLevel level, LivingEntity caster, ParamValues values,
                      List<FallingBlockEntity> props, Vec3 start, Vec3 dir, BlockState state,
                      int segIndex, int length, int riseTicks, Set<LivingEntity> hit) {
        // This branch runs only while the caster is alive and segments remain. A dead caster still
        // gets the normal hold and removal below, so placed props linger for holdTicks.
        if (caster.m_6084_() && segIndex < length) {
            // One frozen falling-block prop per segment along the look direction.
            Vec3 segPos = start.m_82549_(dir.m_82490_(segIndex));
            props.add(SpellMakerUtil.spawnFrozenFallingBlockProp(
                    level, BlockPos.m_274561_(segPos.f_82479_, segPos.f_82480_, segPos.f_82481_), state));
            ParticleOptions particle = SpellMakerUtil.resolveParticle(values.getResourceLocation("particle", "minecraft:bubble"));
            if (particle != null) level.m_8767_(particle, segPos.f_82479_, segPos.f_82480_, segPos.f_82481_, 6, 0.2, 0.2, 0.2, 0.02);

            // Floored at 0.1 so that a zero or negative thickness still catches targets touching
            // the segment.
            float thickness = Math.max(0.1f, values.getFloat("collisionThickness", 1.2f));
            float damage = values.getFloat("damage", 8.0f);
            String school = values.getString("school", "irons_spellbooks:ice");
            for (LivingEntity target : SpellMakerUtil.gatherInRadius(level, segPos, thickness, caster)) {
                // add returns false for a target already hit, so each entity is damaged at most
                // once across the whole pillar.
                if (hit.add(target)) {
                    SpellMakerUtil.applyDamage(level, caster, caster, target, damage, school, values);
                }
            }

            // Integer division with a floor of 1 tick. With the defaults, 8/6 gives 1, so six
            // segments take 6 ticks; riseTicks 30 gives 5 ticks per segment.
            int delay = Math.max(1, riseTicks / length);
            DelayedTaskScheduler.schedule(() -> rise(level, caster, values, props, start, dir, state, segIndex + 1, length, riseTicks, hit), delay);
            return;
        }

        int hold = Math.max(1, values.getInt("holdTicks", 20));
        // A single task discards every prop placed so far, after at least one tick of hold.
        DelayedTaskScheduler.schedule(() -> props.forEach(Entity::m_146870_), hold);
    }

    /**
     * When the chosen item has no block form, the lookup yields air and a fixed fallback block's
     * default state is returned.
     */
    private static BlockState resolveState(ParamValues values) {
        Item item = SpellMakerUtil.resolveItem(values.getResourceLocation("blockVisual", "minecraft:prismarine"));
        Block block = Block.m_49814_(item);
        if (block == Blocks.f_50016_) block = Blocks.f_50377_;
        return block.m_49966_();
    }
}
