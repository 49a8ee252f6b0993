/*
 * Builds a temporary wall in front of the caster from a configurable block, once the shared
 * bound-spell override has declined the cast. cast finds a wall center at the caster's height from
 * their position and horizontal look. It lays out width columns along a perpendicular horizontal
 * axis and height rows upward, fills only empty positions, and records each one. A single delayed
 * task later clears exactly those recorded positions, so nothing is scheduled when no block was
 * placed.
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
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Places a temporary wall of blocks (minecraft:glass by default) in front of the caster.
 * Only air positions are filled, and those blocks are removed again after the duration.
 */
public class BarrierSpellTemplate implements SpellMakerTemplate {

    @Override
    public String id() {
        return "barrier";
    }

    @Override
    public TemplateCategory category() {
        return TemplateCategory.SUMMON;
    }

    @Override
    public String displayName() {
        return "Barrier";
    }

    @Override
    public List<ParamDef> params() {
        // The List.of entries are copied into an ArrayList because List.of is immutable and the
        // addAll below would otherwise throw. The shared spell-only params always follow the
        // template's own.
        List<ParamDef> p = new ArrayList<>(List.of(
                ParamDef.itemParam(      "blockItem",    "minecraft:glass",
                        "Wall Block (item form)"),
                ParamDef.floatParam(     "wallDistance", 3.0F,  "Distance In Front Of Caster"),
                ParamDef.intParam(       "width",        5,     "Width (blocks)"),
                ParamDef.intParam(       "height",       3,     "Height (blocks)"),
                ParamDef.intParam(       "durationTicks", 200,  "Duration (ticks)")
        ));
        p.addAll(SpellMakerUtil.spellOnlyParams());
        return p;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        // When the bound-spell override handles the cast, the template does nothing else.
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) return;

        float    wallDistance  = values.getFloat("wallDistance", 3.0F);
        // Width, height and duration are clamped to at least 1, so zero or negative input still
        // yields a single block lasting one tick. wallDistance is used as given.
        int      width         = Math.max(1, values.getInt("width", 5));
        int      height        = Math.max(1, values.getInt("height", 3));
        int      durationTicks  = Math.max(1, values.getInt("durationTicks", 200));

        Item blockItemRaw = SpellMakerUtil.resolveItem(
                values.getResourceLocation("blockItem", "minecraft:glass"));
        Block blockRaw =
                Block.m_49814_(blockItemRaw);
        // Items without a block form fall back to glass
        Block     block   = (blockRaw == Blocks.f_50016_) ? Blocks.f_50058_ : blockRaw;
        BlockState state   = block.m_49966_();

        Vec3 look   = caster.m_20154_();
        // The look's vertical component is dropped before normalizing, so pitch does not change
        // how far ahead the wall stands, and the wall base stays at the caster's height.
        Vec3 center = caster.m_20182_().m_82549_(
                new Vec3(look.f_82479_, 0, look.f_82481_).m_82541_().m_82490_(wallDistance));

        // Perpendicular vector in the horizontal plane (for wall width axis)
        Vec3 right = new Vec3(-look.f_82481_, 0, look.f_82479_).m_82541_();

        List<BlockPos> placed  = new ArrayList<>();
        // half centers the columns on the wall center. Width 5 gives half 2 and offsets -2 to 2.
        // Width 4 gives half 1.5 and offsets -1.5, -0.5, 0.5 and 1.5.
        double         half    = (width - 1) / 2.0;

        for (int col = 0; col < width; col++) {
            Vec3 base = center.m_82549_(right.m_82490_(col - half));
            for (int row = 0; row < height; row++) {
                // Coordinates are floored to block positions, and rows stack upward from the
                // center's height. A diagonal look can floor two columns into the same block; the
                // second pass finds it already filled, so placed never holds duplicates.
                BlockPos pos = new BlockPos(
                        Mth.m_14107_(base.f_82479_),
                        Mth.m_14107_(base.f_82480_) + row,
                        Mth.m_14107_(base.f_82481_));
                if (level.m_8055_(pos).m_60795_()) {
                    // Flag 3 updates neighbours and sends the change to clients.
                    level.m_7731_(pos, state, 3);
                    placed.add(pos);
                }
            }
        }

        if (!placed.isEmpty()) {
            // The task captures placed and block and clears a position only if it still holds that
            // block, so blocks changed by anything else during the duration are left alone.
            DelayedTaskScheduler.schedule(() -> {
                for (BlockPos pos : placed) {
                    if (level.m_8055_(pos).m_60713_(block)) {
                        level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
                    }
                }
            }, durationTicks);
        }
    }
}
