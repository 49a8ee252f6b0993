/*
 * Summons a cluster of block props that drifts along a randomly bending horizontal path and
 * shatters on the first living entity it touches. cast() picks the heading, spawns the props and
 * calls drift(). drift() moves every prop one step and reschedules itself one tick later, passing
 * on the prop list, center and heading. The props are removed when the caster's m_6084_ check
 * fails, when the lifetime runs out, or when a shatter happens. A shatter also ends the chain.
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

public class DriftingIcebergSpellTemplate implements SpellMakerTemplate {
    /**
     * Caps a cluster at 200 drift steps and 48 props.
     */
    private static final int MAX_LIFE_TICKS = 200;
    private static final int MAX_CLUSTER_SIZE = 48;

    @Override public String id() { return "drifting_iceberg"; }
    @Override public TemplateCategory category() { return TemplateCategory.SUMMON; }
    @Override public String displayName() { return "Drifting Iceberg"; }

    @Override public List<ParamDef> params() {
        List<ParamDef> p = new ArrayList<>(List.of(
                ParamDef.itemParam("blockVisual", "minecraft:packed_ice", "Iceberg Block Visual"),
                ParamDef.particleParam("particle", "minecraft:snowflake", "Drift Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:ice", "School"),
                ParamDef.intParam("clusterSize", 5, "Number of Blocks in the Cluster"),
                ParamDef.floatParam("driftSpeed", 0.2F, "Drift Speed"),
                ParamDef.floatParam("curveDegreesPerTick", 6.0F, "Max Random Heading Curve Per Tick"),
                ParamDef.intParam("lifeTicks", 100, "Max Lifetime Before Dissolving (capped at " + MAX_LIFE_TICKS + ")"),
                ParamDef.floatParam("collisionThickness", 1.6F, "Collision Radius (triggers the shatter)"),
                ParamDef.floatParam("shatterDamage", 9.0F, "Shatter Burst Damage on Collision"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")));
        p.addAll(SpellMakerUtil.spellOnlyParams()); return p;
    }

    @Override public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) return;
        Vec3 look = caster.m_20154_();
        // Only the x and z parts of caster.m_20154_() are kept. When they are nearly zero
        // (m_82556_ below 1e-4), the heading falls back to (0, 0, 1) instead of calling m_82541_
        // on a near-zero vector.
        Vec3 flat = new Vec3(look.f_82479_, 0, look.f_82481_);
        Vec3 heading = flat.m_82556_() < 1.0E-4 ? new Vec3(0, 0, 1) : flat.m_82541_();
        // The cluster starts 3 units ahead along the heading and 1.5 up from m_20182_.
        Vec3 center = caster.m_20182_().m_82549_(heading.m_82490_(3.0)).m_82520_(0, 1.5, 0);

        // Spawn an iceberg cluster of persistent floating props for the duration of the drift
        BlockState state = resolveState(values); int clusterSize = Math.min(MAX_CLUSTER_SIZE, Math.max(1, values.getInt("clusterSize", 5)));
        List<FallingBlockEntity> props = new ArrayList<>();
        for (int i = 0; i < clusterSize; i++) {
            // Each prop gets a random offset of up to ±0.8 in x and z and ±0.6 in y, drawn from
            // level.f_46441_, so the cluster's shape differs on each cast.
            double ox = (level.f_46441_.m_188500_() - 0.5) * 1.6;
            double oy = (level.f_46441_.m_188500_() - 0.5) * 1.2;
            double oz = (level.f_46441_.m_188500_() - 0.5) * 1.6;
            Vec3 pos = center.m_82520_(ox, oy, oz);
            props.add(SpellMakerUtil.spawnFrozenFallingBlockProp(level, BlockPos.m_274561_(pos.f_82479_, pos.f_82480_, pos.f_82481_), state));
        }

        // Lifetime clamps to 1..200 ticks.
        int lifeTicks = Math.min(MAX_LIFE_TICKS, Math.max(1, values.getInt("lifeTicks", 100)));
        Set<LivingEntity> hit = new HashSet<>();
        drift(level, caster, values, props, center, heading, 0, lifeTicks, hit);
    }

    private void drift(ServerLevel level, LivingEntity caster, ParamValues values,
                       List<FallingBlockEntity> props,
                       Vec3 center, Vec3 heading, int age, int lifeTicks,
                       Set<LivingEntity> hit) {
        // age counts drift steps from 0. With a lifetime of 100, ages 0 to 99 move the cluster and
        // the call at age 100 removes it.
        if (!caster.m_6084_() || age >= lifeTicks) { props.forEach(Entity::m_146870_); return; }

        // Random-curve the iceberg's heading each tick (slight random turn, not a perfectly straight drift)
        double curve = Math.toRadians((level.f_46441_.m_188500_() * 2.0 - 1.0) * values.getFloat("curveDegreesPerTick", 6.0F));
        Vec3 newHeading = new Vec3(heading.f_82479_ * Math.cos(curve) - heading.f_82481_ * Math.sin(curve), heading.f_82480_,
                heading.f_82479_ * Math.sin(curve) + heading.f_82481_ * Math.cos(curve)).m_82541_();

        float speed = values.getFloat("driftSpeed", 0.2F);
        Vec3 newCenter = center.m_82549_(newHeading.m_82490_(speed));
        Vec3 delta = newCenter.m_82546_(center);
        // Every prop whose m_6084_ is true shifts by the same delta as the center, so the cluster
        // keeps its shape.
        for (FallingBlockEntity prop : props) {
            if (prop.m_6084_()) { Vec3 pos = prop.m_20182_().m_82549_(delta); prop.m_6034_(pos.f_82479_, pos.f_82480_, pos.f_82481_); }
        }

        ParticleOptions particle = SpellMakerUtil.resolveParticle(values.getResourceLocation("particle", "minecraft:snowflake"));
        // Particles appear only on every fourth step (ages 0, 4, 8, ...), and not at all when the
        // particle resolves to null.
        if (particle != null && age % 4 == 0) {
            level.m_8767_(particle, newCenter.f_82479_, newCenter.f_82480_, newCenter.f_82481_, 4, 1.0, 0.6, 1.0, 0.01);
        }

        // The collision radius is kept at 0.1 or more.
        float thickness = Math.max(0.1F, values.getFloat("collisionThickness", 1.6F));
        String school = values.getString("school", "irons_spellbooks:ice");
        List<LivingEntity> touching = SpellMakerUtil.gatherInRadius(level, newCenter, thickness, caster);
        // On any contact, each gathered target is damaged once and the props are removed. No
        // further drift is scheduled, so a cluster shatters at most once.
        if (!touching.isEmpty()) {
            float shatterDamage = values.getFloat("shatterDamage", 9.0F);
            for (LivingEntity target : touching) {
                SpellMakerUtil.applyDamage(level, caster, caster, target, shatterDamage, school, values);
            }
            props.forEach(Entity::m_146870_);
            return;
        }
        // The turned heading and moved center are passed on, so the turns add up over the path.
        DelayedTaskScheduler.schedule(() -> drift(level, caster, values, props, newCenter, newHeading, age + 1, lifeTicks, hit), 1);
    }

    /**
     * Returns the default state of the block for the blockVisual item. When m_49814_ gives
     * Blocks.f_50016_, Blocks.f_50354_ is used instead.
     */
    private static BlockState resolveState(ParamValues values) {
        Item item = SpellMakerUtil.resolveItem(values.getResourceLocation("blockVisual", "minecraft:packed_ice"));
        Block block = Block.m_49814_(item);
        if (block == Blocks.f_50016_) block = Blocks.f_50354_;
        return block.m_49966_();
    }
}
