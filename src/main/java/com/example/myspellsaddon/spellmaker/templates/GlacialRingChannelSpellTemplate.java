/*
 * Runs a channel that re-schedules itself one tick at a time. cast clamps the duration and starts
 * channelTick at age 0. channelTick calls pulseRing on every tickInterval-th tick and queues its
 * own next call. Each pulse spawns a ring of frozen falling-block props around where the caster
 * stands at that moment, schedules their removal, and damages entities inside that ring's band.
 * The channel stops once the caster is dead or the age reaches the clamped duration.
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

/**
 * Glacial Ring Channel (Contracting)
 *
 * While channelling, every {@code tickInterval} ticks a damaging ring of falling-block visuals
 * is spawned around the caster's current position, starting at {@code maxRadius} and shrinking
 * by {@code radiusShrinkPerPulse} each pulse towards {@code minRadius}, then resetting to
 * {@code maxRadius} and repeating, until {@code channelTicks} expires (capped at 200).
 * {@code ringSteps} controls how many props make up each ring.
 */
public class GlacialRingChannelSpellTemplate implements SpellMakerTemplate {

    /**
     * Upper bound for channelTicks; cast clamps the value to 1..200.
     */
    private static final int MAX_CHANNEL_TICKS = 200;
    /**
     * Upper bound on props per ring; pulseRing clamps ringSteps to 4..32.
     */
    private static final int MAX_RING_STEPS = 32;

    @Override
    public String id() { return "glacial_ring_channel"; }

    @Override
    public TemplateCategory category() { return TemplateCategory.CHANNELING; }

    @Override
    public String displayName() { return "Glacial Ring Channel (Contracting)"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> p = new ArrayList<>(List.of(
            ParamDef.itemParam("blockVisual",               "minecraft:packed_ice",  "Ring Block Visual"),
            ParamDef.particleParam("particle",              "minecraft:snowflake",   "Ring Particle"),
            ParamDef.schoolParam("school",                  "irons_spellbooks:ice",  "School"),
            ParamDef.intParam("channelTicks",               100,                     "Total Channel Duration (ticks, capped at 200)"),
            ParamDef.intParam("tickInterval",               20,                      "Ticks Between Each Ring Pulse"),
            ParamDef.floatParam("minRadius",                1.5f,                    "Radius the Ring Closes Down To Before Resetting Outward"),
            ParamDef.floatParam("maxRadius",                9.0f,                    "Starting (Outermost) Radius"),
            ParamDef.floatParam("radiusShrinkPerPulse",     1.2f,                    "Radius Shrink Each Pulse"),
            ParamDef.floatParam("bandThickness",            1.2f,                    "How Thick the Damaging Band of the Ring Is"),
            ParamDef.intParam("ringSteps",                  16,                      "Ring Prop Density (capped at 32)"),
            ParamDef.intParam("propLingerTicks",            6,                       "How Long Each Ring's Props Stay Visible"),
            ParamDef.floatParam("damagePerPulse",           3.5f,                    "Damage Per Pulse"),
            ParamDef.intParam("staggerTicks",               40,                      "Slowness Duration on Contact (Landslide's own stagger)"),
            ParamDef.mobEffectParam("secondaryEffect",      "minecraft:slowness",    "Secondary Effect (optional)"),
            ParamDef.intParam("secondaryDurationTicks",     60,                      "Secondary Effect Duration (ticks)"),
            ParamDef.intParam("secondaryAmplifier",         2,                       "Secondary Effect Amplifier")
        ));
        p.addAll(SpellMakerUtil.spellOnlyParams());
        return p;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) return;

