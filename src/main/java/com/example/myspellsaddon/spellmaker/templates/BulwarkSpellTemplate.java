/*
 * Raises a temporary wall of frozen falling-block props in a single cast call. It clamps the wall
 * size, resolves the block state, and finds a point distance blocks ahead along the caster's
 * horizontal facing. Columns are built across that facing, and each is grounded by a short
 * downward ray test. One delayed task then removes every prop after durationTicks.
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
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Bulwark — spawns a wall of frozen {@link net.minecraft.world.entity.item.FallingBlockEntity}s
 * as physical cover, placed at a fixed distance in front of the caster, and removes it after a duration.
 */
public class BulwarkSpellTemplate implements SpellMakerTemplate {

    /**
     * These are the upper bounds for column count and column height, so a wall holds at most 9
     * columns of 6, or 54 props.
     */
    private static final int MAX_LENGTH = 9;
    private static final int MAX_HEIGHT = 6;

    @Override public String id() { return "bulwark"; }
    @Override public TemplateCategory category() { return TemplateCategory.UTILITY; }
    @Override public String displayName() { return "Bulwark"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> params = new ArrayList<>(List.of(
                ParamDef.itemParam("blockVisual", "minecraft:stone", "Wall Block Visual"),
                ParamDef.floatParam("distance", 2.5f, "Distance in Front of Caster"),
                ParamDef.intParam("wallLength", 5, "Wall Width in Blocks (capped at 9)"),
                ParamDef.intParam("wallHeight", 3, "Wall Height in Blocks (capped at 6)"),
                ParamDef.intParam("durationTicks", 200, "How Long the Wall Stands (ticks)")
        ));
        params.addAll(SpellMakerUtil.spellOnlyParams());
        return params;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) {
            return;
        }

        // Length and height are clamped to the range 1..cap. Distance is used as given, so zero or
        // a negative value places the wall at or behind the caster.
        int length = Math.min(MAX_LENGTH, Math.max(1, values.getInt("wallLength", 5)));
        int height = Math.min(MAX_HEIGHT, Math.max(1, values.getInt("wallHeight", 3)));
        float distance = values.getFloat("distance", 2.5f);

        Item visualItem = SpellMakerUtil.resolveItem(values.getResourceLocation("blockVisual", "minecraft:stone"));
        Block block = Block.m_49814_(visualItem);
        BlockState state = (block == Blocks.f_50016_ ? Blocks.f_50069_ : block).m_49966_();

        Vec3 look = caster.m_20154_();
        Vec3 flat = new Vec3(look.f_82479_, 0.0, look.f_82481_);
        // Looking nearly straight up or down leaves a near-zero horizontal vector, so a fixed
        // z-axis facing replaces it.
        flat = flat.m_82556_() < 1.0E-4 ? new Vec3(0.0, 0.0, 1.0) : flat.m_82541_();
        Vec3 right = new Vec3(-flat.f_82481_, 0.0, flat.f_82479_);

        Vec3 forward = caster.m_20182_().m_82549_(flat.m_82490_(distance));

        List<FallingBlockEntity> props = new ArrayList<>();
        int half = length / 2;
        // Columns run from -half to half around the centre point. Length 5 gives offsets -2 to 2,
        // and an even length such as 4 also gives 5 columns.
        for (int i = -half; i <= half; i++) {
            Vec3 col = forward.m_82549_(right.m_82490_(i));

            // The ray runs from 2 blocks above to 5 blocks below the column point. On a hit the
            // column starts at the hit height; otherwise it starts at the column point's own
            // height.
            HitResult down = level.m_45547_(new ClipContext(
                    col.m_82520_(0.0, 2.0, 0.0), col.m_82520_(0.0, -5.0, 0.0),
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster));
            double baseY = down.m_6662_() != HitResult.Type.MISS
                    ? down.m_82450_().f_82480_ : col.f_82480_;

            for (int h = 0; h < height; h++) {
                props.add(SpellMakerUtil.spawnFrozenFallingBlockProp(level,
                        BlockPos.m_274561_(col.f_82479_, baseY + h, col.f_82481_), state));
            }
        }

        int duration = Math.max(1, values.getInt("durationTicks", 200));
        // Removal is scheduled once for the whole list and runs whether or not the caster is still
        // alive by then.
        DelayedTaskScheduler.schedule(() -> props.forEach(Entity::m_146870_), duration);
    }
}
