/*
 * Places a block prop just ahead of the caster and moves it along the caster's flattened facing
 * one step per tick, snapping each position onto the ground. cast settles the direction, start
 * point, block and distance cap; roll then advances the prop by travelSpeed, damages targets on
 * the line between its old and new positions, and reschedules itself with the updated distance.
 * One hit set is carried through every step, so each target is crushed once per cast, and the
 * chain ends by calling m_146870_ on the prop.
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
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public class RollingBoulderSpellTemplate implements SpellMakerTemplate {

    /**
     * Hard cap on travelDistance in blocks.
     */
    private static final int MAX_DISTANCE = 20;

    @Override
    public String id() {
        return "rolling_boulder";
    }

    @Override
    public TemplateCategory category() {
        return TemplateCategory.SUMMON;
    }

    @Override
    public String displayName() {
        return "Rolling Boulder";
    }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> list = new ArrayList<>(List.of(
                ParamDef.itemParam("blockVisual", "minecraft:mossy_cobblestone", "Boulder Block Visual"),
                ParamDef.particleParam("particle", "minecraft:poof", "Dust Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:nature", "School"),
                ParamDef.intParam("travelDistance", 14, "Travel Distance (capped at 20)"),
                ParamDef.floatParam("travelSpeed", 0.7f, "Travel Speed (blocks/tick)"),
                ParamDef.floatParam("collisionThickness", 1.0f, "Boulder Contact Thickness"),
                ParamDef.floatParam("damage", 7f, "Crush Damage"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")));
        list.addAll(SpellMakerUtil.spellOnlyParams());
        return list;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) return;

        Vec3 look = caster.m_20154_();
        Vec3 flat = new Vec3(look.f_82479_, 0, look.f_82481_);
        Vec3 along = flat.m_82556_() < 1.0E-4 ? new Vec3(0, 0, 1) : flat.m_82541_();
        // The start point is 1.5 blocks ahead along the flat direction, then dropped onto the
        // ground by groundSnap.
        Vec3 start = groundSnap(level, caster, caster.m_20182_().m_82549_(along.m_82490_(1.5)));

        BlockState state = resolveState(values);
        FallingBlockEntity boulder = SpellMakerUtil.spawnFrozenFallingBlockProp(level,
                BlockPos.m_274561_(start.f_82479_, start.f_82480_, start.f_82481_), state);

        // travelDistance is clamped to 1 to 20, so a request of 30 rolls only 20.
        int maxDistance = Math.min(MAX_DISTANCE, Math.max(1, values.getInt("travelDistance", 14)));
        Set<LivingEntity> hit = new HashSet<>();

        roll(level, caster, values, boulder, start, along, 0.0, maxDistance, hit);
    }

    private void roll(ServerLevel level, LivingEntity caster, ParamValues values,
                      FallingBlockEntity boulder, Vec3 pos, Vec3 along, double traveled,
                      int maxDistance, Set<LivingEntity> hit) {
        // Whichever condition ends the roll, the prop is removed if it still passes m_6084_.
        if (!caster.m_6084_() || !boulder.m_6084_() || traveled >= maxDistance) {
            if (boulder.m_6084_()) {
                boulder.m_146870_();
            }
            return;
        }

        // The 0.1 floor ensures traveled always reaches maxDistance; with defaults, 14 / 0.7 gives
        // about 20 steps.
        double speed = Math.max(0.1, values.getFloat("travelSpeed", 0.7f));
        // traveled is capped at maxDistance, but the position still moves a full speed step, so
        // the last step can carry the prop up to one speed past the cap.
        double nextTraveled = Math.min(maxDistance, traveled + speed);
        // Snapping each step lets the prop follow slopes within the window of 2 above to 8 below.
        Vec3 next = groundSnap(level, caster, pos.m_82549_(along.m_82490_(speed)));
        boulder.m_6034_(next.f_82479_, next.f_82480_, next.f_82481_);

        float thickness = Math.max(0.1f, values.getFloat("collisionThickness", 1.0f));
        float damage = values.getFloat("damage", 7f);
        String school = values.getString("school", "irons_spellbooks:nature");

        // Each target is crushed at most once per roll
        for (LivingEntity target : SpellMakerUtil.gatherAlongLine(level, pos, next, caster, thickness)) {
            if (hit.add(target)) {
                SpellMakerUtil.applyDamage(level, caster, caster, target, damage, school, values);
            }
        }

        DelayedTaskScheduler.schedule(
                () -> roll(level, caster, values, boulder, next, along, nextTraveled, maxDistance, hit), 1);
    }

    // Drops the point onto the first solid surface found from 2 above to 8 below it
    private static Vec3 groundSnap(ServerLevel level, LivingEntity caster, Vec3 point) {
        HitResult hr = level.m_45547_(new ClipContext(
                point.m_82520_(0, 2.0, 0),
                point.m_82520_(0, -8.0, 0),
                ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE,
                caster));
        // On a miss the point is returned unchanged, leaving the prop at that height.
        return hr.m_6662_() != HitResult.Type.MISS ? hr.m_82450_() : point;
    }

    private static BlockState resolveState(ParamValues values) {
        Item item = SpellMakerUtil.resolveItem(
                values.getResourceLocation("blockVisual", "minecraft:mossy_cobblestone"));
        Block block = Block.m_49814_(item);
        // When the item maps to Blocks.f_50016_, Blocks.f_50079_ is used instead for the prop.
        if (block == Blocks.f_50016_) {
            block = Blocks.f_50079_;
        }
        return block.m_49966_();
    }
}
