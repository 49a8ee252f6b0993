/*
 * Summons a wall of frozen falling-block props that creeps forward and damages what it passes.
 * cast() derives a flat forward axis and a right axis from the caster's look, places 2 * widthHalf
 * + 1 ground-snapped columns of `height` props each, then starts lurch(). lurch() reschedules
 * itself through DelayedTaskScheduler after a random pause. The chain stops when index reaches max
 * or when caster.m_6084_() returns false. The props list, the moving center and the alreadyDamaged
 * set are handed from call to call, so every step moves the same entities and each target is hit
 * at most once per cast.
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

/**
 * LIVING WALL (instant). Raises a wall of frozen falling-block props
 * {@code startDistance} ahead of the caster, {@code 2 * wallWidthHalf + 1}
 * columns wide and {@code wallHeight} tall, each column snapped to the
 * ground. The wall then lurches forward a random distance
 * ({@code minLurchDistance}-{@code maxLurchDistance}) after random pauses
 * ({@code pauseTicksMin}-{@code pauseTicksMax}), {@code lurchCount} times.
 * Each entity the wall sweeps over takes {@code damage} once per cast.
 * The props are removed shortly after the last lurch.
 */
public class LivingWallSpellTemplate implements SpellMakerTemplate {

    /**
     * Cap on wallWidthHalf, so a wall is at most 2 * 6 + 1 = 13 columns wide.
     */
    private static final int MAX_WIDTH = 6;
    /**
     * Cap on lurchCount; together with the pause bounds it limits how long the chain of scheduled
     * lurches keeps running.
     */
    private static final int MAX_LURCHES = 15;

    @Override public String id() { return "living_wall"; }
    @Override public TemplateCategory category() { return TemplateCategory.SUMMON; }
    @Override public String displayName() { return "Living Wall"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> params = new ArrayList<>(List.of(
                ParamDef.itemParam("blockVisual", "minecraft:mud_bricks", "Wall Block Visual"),
                ParamDef.particleParam("particle", "minecraft:crit", "Lurch Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:nature", "School"),
                ParamDef.floatParam("startDistance", 2.5f, "Distance Ahead the Wall Starts"),
                ParamDef.intParam("wallWidthHalf", 2, "Wall Half-Width (capped at 6)"),
                ParamDef.intParam("wallHeight", 2, "Wall Height"),
                ParamDef.intParam("lurchCount", 8, "Number of Lurches (capped at 15)"),
                ParamDef.floatParam("minLurchDistance", 0.5f, "Min Distance Per Lurch"),
                ParamDef.floatParam("maxLurchDistance", 2.0f, "Max Distance Per Lurch"),
                ParamDef.intParam("pauseTicksMin", 5, "Min Pause Between Lurches"),
                ParamDef.intParam("pauseTicksMax", 15, "Max Pause Between Lurches"),
                ParamDef.floatParam("collisionThickness", 1.2f, "Wall Contact Thickness"),
                ParamDef.floatParam("damage", 5.0f, "Crush Damage Per Lurch"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")
        ));
        params.addAll(SpellMakerUtil.spellOnlyParams());
        return params;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) return;

        Vec3 look = caster.m_20154_();
        // The vertical part of look is dropped so the wall moves level; when the flat vector has
        // almost zero length, normalising it is unreliable, so +Z is used instead.
        Vec3 lookFlat = new Vec3(look.f_82479_, 0.0, look.f_82481_);
        Vec3 forward = lookFlat.m_82556_() < 0.0001 ? new Vec3(0.0, 0.0, 1.0) : lookFlat.m_82541_();
        // right is forward turned a quarter turn about the vertical axis; for forward (0,0,1) it
        // is (-1,0,0). Columns are spread along it.
        Vec3 right = new Vec3(-forward.f_82481_, 0.0, forward.f_82479_);

        float startDistance = values.getFloat("startDistance", 2.5f);
        Vec3 center = caster.m_20182_().m_82549_(forward.m_82490_(startDistance));
        // The center is snapped here as a starting height, and each column is snapped again below
        // because the terrain can differ across the width.
        center = groundSnap(level, caster, center);

        BlockState state = resolveState(values);
        // Clamped to 0..6: a value of 0 or below gives a single column.
        int widthHalf = Math.min(MAX_WIDTH, Math.max(0, values.getInt("wallWidthHalf", 2)));
        int height = Math.max(1, values.getInt("wallHeight", 2));

        List<FallingBlockEntity> boxes = new ArrayList<>();
        // Props are added column by column, bottom to top, so slot = (side + widthHalf) * height +
        // h; lurch() walks the same order to move each prop to its matching spot. For widthHalf 2
        // and height 2 that is 10 props.
        for (int side = -widthHalf; side <= widthHalf; side++) {
            Vec3 columnBase = groundSnap(level, caster, center.m_82549_(right.m_82490_(side)));
            for (int h = 0; h < height; h++) {
                BlockPos spawnPos = BlockPos.m_274561_(columnBase.f_82479_, columnBase.f_82480_ + h, columnBase.f_82481_);
                boxes.add(SpellMakerUtil.spawnFrozenFallingBlockProp(level, spawnPos, state));
            }
        }

        // Clamped to 1..15, so at least one lurch is attempted.
        int lurchCount = Math.min(MAX_LURCHES, Math.max(1, values.getInt("lurchCount", 8)));
        // Shared by every lurch of this cast, so a target swept on several steps takes damage only
        // on the first.
        Set<LivingEntity> alreadyDamaged = new HashSet<>();
        lurch(level, caster, values, boxes, center, forward, right, widthHalf, height, 0, lurchCount, alreadyDamaged);
    }

