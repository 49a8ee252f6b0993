/*
 * Runs a channelled fire wave as a self-rescheduling chain of one-tick tasks. cast clamps the
 * duration and starts channelTick at age 0. Each channelTick checks that the caster is alive,
 * fires pulseRing on ages divisible by the pulse interval, and schedules its successor one tick
 * later. pulseRing computes the current radius, places ground-snapped falling-block props in a
 * circle, and schedules their removal. It also emits particles and applies damage and effects to
 * entities in a band around that radius. Settings are re-read from the same ParamValues on every
 * tick or pulse.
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
 * Channels for a number of ticks while the caster is alive. Every pulse places a short-lived
 * ring of frozen falling-block props around the caster at the current radius and damages,
 * slows, ignites and optionally applies a secondary effect to entities inside the ring's band.
 * The radius grows each pulse and wraps back to the base radius once it passes maxRadius.
 */
public class InfernoRingChannelSpellTemplate implements SpellMakerTemplate {

    @Override public String id()            { return "inferno_ring_channel"; }
    @Override public TemplateCategory category() { return TemplateCategory.CHANNELING; }
    @Override public String displayName()   { return "Inferno Ring Channel (Expanding)"; }

    /**
     * Hard cap on how many ticks the chain can run, whatever channelTicks asks for.
     */
    private static final int MAX_CHANNEL_TICKS = 200;
    /**
     * Cap on props per ring, bounding how many falling-block entities one pulse spawns.
     */
    private static final int MAX_RING_STEPS = 32;

