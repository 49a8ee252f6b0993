/*
 * Raises a square grid of needle columns around a ground-snapped aim point, each column a stack of
 * frozen falling-block props, and damages living entities near any column base on a fixed pulse.
 * cast places the props and records one base point per tile, then starts tick at age 0. tick
 * reschedules itself one tick later with age + 1, carrying the same props and position lists,
 * until the duration runs out or the caster is no longer alive. It then discards every prop it
 * spawned. Each pulse re-reads damage, radius, school and particle from the values.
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
 * Template {@code cactus_needle_field}. Raises a square <b>field</b> of uneven needle columns at
 * the aimed point (each tile gets its own random height between {@code minHeight} and
 * {@code maxHeight}, built from frozen {@link FallingBlockEntity} props) that periodically punctures
 * anything standing in it, then clears the whole grid after a duration or when the caster dies.
 */
public class CactusNeedleFieldSpellTemplate implements SpellMakerTemplate {

    /** Hard cap on field width/depth in tiles. */
    private static final int MAX_GRID = 8;
    /** Hard cap on how long the field lingers before clearing. */
    private static final int MAX_DURATION_TICKS = 200;

    @Override public String id() {
        return "cactus_needle_field";
    }

    @Override public TemplateCategory category() {
        return TemplateCategory.GROUND_EFFECTS;
    }

    @Override public String displayName() {
        return "Cactus Needle Field";
    }

    @Override public List<ParamDef> params() {
        List<ParamDef> params = new ArrayList<>(List.of(
                ParamDef.itemParam("blockVisual", "minecraft:cactus", "Needle Block Visual"),
                ParamDef.particleParam("particle", "minecraft:crit", "Puncture Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:nature", "School"),

                ParamDef.floatParam("aimRange", 16f, "Aim Range"),
                ParamDef.intParam("gridSize", 5, "Field Width/Depth in Tiles (capped at 8)"),
                ParamDef.floatParam("spacing", 1.0f, "Distance Between Needles (1 = fully packed impossible field, higher = spread out)"),
                ParamDef.intParam("minHeight", 1, "Min Needle Height"),
                ParamDef.intParam("maxHeight", 3, "Max Needle Height"),
                ParamDef.intParam("durationTicks", 120, "Duration Before Clearing (capped at 200)"),

                ParamDef.floatParam("collisionThickness", 0.7f, "Per-Needle Puncture Radius"),
                ParamDef.intParam("tickIntervalTicks", 15, "Ticks Between Puncture Pulses"),
                ParamDef.floatParam("damage", 3f, "Puncture Damage"),

                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")));
        params.addAll(SpellMakerUtil.spellOnlyParams());
        return params;
    }

    @Override public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        // When the bound-spell override handles the cast, nothing here runs and no props are
        // spawned.
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) return;

        Vec3 aim = SpellMakerUtil.getTargetedPoint(level, caster, values.getFloat("aimRange", 16f));
        // The centre is snapped first so the grid sits at ground height; each tile is then snapped
        // again so columns follow uneven terrain.
        Vec3 center = groundSnap(level, caster, aim);
        BlockState state = resolveState(values);
        int grid = Math.min(MAX_GRID, Math.max(1, values.getInt("gridSize", 5)));
        // Spacing is clamped to at least 1, so neighbouring columns never share a block position.
        float spacing = Math.max(1f, values.getFloat("spacing", 1.0f));
        int minHeight = Math.max(1, values.getInt("minHeight", 1));
        // If maxHeight is below minHeight, it is raised to match, giving every column exactly
        // minHeight.
        int maxHeight = Math.max(minHeight, values.getInt("maxHeight", 3));

        List<FallingBlockEntity> props = new ArrayList<>();
        List<Vec3> needlePositions = new ArrayList<>();
        for (int dx = 0; dx < grid; dx++) {
            for (int dz = 0; dz < grid; dz++) {
                // The offset (dx - (grid - 1) / 2.0) centres the grid on the aim point: grid 5
                // gives offsets -2 to 2, and grid 4 gives -1.5, -0.5, 0.5 and 1.5, times spacing.
                Vec3 tile = new Vec3(
                        center.f_82479_ + (dx - (grid - 1) / 2.0) * spacing,
                        center.f_82480_,
                        center.f_82481_ + (dz - (grid - 1) / 2.0) * spacing);
                tile = groundSnap(level, caster, tile);
                needlePositions.add(tile);
                // The bound is inclusive: min 1 and max 3 draw nextInt(3), which is 0 to 2, so h
                // is 1 to 3.
                int h = minHeight + level.f_46441_.m_188503_(maxHeight - minHeight + 1);
                for (int y = 0; y < h; y++) {
                    // The position is floored to a block, and props stack upward from the snapped
                    // tile height.
                    props.add(SpellMakerUtil.spawnFrozenFallingBlockProp(level,
                            BlockPos.m_274561_(tile.f_82479_, tile.f_82480_ + y, tile.f_82481_), state));
                }
            }
        }

        // Clamped to 1 to 200 ticks; together with the pulse interval this sets how many pulses
        // land.
        int duration = Math.min(MAX_DURATION_TICKS, Math.max(1, values.getInt("durationTicks", 120)));
        tick(level, caster, values, props, needlePositions, 0, duration);
    }

