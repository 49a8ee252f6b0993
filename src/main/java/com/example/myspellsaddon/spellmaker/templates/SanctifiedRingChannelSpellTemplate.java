/*
 * Runs a channelled area spell that scatters damaging points around the caster on a fixed interval
 * while the caster stays valid. cast clamps the duration and starts channelTick, which schedules
 * itself again one tick later through DelayedTaskScheduler and calls pulseScatter on every
 * tickInterval-th tick. Each pulse picks random points and snaps them to the ground. At each point
 * it shows a temporary falling-block prop and particles, then damages and applies effects to
 * living entities nearby. A second scheduled task removes that pulse's props after
 * propLingerTicks.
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
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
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

public class SanctifiedRingChannelSpellTemplate implements SpellMakerTemplate {

    /**
     * Upper bound for channelTicks in cast, so one channel runs channelTick for at most 200
     * scheduled ticks.
     */
    private static final int MAX_CHANNEL_TICKS = 200;
    /**
     * Caps pointCount per pulse, and with it the number of prop entities a single pulse spawns.
     */
    private static final int MAX_RING_STEPS = 32;

    @Override public String id() { return "sanctified_ring_channel"; }
    @Override public TemplateCategory category() { return TemplateCategory.CHANNELING; }
    @Override public String displayName() { return "Sanctified Ring Channel (Scatter)"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> p = new ArrayList<>(List.of(
                ParamDef.itemParam("blockVisual", "minecraft:quartz_block", "Ring Block Visual"),
                ParamDef.particleParam("particle", "minecraft:end_rod", "Ring Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:holy", "School"),

                ParamDef.intParam("channelTicks", 100, "Total Channel Duration (ticks, capped at 200)"),
                ParamDef.intParam("tickInterval", 20, "Ticks Between Each Pulse"),
                ParamDef.floatParam("scatterRadius", 6.0f, "Radius of the Zone Points Are Scattered Within"),
                ParamDef.intParam("pointCount", 5, "Random Points Per Pulse (capped at 32)"),
                ParamDef.floatParam("pointHitRadius", 1.4f, "Hit Radius Around Each Point"),
                ParamDef.intParam("propLingerTicks", 6, "How Long Each Pulse's Props Stay Visible"),
                ParamDef.floatParam("damagePerPulse", 4.0f, "Damage Per Pulse"),
                ParamDef.intParam("staggerTicks", 40, "Slowness Duration on Contact (Landslide's own stagger)"),
                ParamDef.mobEffectParam("secondaryEffect", "minecraft:blindness", "Secondary Effect (optional)"),
                ParamDef.intParam("secondaryDurationTicks", 40, "Secondary Effect Duration (ticks)"),
                ParamDef.intParam("secondaryAmplifier", 0, "Secondary Effect Amplifier")
        ));
        p.addAll(SpellMakerUtil.spellOnlyParams());
        return p;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        // When SpellMakerUtil.tryBoundSpellOverride reports true, that call handles the cast and
        // no channel starts.
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) {
            return;
        }

        // channelTicks is clamped to 1..MAX_CHANNEL_TICKS; for example 500 becomes 200 and 0
        // becomes 1.
        int channelTicks = Math.min(MAX_CHANNEL_TICKS, Math.max(1, values.getInt("channelTicks", 100)));
        channelTick(level, caster, values, 0, channelTicks);
    }

    private void channelTick(ServerLevel level, LivingEntity caster, ParamValues values, int age, int channelTicks) {
        // The chain ends, with no further task scheduled, as soon as caster.m_6084_() is false or
        // age reaches channelTicks.
        if (!caster.m_6084_() || age >= channelTicks) return;

        // Read again on every tick and floored at 1 so the modulo below never divides by zero.
        int tickInterval = Math.max(1, values.getInt("tickInterval", 20));
        // Pulses fire at age 0 and every tickInterval ticks after; channelTicks 100 with
        // tickInterval 20 pulses at ages 0, 20, 40, 60 and 80, five in all.
        if (age % tickInterval == 0) {
            pulseScatter(level, caster, values);
        }
        // Each call schedules exactly one successor one tick later, so age advances by one per
        // scheduled tick.
        DelayedTaskScheduler.schedule(
                () -> channelTick(level, caster, values, age + 1, channelTicks), 1);
    }

    private void pulseScatter(ServerLevel level, LivingEntity caster, ParamValues values) {
        float scatterRadius = values.getFloat("scatterRadius", 6.0f);
        int pointCount = Math.min(MAX_RING_STEPS, Math.max(1, values.getInt("pointCount", 5)));
        float pointHitRadius = Math.max(0.3f, values.getFloat("pointHitRadius", 1.4f));
        BlockState state = resolveState(values);
        // Points are placed around the caster's position at the moment of this pulse, so the zone
        // follows a moving caster.
        Vec3 center = caster.m_20182_();
        ParticleOptions particle = SpellMakerUtil.resolveParticle(values.getResourceLocation("particle", "minecraft:end_rod"));
        float damage = values.getFloat("damagePerPulse", 4.0f);
        int staggerTicks = Math.max(1, values.getInt("staggerTicks", 40));
        String school = values.getString("school", "irons_spellbooks:holy");
        MobEffect secondary = SpellMakerUtil.resolveMobEffect(
                values.getResourceLocation("secondaryEffect", "minecraft:blindness"));
        int secondaryDuration = Math.max(1, values.getInt("secondaryDurationTicks", 40));
        int secondaryAmplifier = Math.max(0, values.getInt("secondaryAmplifier", 0));

        List<FallingBlockEntity> props = new ArrayList<>();
        // Shared by all points of one pulse, so an entity inside several points' hit radii is
        // damaged only once per pulse; the next pulse starts with an empty set.
        Set<LivingEntity> hit = new HashSet<>();
        for (int i = 0; i < pointCount; i++) {
            double angle = level.f_46441_.m_188501_() * Math.PI * 2;
            // dist is the square root of the random draw times scatterRadius; a draw of 0.25 with
            // radius 6.0 lands 3.0 blocks out.
            double dist = Math.sqrt(level.f_46441_.m_188501_()) * scatterRadius;
            Vec3 point = center.m_82520_(Math.cos(angle) * dist, 0, Math.sin(angle) * dist);
            // The prop's BlockPos and the particles use the snapped point, and entities are
            // gathered around it.
            Vec3 snapped = groundSnap(level, caster, point);
            props.add(SpellMakerUtil.spawnFrozenFallingBlockProp(level,
                    BlockPos.m_274561_(snapped.f_82479_, snapped.f_82480_, snapped.f_82481_), state));
            if (particle != null) {
                level.m_8767_(particle, snapped.f_82479_, snapped.f_82480_ + 1, snapped.f_82481_, 8, 0.3, 0.6, 0.3, 0.02);
            }
            for (LivingEntity target : SpellMakerUtil.gatherInRadius(level, snapped, pointHitRadius, caster)) {
                if (!hit.add(target)) continue;
                SpellMakerUtil.applyDamage(level, caster, caster, target, damage, school, values);
                // Every newly hit target gets MobEffects.f_19597_ for staggerTicks at amplifier 1.
                // It also gets the secondary effect when that id resolved to a non-null MobEffect.
                target.m_7292_(new MobEffectInstance(MobEffects.f_19597_, staggerTicks, 1, false, true));
                if (secondary != null) {
                    target.m_7292_(new MobEffectInstance(secondary, secondaryDuration, secondaryAmplifier, false, true));
                }
            }
        }

        // All of this pulse's props are removed together, at least one tick later, by calling
        // m_146870_ on each.
        int linger = Math.max(1, values.getInt("propLingerTicks", 6));
        DelayedTaskScheduler.schedule(
                () -> props.forEach(Entity::m_146870_), linger);
    }

    /**
     * Casts a ray from 2 blocks above to 8 blocks below the point, colliding with block shapes and
     * ignoring fluids. A hit returns the hit location; a MISS returns the point unchanged.
     */
    private static Vec3 groundSnap(ServerLevel level, LivingEntity caster, Vec3 point) {
        var hr = level.m_45547_(new ClipContext(
                point.m_82520_(0, 2, 0), point.m_82520_(0, -8, 0),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster));
        return hr.m_6662_() != HitResult.Type.MISS ? hr.m_82450_() : point;
    }

    /**
     * Maps the blockVisual item to its block; when that gives Blocks.f_50016_, Blocks.f_50333_ is
     * used instead.
     */
    private static BlockState resolveState(ParamValues values) {
        Item item = SpellMakerUtil.resolveItem(
                values.getResourceLocation("blockVisual", "minecraft:quartz_block"));
        Block block = Block.m_49814_(item);
        if (block == Blocks.f_50016_) block = Blocks.f_50333_;
        return block.m_49966_();
    }
}
