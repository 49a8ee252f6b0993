/*
 * Bounces an orb prop inside an axis-aligned box above the aimed point, one step per tick, and
 * ends with a burst. cast builds the box, spawns a frozen falling-block prop at its centre, picks
 * a random unit direction and starts step. Each step moves the orb, reflects it off the box walls
 * and counts bounces. It deals contact damage that grows with the bounce count, then either
 * detonates or schedules the next step one tick later. The chain ends in detonate when the
 * lifetime or the bounce cap is reached, or on the first hit when stopOnHit is set. It ends
 * silently if the caster or the orb disappears.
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
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

// An orb that bounces inside a box around the aimed point, growing its contact damage with each
// bounce, and detonates on hit, after too many bounces or when its lifetime runs out.
public class BoundingOrbSpellTemplate implements SpellMakerTemplate {

    /**
     * These caps are applied when the values are read, so an oversized parameter is cut down
     * rather than rejected.
     */
    private static final float MAX_HALF_SIZE = 5.0F;
    private static final int MAX_BOUNCES = 12;
    private static final int MAX_LIFE_TICKS = 200;

    @Override
    public String id() { return "bounding_orb"; }

    @Override
    public TemplateCategory category() { return TemplateCategory.UNIQUE; }

    @Override
    public String displayName() { return "Bounding Orb"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> p = new ArrayList<>(List.of(
                ParamDef.itemParam("blockVisual", "minecraft:magma_block", "Orb Block Visual"),
                ParamDef.particleParam("particle", "minecraft:flame", "Trail Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:fire", "School"),
                ParamDef.floatParam("aimRange", 16.0F, "Aim Range"),
                ParamDef.floatParam("boxHalfSize", 3.5F, "Box Half-Size (capped at " + MAX_HALF_SIZE + ")"),
                ParamDef.floatParam("orbSpeed", 0.5F, "Orb Speed (blocks/tick)"),
                ParamDef.floatParam("collisionThickness", 0.8F, "Orb Contact Thickness"),
                ParamDef.floatParam("baseDamage", 4.0F, "Base Contact Damage"),
                ParamDef.floatParam("damagePerBounceMultiplier", 1.3F, "Damage Multiplier Per Bounce"),
                ParamDef.intParam("maxBounces", 8, "Max Bounces Before Forced Detonation (capped at " + MAX_BOUNCES + ")"),
                ParamDef.boolParam("stopOnHit", true, "Detonate Immediately on First Hit"),
                ParamDef.floatParam("burstRadius", 3.0F, "Final Detonation Radius"),
                ParamDef.floatParam("burstDamage", 8.0F, "Final Detonation Damage"),
                ParamDef.intParam("lifeTicks", 120, "Max Lifetime (capped at " + MAX_LIFE_TICKS + ")"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")));
        p.addAll(SpellMakerUtil.spellOnlyParams());
        return p;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) return;

        Vec3 point = SpellMakerUtil.getTargetedPoint(level, caster, values.getFloat("aimRange", 16.0F));
        // The box half-size is clamped to 1..5 blocks.
        float half = Math.min(MAX_HALF_SIZE, Math.max(1.0F, values.getFloat("boxHalfSize", 3.5F)));
        // Raising the centre by 0.6 times half puts most of the box above ground. With half 3.5
        // the centre is 2.1 blocks up, so the box spans from 1.4 below the aimed point to 5.6
        // above it.
        Vec3 center = point.m_82520_(0, half * 0.6, 0);
        Vec3 min = center.m_82492_(half, half, half);
        Vec3 max = center.m_82520_(half, half, half);

        BlockState state = resolveState(values);
        // The prop is spawned at the block containing the centre, but its first step starts from
        // the exact centre.
        FallingBlockEntity orb = SpellMakerUtil.spawnFrozenFallingBlockProp(level, BlockPos.m_274561_(center.f_82479_, center.f_82480_, center.f_82481_), state);

        // Random direction, uniform over the unit sphere.
        double theta = level.f_46441_.m_188500_() * Math.PI * 2.0;
        // The vertical component is drawn evenly between -1 and 1.
        double z = level.f_46441_.m_188500_() * 2.0 - 1.0;
        // The guard stops rounding from giving a negative square root. Since r² + z² = 1, dir has
        // unit length.
        double r = Math.sqrt(Math.max(0.0, 1.0 - z * z));
        Vec3 dir = new Vec3(r * Math.cos(theta), z, r * Math.sin(theta));

        int lifeTicks = Math.min(MAX_LIFE_TICKS, Math.max(1, values.getInt("lifeTicks", 120)));
        // The chain starts with zero bounces at tick zero. The box bounds stay fixed for the orb's
        // whole life.
        step(level, caster, values, orb, center, dir, min, max, 0, 0, lifeTicks);
    }

    private void step(ServerLevel level, LivingEntity caster, ParamValues values, FallingBlockEntity orb,
            Vec3 pos, Vec3 dir, Vec3 min, Vec3 max, int bounces, int tick, int lifeTicks) {
        // If the caster or the orb is gone, the chain just stops without a burst, removing the orb.
        if (!caster.m_6084_() || !orb.m_6084_()) {
            orb.m_146870_();
            return;
        }
        // The bounce cap is read on every step and clamped to 1..MAX_BOUNCES.
        int maxBounces = Math.min(MAX_BOUNCES, Math.max(1, values.getInt("maxBounces", 8)));
        // The cap is checked before moving, so a step that reaches eight bounces still runs, and
        // the next call detonates at the last position.
        if (tick >= lifeTicks || bounces >= maxBounces) {
            detonate(level, caster, values, orb, pos);
            return;
        }

        float speed = Math.max(0.05F, values.getFloat("orbSpeed", 0.5F));
        Vec3 next = pos.m_82549_(dir.m_82490_(speed));

        double dx = dir.f_82479_;
        double dy = dir.f_82480_;
        double dz = dir.f_82481_;
        int bounceCount = bounces;
        // Each axis the next position would leave flips its direction component and adds one
        // bounce. A corner hit can add three at once, which can take the total past the cap before
        // the next check.
        if (next.f_82479_ < min.f_82479_ || next.f_82479_ > max.f_82479_) { dx = -dx; bounceCount++; }
        if (next.f_82480_ < min.f_82480_ || next.f_82480_ > max.f_82480_) { dy = -dy; bounceCount++; }
        if (next.f_82481_ < min.f_82481_ || next.f_82481_ > max.f_82481_) { dz = -dz; bounceCount++; }
        Vec3 newDir = new Vec3(dx, dy, dz);
        final int newBounces = bounceCount;

        // Clamping keeps the orb on the box surface for this tick. The flipped direction then
        // carries it back inside.
        Vec3 clamped = new Vec3(
                Math.min(max.f_82479_, Math.max(min.f_82479_, next.f_82479_)),
                Math.min(max.f_82480_, Math.max(min.f_82480_, next.f_82480_)),
                Math.min(max.f_82481_, Math.max(min.f_82481_, next.f_82481_)));
        orb.m_6034_(clamped.f_82479_, clamped.f_82480_, clamped.f_82481_);

        ParticleOptions particle = SpellMakerUtil.resolveParticle(values.getResourceLocation("particle", "minecraft:flame"));
        if (particle != null) {
            level.m_8767_(particle, clamped.f_82479_, clamped.f_82480_, clamped.f_82481_, 2, 0.1, 0.1, 0.1, 0.01);
        }

        float thickness = Math.max(0.1F, values.getFloat("collisionThickness", 0.8F));
        // Damage grows geometrically with the bounces counted after this step. Base 4 with
        // multiplier 1.3 after two bounces gives 4 × 1.69 = 6.76.
        float damage = values.getFloat("baseDamage", 4.0F) * (float) Math.pow(values.getFloat("damagePerBounceMultiplier", 1.3F), newBounces);
        String school = values.getString("school", "irons_spellbooks:fire");
        boolean hitSomething = false;
        // Contact damage covers the segment from the previous position to the clamped one. There
        // is no hit set, so a target that stays in the path is damaged on each step when stopOnHit
        // is off.
        for (LivingEntity target : SpellMakerUtil.gatherAlongLine(level, pos, clamped, caster, thickness)) {
            SpellMakerUtil.applyDamage(level, caster, caster, target, damage, school, values);
            hitSomething = true;
        }
        // With stopOnHit on (the default), any contact ends the chain with a burst at the orb's
        // current position.
        if (hitSomething && values.getBoolean("stopOnHit", true)) {
            detonate(level, caster, values, orb, clamped);
            return;
        }

        // Each scheduled step adds one to tick. A lifetime of 120 therefore allows 120 moves
        // before the 121st call detonates.
        DelayedTaskScheduler.schedule(() -> step(level, caster, values, orb, clamped, newDir, min, max, newBounces, tick + 1, lifeTicks), 1);
    }

    private void detonate(ServerLevel level, LivingEntity caster, ParamValues values, FallingBlockEntity orb, Vec3 pos) {
        // The prop is removed before the caster check, so it disappears even when no burst
        // follows.
        orb.m_146870_();
        if (!caster.m_6084_()) return;
        float radius = values.getFloat("burstRadius", 3.0F);
        float damage = values.getFloat("burstDamage", 8.0F);
        String school = values.getString("school", "irons_spellbooks:fire");
        ParticleOptions particle = SpellMakerUtil.resolveParticle(values.getResourceLocation("particle", "minecraft:flame"));
        if (particle != null) {
            // Thirty particles spread over 40% of the burst radius on each axis.
            level.m_8767_(particle, pos.f_82479_, pos.f_82480_, pos.f_82481_, 30, radius * 0.4, radius * 0.4, radius * 0.4, 0.05);
        }
        // The burst hits every living entity in range, including any already hit by contact on
        // this step.
        for (LivingEntity target : SpellMakerUtil.gatherInRadius(level, pos, radius, caster)) {
            SpellMakerUtil.applyDamage(level, caster, caster, target, damage, school, values);
        }
    }

    private static BlockState resolveState(ParamValues values) {
        Item item = SpellMakerUtil.resolveItem(values.getResourceLocation("blockVisual", "minecraft:magma_block"));
        Block block = Block.m_49814_(item);
        // A blockless item falls back to a fixed block so the orb is always visible.
        if (block == Blocks.f_50016_) block = Blocks.f_50450_;
        return block.m_49966_();
    }
}
