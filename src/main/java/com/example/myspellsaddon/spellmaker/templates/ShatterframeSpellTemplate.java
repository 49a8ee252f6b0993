/*
 * Builds a disc of frozen block props in a plane facing the caster, distance blocks ahead of the
 * point from m_146892_, and schedules a single detonation after holdTicks. cast derives a right/up
 * basis from forward. The disc layout and the later shard rays both use that basis, so the shards
 * fan out in the disc's own plane. At detonation every prop is discarded. Evenly spaced rays from
 * the centre then draw particle lines and damage what they cross, and one shared set limits each
 * entity to a single hit however many rays cross it.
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
 * SUMMON. A flat disc of FROZEN blocks assembles a set distance off to your
 * front, facing you, holds for a beat, then detonates into (capped) radial
 * shards fanning out within the disc's plane — each shard a particle line
 * from the centre striking anyone it passes, at most once per target.
 */
public class ShatterframeSpellTemplate implements SpellMakerTemplate {

    /**
     * Upper bound on shardCount; detonate also enforces a lower bound of 2.
     */
    private static final int MAX_SHARDS = 24;

    @Override public String id() { return "shatterframe"; }
    @Override public TemplateCategory category() { return TemplateCategory.SUMMON; }
    @Override public String displayName() { return "Shatterframe"; }

    @Override public List<ParamDef> params() {
        List<ParamDef> p = new ArrayList<>(List.of(
                ParamDef.itemParam("blockVisual", "minecraft:blue_ice", "Frame Block Visual"),
                ParamDef.particleParam("shardParticle", "minecraft:item_snowball", "Shard Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:ice", "School"),
                ParamDef.floatParam("distance", 3f, "Distance in Front of Caster"),
                ParamDef.floatParam("discRadius", 2.5f, "Disc Radius"),
                ParamDef.intParam("holdTicks", 50, "How Long the Frame Holds Before Detonating"),
                ParamDef.intParam("shardCount", 12, "Radial Shards on Detonation (capped at " + MAX_SHARDS + ")"),
                ParamDef.floatParam("shardLength", 8f, "Shard Beam Length"),
                ParamDef.floatParam("shardThickness", 0.5f, "Shard Collision Thickness"),
                ParamDef.floatParam("shardDamage", 8f, "Damage Per Shard"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")));
        p.addAll(SpellMakerUtil.spellOnlyParams());
        return p;
    }

    @Override public void cast(ServerLevel level, LivingEntity caster, ParamValues v) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, v)) return;

        Vec3 forward = caster.m_20154_().m_82541_();
        Vec3 right = forward.m_82537_(new Vec3(0, 1, 0));
        // If combining forward with the world Y axis gives a result under 1.0E-4, as when forward
        // lies along Y, the X axis is used instead so right still has a direction.
        if (right.m_82556_() < 1.0E-4) right = forward.m_82537_(new Vec3(1, 0, 0));
        right = right.m_82541_();
        // up is derived from right and forward, completing the basis that both the disc and the
        // shard rays use.
        Vec3 up = right.m_82537_(forward).m_82541_();
        Vec3 centre = caster.m_146892_().m_82549_(forward.m_82490_(v.getFloat("distance", 3f)));

        float discRadius = v.getFloat("discRadius", 2.5f);
        Item visualItem = SpellMakerUtil.resolveItem(v.getResourceLocation("blockVisual", "minecraft:blue_ice"));
        Block block = Block.m_49814_(visualItem);
        BlockState state = (block == Blocks.f_50016_ ? Blocks.f_50568_ : block).m_49966_();

        List<FallingBlockEntity> props = new ArrayList<>();
        // The radius is truncated and floored at 1: discRadius 2.5 gives step 2, and the loop
        // keeps offsets with rx*rx+ry*ry <= 4, which is 13 positions one unit apart along right
        // and up.
        int step = Math.max(1, (int) discRadius);
        for (int rx = -step; rx <= step; rx++) {
            for (int ry = -step; ry <= step; ry++) {
                if (rx * rx + ry * ry > step * step) continue;
                Vec3 p = centre.m_82549_(right.m_82490_(rx)).m_82549_(up.m_82490_(ry));
                props.add(SpellMakerUtil.spawnFrozenFallingBlockProp(level,
                        BlockPos.m_274561_(p.f_82479_, p.f_82480_, p.f_82481_), state));
            }
        }

        // right is reassigned above, so effectively final copies are needed for the lambda.
        Vec3 fRight = right, fUp = up;
        // Hold floored at 1 tick so the detonation is always deferred to a later tick.
        int hold = Math.max(1, v.getInt("holdTicks", 50));
        DelayedTaskScheduler.schedule(() -> detonate(level, caster, v, props, centre, fRight, fUp), hold);
    }

    private void detonate(ServerLevel level, LivingEntity caster, ParamValues v,
                          List<FallingBlockEntity> props, Vec3 centre, Vec3 right, Vec3 up) {
        // Props are discarded before the caster check, so the disc vanishes even when the caster
        // fails the check and no shards fire.
        props.forEach(Entity::m_146870_);
        if (!caster.m_6084_()) return;

        // Clamped to 2..24; the default 12 spaces the rays 30 degrees apart.
        int shardCount = Math.min(MAX_SHARDS, Math.max(2, v.getInt("shardCount", 12)));
        float shardLength = v.getFloat("shardLength", 8f);
        float thickness = v.getFloat("shardThickness", 0.5f);
        float damage = v.getFloat("shardDamage", 8f);
        String school = v.getString("school", "irons_spellbooks:ice");
        ParticleOptions particle = SpellMakerUtil.resolveParticle(
                v.getResourceLocation("shardParticle", "minecraft:item_snowball"));

        // Shared across all rays, so an entity crossed by several rays, as happens near the
        // centre, is damaged only by the first.
        Set<LivingEntity> hit = new HashSet<>();
        for (int i = 0; i < shardCount; i++) {
            double a = (Math.PI * 2 * i) / shardCount;
            // Each ray lies in the right/up plane, so shards stay in the disc's plane.
            Vec3 dir = right.m_82490_(Math.cos(a)).m_82549_(up.m_82490_(Math.sin(a)));
            Vec3 tip = centre.m_82549_(dir.m_82490_(shardLength));
            if (particle != null) {
                // Particle count scales with length but never drops below 6: length 8 gives 24,
                // length 1 gives 6. A null particle only skips the visual; damage still runs.
                SpellMakerUtil.spawnParticleLine(level, particle, centre, tip, Math.max(6, (int) (shardLength * 3)));
            }
            for (LivingEntity t : SpellMakerUtil.gatherAlongLine(level, centre, tip, caster, thickness)) {
                if (hit.add(t)) {
                    SpellMakerUtil.applyDamage(level, caster, caster, t, damage, school, v);
                }
            }
        }
    }
}