    private void tick(ServerLevel level, LivingEntity caster, ParamValues values, List<FallingBlockEntity> props,
                      List<Vec3> needlePositions, int age, int duration) {
        // The caster check lets the field clear early, and the age check ends the
        // self-rescheduling chain.
        if (!caster.m_6084_() || age >= duration) {
            props.forEach(Entity::m_146870_);
            return;
        }
        int interval = Math.max(1, values.getInt("tickIntervalTicks", 15));
        // Age 0 pulses at once, so with interval 15 and duration 120 pulses fire at ages 0, 15, up
        // to 105, eight pulses in all.
        if (age % interval == 0) {
            float radius = Math.max(0.1f, values.getFloat("collisionThickness", 0.7f));
            float damage = values.getFloat("damage", 3f);
            String school = values.getString("school", "irons_spellbooks:nature");
            net.minecraft.core.particles.ParticleOptions particle = SpellMakerUtil.resolveParticle(
                    values.getResourceLocation("particle", "minecraft:crit"));
            for (Vec3 pos : needlePositions) {
                // Each needle is checked on its own, half a block above its base, so an entity
                // within radius of two needles takes damage twice in one pulse.
                for (LivingEntity target : SpellMakerUtil.gatherInRadius(level, pos.m_82520_(0, 0.5, 0), radius, caster)) {
                    SpellMakerUtil.applyDamage(level, caster, caster, target, damage, school, values);
                    if (particle != null) {
                        level.m_8767_(particle, target.m_20185_(), target.m_20186_() + 0.3, target.m_20189_(),
                                4, 0.1, 0.1, 0.1, 0.02);
                    }
                }
            }
        }
        // Scheduling one tick ahead drives the whole lifetime; the age passed along is the only
        // counter.
        DelayedTaskScheduler.schedule(() -> tick(level, caster, values, props, needlePositions, age + 1, duration), 1);
    }

    private static Vec3 groundSnap(ServerLevel level, LivingEntity caster, Vec3 point) {
        // Casts a collider ray from 2 blocks above to 8 blocks below the point, ignoring fluids,
        // and returns the first hit; on a miss the point is kept as given.
        HitResult hitResult = level.m_45547_(new ClipContext(point.m_82520_(0, 2, 0), point.m_82520_(0, -8, 0),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster));
        return hitResult.m_6662_() != HitResult.Type.MISS ? hitResult.m_82450_() : point;
    }

    private static BlockState resolveState(ParamValues values) {
        Item item = SpellMakerUtil.resolveItem(values.getResourceLocation("blockVisual", "minecraft:cactus"));
        Block block = Block.m_49814_(item);
        // Items with no block form get a fixed fallback block, so the props always have a
        // placeable state.
        if (block == Blocks.f_50016_) block = Blocks.f_50128_;
        return block.m_49966_();
    }
}