    @Override
    public List<ParamDef> params() {
        List<ParamDef> p = new ArrayList<>(List.of(
                ParamDef.itemParam("blockVisual", "minecraft:magma_block", "Ring Block Visual"),
                ParamDef.particleParam("particle", "minecraft:flame", "Ring Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:fire", "School"),
                ParamDef.intParam("channelTicks", 100, "Total Channel Duration (ticks, capped at 200)"),
                ParamDef.intParam("tickInterval", 20, "Ticks Between Each Ring Pulse"),
                ParamDef.floatParam("baseRadius", 2f, "Starting Radius"),
                ParamDef.floatParam("maxRadius", 10f, "Radius the Wave Resets at Before Rippling Out Again"),
                ParamDef.floatParam("radiusGrowthPerPulse", 1.5f, "Radius Growth Each Pulse"),
                ParamDef.floatParam("bandThickness", 1.2f, "How Thick the Damaging Band of the Wave Is"),
                ParamDef.intParam("ringSteps", 16, "Ring Prop Density (capped at 32)"),
                ParamDef.intParam("propLingerTicks", 6, "How Long Each Ring's Props Stay Visible"),
                ParamDef.floatParam("damagePerPulse", 4f, "Damage Per Pulse"),
                ParamDef.intParam("staggerTicks", 40, "Slowness Duration on Contact (Landslide's own stagger)"),
                ParamDef.intParam("igniteSeconds", 4, "Seconds Set on Fire Per Pulse"),
                ParamDef.mobEffectParam("secondaryEffect", "minecraft:weakness", "Secondary Effect (optional)"),
                ParamDef.intParam("secondaryDurationTicks", 60, "Secondary Effect Duration (ticks)"),
                ParamDef.intParam("secondaryAmplifier", 0, "Secondary Effect Amplifier")
        ));
        p.addAll(SpellMakerUtil.spellOnlyParams());
        return p;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) return;
        // Clamped to 1..200, so a zero or negative request still gives one tick, and hence one
        // pulse at age 0.
        int channelTicks = Math.min(MAX_CHANNEL_TICKS, Math.max(1, values.getInt("channelTicks", 100)));
        channelTick(level, caster, values, 0, channelTicks);
    }

    /**
     * Both stop conditions are checked before anything else, so the chain ends quietly once the
     * caster dies or the duration is used up. No further task is scheduled after that.
     */
    private void channelTick(ServerLevel level, LivingEntity caster, ParamValues values, int age, int channelTicks) {
        if (!caster.m_6084_() || age >= channelTicks) return;

        int tickInterval = Math.max(1, values.getInt("tickInterval", 20));
        // Pulses fire at ages 0, interval, 2·interval and so on; with 100 ticks and interval 20
        // that is ages 0, 20, 40, 60, 80, giving pulse indices 0 to 4. The interval is floored at
        // 1 so the modulo never divides by zero.
        if (age % tickInterval == 0) pulseRing(level, caster, values, age / tickInterval);

        // Rescheduling with a one-tick delay drives the channel; the lambda carries age + 1
        // forward, so no counter is stored on the template.
        DelayedTaskScheduler.schedule(() -> channelTick(level, caster, values, age + 1, channelTicks), 1);
    }

    private void pulseRing(ServerLevel level, LivingEntity caster, ParamValues values, int pulseIndex) {
        float baseRadius = values.getFloat("baseRadius", 2f);
        // maxRadius is forced to at least baseRadius + 1, keeping span at or above 1 so the modulo
        // below never uses zero or a negative span.
        float maxRadius = Math.max(baseRadius + 1f, values.getFloat("maxRadius", 10f));
        float growth = Math.max(0.1f, values.getFloat("radiusGrowthPerPulse", 1.5f));
        // With defaults (base 2, max 10, growth 1.5) span is 8. Pulses 0 to 4 give radii 2, 3.5,
        // 5, 6.5, 8, and pulse 6 gives 2 + (9 % 8) = 3.
        float span = maxRadius - baseRadius;
        // Sawtooth: grows linearly each pulse and wraps back to base once it passes maxRadius.
        float radius = baseRadius + ((growth * pulseIndex) % span);

        // Clamped to 4..32 props; the points sit at equal angles around the caster's feet
        // position.
        int ringSteps = Math.min(MAX_RING_STEPS, Math.max(4, values.getInt("ringSteps", 16)));
        BlockState state = resolveState(values);
        Vec3 center = caster.m_20182_();

        List<FallingBlockEntity> props = new ArrayList<>();
        for (int i = 0; i < ringSteps; i++) {
            double angle = Math.PI * 2 * i / ringSteps;
            Vec3 point = center.m_82520_(Math.cos(angle) * radius, 0, Math.sin(angle) * radius);
            Vec3 ground = groundSnap(level, caster, point);
            // BlockPos.containing floors each coordinate, so the prop lands in the block cell
            // holding the snapped point.
            BlockPos bp = BlockPos.m_274561_(ground.f_82479_, ground.f_82480_, ground.f_82481_);
            props.add(SpellMakerUtil.spawnFrozenFallingBlockProp(level, bp, state));
        }

        ParticleOptions particle = SpellMakerUtil.resolveParticle(values.getResourceLocation("particle", "minecraft:flame"));
        if (particle != null) {
            // Sixteen particles just above the feet, spread horizontally by half the current
            // radius so the cloud widens as the wave grows.
            level.m_8767_(particle, center.f_82479_, center.f_82480_ + 0.2, center.f_82481_, 16, radius * 0.5, 0.2, radius * 0.5, 0.01);
        }

        int linger = Math.max(1, values.getInt("propLingerTicks", 6));
        // The captured list is discarded after at least one tick, so each pulse's props vanish on
        // their own even if the channel has already ended.
        DelayedTaskScheduler.schedule(() -> props.forEach(Entity::m_146870_), linger);

        float damage = values.getFloat("damagePerPulse", 4f);
        int staggerTicks = Math.max(1, values.getInt("staggerTicks", 40));
        int igniteSeconds = Math.max(0, values.getInt("igniteSeconds", 4));
        String school = values.getString("school", "irons_spellbooks:fire");
        MobEffect secondary = SpellMakerUtil.resolveMobEffect(values.getResourceLocation("secondaryEffect", "minecraft:weakness"));
        int secondaryDuration = Math.max(1, values.getInt("secondaryDurationTicks", 60));
        int secondaryAmplifier = Math.max(0, values.getInt("secondaryAmplifier", 0));
        float bandThickness = Math.max(0.2f, values.getFloat("bandThickness", 1.2f));

        // Candidates come from a sphere of radius + band; the check below drops those nearer than
        // radius - band. At radius 5 with band 1.2, hits are entities 3.8 to 6.2 blocks from the
        // caster's feet. When radius is below the band, nothing is dropped.
        for (LivingEntity e : SpellMakerUtil.gatherInRadius(level, center, radius + bandThickness, caster)) {
            double dist = e.m_20182_().m_82554_(center);
            if (dist < radius - bandThickness) continue;
            SpellMakerUtil.applyDamage(level, caster, caster, e, damage, school, values);
            // Slowness at amplifier 1 (level II) for at least one tick, applied again on every
            // pulse that catches the entity.
            e.m_7292_(new MobEffectInstance(MobEffects.f_19597_, staggerTicks, 1, false, true));
            // An unresolvable secondary effect comes back as null and is simply not applied.
            if (secondary != null) e.m_7292_(new MobEffectInstance(secondary, secondaryDuration, secondaryAmplifier, false, true));
            // An ignite value of zero skips setting the entity on fire.
            if (igniteSeconds > 0) e.m_20254_(igniteSeconds);
        }
    }

    /**
     * Casts a ray from 2 blocks above to 8 blocks below the point against block collision shapes,
     * ignoring fluids. It returns the hit location, or the unchanged point when nothing solid lies
     * in that range.
     */
    private static Vec3 groundSnap(ServerLevel level, LivingEntity caster, Vec3 point) {
        HitResult hit = level.m_45547_(new ClipContext(
                point.m_82520_(0, 2, 0),
                point.m_82520_(0, -8, 0),
                ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE,
                caster
        ));
        return hit.m_6662_() != HitResult.Type.MISS ? hit.m_82450_() : point;
    }

    /**
     * Turns the configured item into its block's default state. Items with no block map to air,
     * which is replaced by a fixed fallback so the props stay visible.
     */
    private static BlockState resolveState(ParamValues values) {
        Item item = SpellMakerUtil.resolveItem(values.getResourceLocation("blockVisual", "minecraft:magma_block"));
        Block block = Block.m_49814_(item);
        if (block == Blocks.f_50016_) block = Blocks.f_50450_;
        return block.m_49966_();
    }
}