        int channelTicks = Math.min(MAX_CHANNEL_TICKS, Math.max(1, values.getInt("channelTicks", 100)));
        channelTick(level, caster, values, 0, channelTicks);
    }

    /**
     * age counts ticks since the cast. With the default 100 ticks and interval 20, pulses run at
     * ages 0, 20, 40, 60 and 80 with pulse indexes 0 to 4. At age 100 the method returns before
     * doing anything.
     */
    private void channelTick(ServerLevel level, LivingEntity caster, ParamValues values, int age, int channelTicks) {
        if (!caster.m_6084_() || age >= channelTicks) return;

        int tickInterval = Math.max(1, values.getInt("tickInterval", 20));
        if (age % tickInterval == 0) {
            pulseRing(level, caster, values, age / tickInterval);
        }
        // A task is queued every tick, even between pulses, so the alive check and the
        // tickInterval read happen each tick.
        DelayedTaskScheduler.schedule(() -> channelTick(level, caster, values, age + 1, channelTicks), 1);
    }

    private void pulseRing(ServerLevel level, LivingEntity caster, ParamValues values, int pulseIndex) {
        float minRadius = values.getFloat("minRadius", 1.5f);
        // maxRadius is forced to at least minRadius + 1 and shrink to at least 0.1, so span is at
        // least 1 and the modulo below never divides by zero.
        float maxRadius = Math.max(minRadius + 1.0f, values.getFloat("maxRadius", 9.0f));
        float shrink = Math.max(0.1f, values.getFloat("radiusShrinkPerPulse", 1.2f));

        // With defaults, span is 7.5 and shrink 1.2, giving radii 9, 7.8, 6.6, 5.4 and 4.2 for
        // pulses 0 to 4. Pulse 7 gives 8.4 % 7.5 = 0.9, so the radius is back at 8.1. The
        // remainder always stays below span, so the radius never quite reaches minRadius.
        float span = maxRadius - minRadius;
        // Contracts from maxRadius towards minRadius, then resets outward.
        float radius = maxRadius - ((shrink * pulseIndex) % span);

        int ringSteps = Math.min(MAX_RING_STEPS, Math.max(4, values.getInt("ringSteps", 16)));
        BlockState state = resolveState(values);
        Vec3 center = caster.m_20182_();

        List<FallingBlockEntity> props = new ArrayList<>();
        for (int i = 0; i < ringSteps; i++) {
            // Props are spread at equal angles, so 16 steps put one every 22.5 degrees.
            double angle = 2.0 * Math.PI * i / ringSteps;
            Vec3 point = center.m_82520_(Math.cos(angle) * radius, 0, Math.sin(angle) * radius);
            // Each prop is dropped onto the surface below its ring point, so the ring follows
            // uneven ground.
            Vec3 snapped = groundSnap(level, caster, point);
            props.add(SpellMakerUtil.spawnFrozenFallingBlockProp(level,
                BlockPos.m_274561_(snapped.f_82479_, snapped.f_82480_, snapped.f_82481_), state));
        }

        ParticleOptions particle = SpellMakerUtil.resolveParticle(
            values.getResourceLocation("particle", "minecraft:snowflake"));
        if (particle != null) {
            level.m_8767_(particle, center.f_82479_, center.f_82480_ + 0.2, center.f_82481_, 16, radius * 0.5, 0.2, radius * 0.5, 0.01);
        }

        int linger = Math.max(1, values.getInt("propLingerTicks", 6));
        // Removal acts on this pulse's own list and still runs if the caster dies or the channel
        // ends first.
        DelayedTaskScheduler.schedule(() -> props.forEach(Entity::m_146870_), linger);

        // Damage every entity lying within this pulse's ring band (between inner and outer edge).
        float damage = values.getFloat("damagePerPulse", 3.5f);
        int staggerTicks = Math.max(1, values.getInt("staggerTicks", 40));
        String school = values.getString("school", "irons_spellbooks:ice");
        MobEffect secondary = SpellMakerUtil.resolveMobEffect(
            values.getResourceLocation("secondaryEffect", "minecraft:slowness"));
        int secondaryDuration = Math.max(1, values.getInt("secondaryDurationTicks", 60));
        int secondaryAmplifier = Math.max(0, values.getInt("secondaryAmplifier", 2));
        float bandThickness = Math.max(0.2f, values.getFloat("bandThickness", 1.2f));

        // The search radius is the band's outer edge and the skip below trims its inside. The
        // damaging band therefore runs from radius - bandThickness to radius + bandThickness,
        // which is 7.8 to 10.2 at radius 9 and thickness 1.2. Distances are measured from where
        // the caster stood at this pulse.
        for (LivingEntity target : SpellMakerUtil.gatherInRadius(level, center, radius + bandThickness, caster)) {
            double dist = target.m_20182_().m_82554_(center);
            if (dist < radius - bandThickness) continue; // not on this ring's band this pulse

            SpellMakerUtil.applyDamage(level, caster, caster, target,
                damage, school, values);
            // Stagger: Slowness II for staggerTicks.
            target.m_7292_(new MobEffectInstance(MobEffects.f_19597_, staggerTicks, 1, false, true));
            // The secondary effect is added after the stagger as its own effect instance and is
            // skipped only when its id does not resolve.
            if (secondary != null) {
                target.m_7292_(new MobEffectInstance(secondary, secondaryDuration, secondaryAmplifier, false, true));
            }
        }
    }

    /**
     * Casts a block-collision ray from 2 above the point to 8 below it, ignoring fluids, and
     * returns the first hit. On a miss the unsnapped point is kept, so over a deeper drop the prop
     * stays at the caster's height.
     */
    private static Vec3 groundSnap(ServerLevel level, LivingEntity caster, Vec3 point) {
        HitResult hr = level.m_45547_(new ClipContext(
            point.m_82520_(0, 2, 0), point.m_82520_(0, -8, 0),
            ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster));
        return hr.m_6662_() != HitResult.Type.MISS ? hr.m_82450_() : point;
    }

    /**
     * Maps the chosen item to its block. An item with no block yields air, which is swapped for a
     * fixed fallback block so the props never use air.
     */
    private static BlockState resolveState(ParamValues values) {
        Item item = SpellMakerUtil.resolveItem(values.getResourceLocation("blockVisual", "minecraft:packed_ice"));
        Block block = Block.m_49814_(item);
        if (block == Blocks.f_50016_) block = Blocks.f_50354_;
        return block.m_49966_();
    }
}
