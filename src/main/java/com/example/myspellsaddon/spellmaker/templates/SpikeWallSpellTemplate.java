/*
 * Builds a temporary wall of block pillars across the caster's facing direction, a set distance
 * ahead, and damages what it touches. `cast` flattens the look vector and derives a sideways axis
 * from it. It lays the pillars along that axis around a ground-snapped centre, and each pillar is
 * snapped to the ground again and stacked from frozen falling-block props. All props are collected
 * in one list. A single delayed task then removes them after the hold time.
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

/** A wall of block pillars erupting in a line ahead of the caster, then retracting. */
public class SpikeWallSpellTemplate implements SpellMakerTemplate {

    /**
     * Cap on pillars; `spikeCount` is clamped into the range 1 to 12.
     */
    private static final int MAX_SPIKES = 12;

    @Override
    public String id() {
        return "spike_wall";
    }

    @Override
    public TemplateCategory category() {
        return TemplateCategory.SUMMON;
    }

    @Override
    public String displayName() {
        return "Spike Wall";
    }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> p = new ArrayList<>(List.of(
                ParamDef.itemParam("blockVisual", "minecraft:stone", "Spike Block Visual"),
                ParamDef.particleParam("particle", "minecraft:crit", "Eruption Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:nature", "School"),
                ParamDef.floatParam("startDistance", 2.0f, "Distance Ahead the Wall Starts"),
                ParamDef.intParam("spikeCount", 6, "Number of Spikes (capped at 12)"),
                ParamDef.intParam("spikeHeight", 2, "Spike Height"),
                ParamDef.intParam("holdTicks", 20, "Hold Before Retracting"),
                ParamDef.floatParam("collisionThickness", 1.1f, "Spike Contact Thickness"),
                ParamDef.floatParam("damage", 6.0f, "Damage Per Spike"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")));
        p.addAll(SpellMakerUtil.spellOnlyParams());
        return p;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values))
            return;
        Vec3 look = caster.m_20154_();
        // The vertical part is dropped so the wall stays level even when the caster looks up or
        // down.
        Vec3 flat = new Vec3(look.f_82479_, 0.0, look.f_82481_);
        // Rotating the flat vector 90° in the horizontal plane gives the axis the pillars are
        // spread along.
        Vec3 right = new Vec3(-flat.f_82481_, 0.0, flat.f_82479_);
        // When the flat vector is nearly zero, as when looking straight up or down, the x axis is
        // used instead so the wall still has a direction.
        right = right.m_82556_() < 0.0001 ? new Vec3(1.0, 0.0, 0.0) : right.m_82541_();
        Vec3 center = groundSnap(level, caster, caster.m_20182_().m_82549_(
                flat.m_82541_().m_82490_(values.getFloat("startDistance", 2.0f))));

        BlockState state = resolveState(values);
        // The floors here keep the spell working on zero or negative input: height at least 1,
        // thickness at least 0.1.
        int height = Math.max(1, values.getInt("spikeHeight", 2));
        int count = Math.min(MAX_SPIKES, Math.max(1, values.getInt("spikeCount", 6)));
        float thickness = Math.max(0.1f, values.getFloat("collisionThickness", 1.1f));
        float damage = values.getFloat("damage", 6.0f);
        String school = values.getString("school", "irons_spellbooks:nature");

        List<FallingBlockEntity> props = new ArrayList<>();
        // Shared across all pillars, so each target takes damage at most once per cast, even where
        // the contact spheres of neighbouring pillars overlap.
        Set<LivingEntity> hit = new HashSet<>();
        for (int i = 0; i < count; i++) {
            // Centres the row on `center`. With count 6 the offsets are -2.5, -1.5, -0.5, 0.5, 1.5
            // and 2.5 blocks along `right`.
            double offset = i - (count - 1) / 2.0;
            // Each pillar is snapped to the ground on its own, so the wall follows uneven ground.
            Vec3 pos = groundSnap(level, caster, center.m_82549_(right.m_82490_(offset)));
            for (int h = 0; h < height; h++) {
                props.add(SpellMakerUtil.spawnFrozenFallingBlockProp(level,
                        BlockPos.m_274561_(pos.f_82479_, pos.f_82480_ + h, pos.f_82481_), state));
            }
            // Contact is tested in a sphere of radius `thickness` around the pillar's mid-height;
            // with height 2 that is 1 block above its base.
            for (LivingEntity target : SpellMakerUtil.gatherInRadius(level,
                    pos.m_82520_(0.0, height * 0.5, 0.0), thickness, caster)) {
                if (hit.add(target)) {
                    SpellMakerUtil.applyDamage(level, caster, caster, target, damage, school, values);
                }
            }
        }

        int hold = Math.max(1, values.getInt("holdTicks", 20));
        // One task removes every prop together after the hold time.
        DelayedTaskScheduler.schedule(() -> props.forEach(Entity::m_146870_), hold);
    }

    private static Vec3 groundSnap(ServerLevel level, LivingEntity caster, Vec3 point) {
        // Casts a block-collider ray from 2 above the point to 8 below it, ignoring fluids. If the
        // ray hits nothing, the point is kept as given.
        HitResult hr = level.m_45547_(new ClipContext(point.m_82520_(0.0, 2.0, 0.0),
                point.m_82520_(0.0, -8.0, 0.0),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster));
        return hr.m_6662_() != HitResult.Type.MISS ? hr.m_82450_() : point;
    }

    private static BlockState resolveState(ParamValues values) {
        Item item = SpellMakerUtil.resolveItem(
                values.getResourceLocation("blockVisual", "minecraft:stone"));
        // If the chosen item maps to the Blocks.f_50016_ block, the next line swaps in
        // Blocks.f_50069_, so the spikes never use that block.
        Block block = Block.m_49814_(item);
        if (block == Blocks.f_50016_)
            block = Blocks.f_50069_;
        return block.m_49966_();
    }
}