    private void lurch(ServerLevel level, LivingEntity caster, ParamValues values, List<FallingBlockEntity> boxes,
                       Vec3 center, Vec3 forward, Vec3 right, int widthHalf, int height, int index, int max,
                       Set<LivingEntity> alreadyDamaged) {
        // Both endings, the step count being reached and the caster check failing, remove the
        // props 30 ticks later; this is the only place the props are discarded.
        if (!caster.m_6084_() || index >= max) {
            // Done lurching: remove the props shortly after.
            DelayedTaskScheduler.schedule(() -> boxes.forEach(Entity::m_146870_), 30);
            return;
        }
        float minDist = values.getFloat("minLurchDistance", 0.5f);
        // maxDist is raised to minDist if it is set lower, so a step is never shorter than
        // minDist; with the defaults and a random factor of 0.25, dist = 0.5 + 0.25 * 1.5 = 0.875
        // blocks.
        float maxDist = Math.max(minDist, values.getFloat("maxLurchDistance", 2.0f));
        double dist = minDist + level.f_46441_.m_188500_() * (maxDist - minDist);
        // Centers accumulate from the previous step's newCenter. The center itself is not
        // re-snapped; only the columns are.
        Vec3 newCenter = center.m_82549_(forward.m_82490_(dist));

        int slot = 0;
        for (int side = -widthHalf; side <= widthHalf; side++) {
            Vec3 columnBase = groundSnap(level, caster, newCenter.m_82549_(right.m_82490_(side)));
            for (int h = 0; h < height; h++) {
                // The size check guards against a shorter list, and props whose m_6084_() is false
                // are skipped, but slot still advances so later props keep their own column.
                if (slot < boxes.size() && boxes.get(slot).m_6084_()) {
                    boxes.get(slot).m_6034_(columnBase.f_82479_, columnBase.f_82480_ + h, columnBase.f_82481_);
                }
                slot++;
            }
        }

        float thickness = Math.max(0.1f, values.getFloat("collisionThickness", 1.2f));
        float damage = values.getFloat("damage", 5.0f);
        String school = values.getString("school", "irons_spellbooks:nature");
        // Hits are gathered along the segment between the outermost column centers at the new
        // position, at the center's height rather than at each column's snapped height.
        Vec3 left = newCenter.m_82546_(right.m_82490_(widthHalf));
        Vec3 rightEdge = newCenter.m_82549_(right.m_82490_(widthHalf));
        for (LivingEntity target : SpellMakerUtil.gatherAlongLine(level, left, rightEdge, caster, thickness)) {
            // Set.add returns false for a target that was already hit, which is what limits damage
            // to once per cast.
            if (alreadyDamaged.add(target)) {
                SpellMakerUtil.applyDamage(level, caster, caster, target, damage, school, values);
            }
        }

        // pauseMin is at least 1 tick and pauseMax at least pauseMin, so the bound pauseMax -
        // pauseMin + 1 is at least 1; with the defaults it is 11.
        int pauseMin = Math.max(1, values.getInt("pauseTicksMin", 5));
        int pauseMax = Math.max(pauseMin, values.getInt("pauseTicksMax", 15));
        int pause = pauseMin + level.f_46441_.m_188503_(pauseMax - pauseMin + 1);
        // Each step schedules the next with index + 1 instead of looping, and newCenter becomes
        // the next step's center.
        DelayedTaskScheduler.schedule(
                () -> lurch(level, caster, values, boxes, newCenter, forward, right, widthHalf, height, index + 1, max, alreadyDamaged),
                pause);
    }

    private static Vec3 groundSnap(ServerLevel level, LivingEntity caster, Vec3 point) {
        // The ray runs from 2 blocks above the point to 8 below and ignores fluids; on a miss the
        // point is returned unchanged, so that column keeps its unsnapped height.
        HitResult hit = level.m_45547_(new ClipContext(point.m_82520_(0.0, 2.0, 0.0), point.m_82520_(0.0, -8.0, 0.0),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster));
        return hit.m_6662_() == HitResult.Type.MISS ? point : hit.m_82450_();
    }

    private static BlockState resolveState(ParamValues values) {
        Item item = SpellMakerUtil.resolveItem(values.getResourceLocation("blockVisual", "minecraft:mud_bricks"));
        Block block = Block.m_49814_(item);
        // When the item maps to Blocks.f_50016_, Blocks.f_220844_ is substituted, so the props
        // always get a state from a fixed fallback block.
        if (block == Blocks.f_50016_) block = Blocks.f_220844_;
        return block.m_49966_();
    }
}
