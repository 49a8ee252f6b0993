/*
 * Builds a temporary bridge from frozen falling-block props. cast resolves the block state once
 * and starts step, which reschedules itself every tick until durationTicks pass or the caster
 * dies. On ticks that are multiples of plankIntervalTicks, it places a strip one block ahead of
 * and one block below the caster, across the caster's horizontal facing. It then schedules that
 * strip's removal after plankLifetimeTicks.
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
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Bridge Walker — while active, repeatedly places short-lived strips of frozen block props just ahead of
 * and below the caster. Visual Block is the plank material.
 */
public class BridgeWalkerSpellTemplate implements SpellMakerTemplate {

    @Override public String id() { return "bridge_walker"; }
    @Override public TemplateCategory category() { return TemplateCategory.MOVEMENT; }
    @Override public String displayName() { return "Bridge Walker"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> params = new ArrayList<>(List.of(
                ParamDef.itemParam("blockVisual", "minecraft:oak_planks", "Plank Block Visual"),
                ParamDef.intParam("durationTicks", 120, "How Long the Bridge Keeps Forming (ticks)"),
                ParamDef.intParam("plankIntervalTicks", 3, "Ticks Between Strips"),
                ParamDef.intParam("plankWidth", 3, "Strip Width in Blocks (1-5)"),
                ParamDef.intParam("plankLifetimeTicks", 40, "How Long Each Strip Lasts")
        ));
        params.addAll(SpellMakerUtil.spellOnlyParams());
        return params;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) {
            return;
        }

        Item visualItem = SpellMakerUtil.resolveItem(values.getResourceLocation("blockVisual", "minecraft:oak_planks"));
        Block block = Block.m_49814_(visualItem);
        // When the item maps to no block, a fallback default block is used instead, so each strip
        // still shows a block.
        BlockState state = (block == Blocks.f_50016_ ? Blocks.f_50705_ : block).m_49966_();

        int duration = Math.max(1, values.getInt("durationTicks", 120));
        step(level, caster, values, state, 0, duration);
    }

    private void step(final ServerLevel level, final LivingEntity caster, final ParamValues values,
                      final BlockState state, final int age, final int duration) {
        // age counts ticks since the cast, and the chain stops at duration. After the caster dies
        // no new strips form, but removals already scheduled still run.
        if (!caster.m_6084_() || age >= duration) {
            return;
        }

        int interval = Math.max(1, values.getInt("plankIntervalTicks", 3));
        // Strips form only when age is a multiple of the interval. With duration 120 and interval
        // 3, strips appear at ages 0, 3, ..., 117, which is 40 strips in all.
        if (age % interval == 0) {
            int width = Math.max(1, Math.min(5, values.getInt("plankWidth", 3)));
            int lifetime = Math.max(1, values.getInt("plankLifetimeTicks", 40));

            Vec3 look = caster.m_20154_();
            Vec3 flat = new Vec3(look.f_82479_, 0.0, look.f_82481_);
            flat = flat.m_82556_() < 1.0E-4 ? new Vec3(0.0, 0.0, 1.0) : flat.m_82541_();
            Vec3 right = new Vec3(-flat.f_82481_, 0.0, flat.f_82479_);

            // Each strip is centred one block forward along the flattened facing and one block
            // below the caster's position, so it lies under the caster's next step.
            Vec3 centre = caster.m_20182_().m_82549_(flat.m_82490_(1.0)).m_82520_(0.0, -1.0, 0.0);

            List<FallingBlockEntity> strip = new ArrayList<>();
            int half = width / 2;
            // The loop spans -half to half and places 2 * half + 1 props. Width 3 gives 3 props,
            // while width 4 gives half = 2 and therefore 5 props.
            for (int i = -half; i <= half; i++) {
                Vec3 p = centre.m_82549_(right.m_82490_(i));
                strip.add(SpellMakerUtil.spawnFrozenFallingBlockProp(level,
                        BlockPos.m_274561_(p.f_82479_, p.f_82480_, p.f_82481_), state));
            }

            // Each strip's own list is captured here, so its removal after lifetime ticks does not
            // depend on later strips or on whether the chain is still running.
            DelayedTaskScheduler.schedule(() -> strip.forEach(Entity::m_146870_), lifetime);
        }

        DelayedTaskScheduler.schedule(
                () -> step(level, caster, values, state, age + 1, duration), 1);
    }
}
