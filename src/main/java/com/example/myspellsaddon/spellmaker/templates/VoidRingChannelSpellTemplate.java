/*
 * Runs a channel that reschedules itself one tick at a time through DelayedTaskScheduler and, on
 * every tickInterval-th tick, pulses two rings of props centred on the caster's position. cast
 * clamps the duration and starts channelTick at age 0, and channelTick decides when to pulse. On
 * each pulse, pulseDoubleRing re-reads all ring, damage and effect values from the same
 * ParamValues. It places frozen FallingBlock props on both rings, schedules their removal, and
 * hits only targets whose distance lies within bandThickness of either radius. groundSnap and
 * resolveState are stateless helpers for prop placement.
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
 * "Void Ring Channel" — a channeled double-ring spell centred on the caster.
 *
 * <p>Per pulse (every {@code tickInterval} ticks for the whole channel) two
 * concentric rings, radius {@code innerRadius} and {@code outerRadius}, spawn
 * short-lived frozen FallingBlock props; everything within {@code bandThickness}
 * of either ring radius takes the per-pulse damage + stagger (Slowness) and the
 * optional secondary effect.</p>
 */
public class VoidRingChannelSpellTemplate implements SpellMakerTemplate {

    /**
     * Upper bound applied to channelTicks in cast, so a channel runs at most 200 scheduled ticks
     * whatever value is configured.
     */
    private static final int MAX_CHANNEL_TICKS = 200;
    /**
     * Upper bound on ringSteps, limiting each pulse to at most 64 props, 32 per ring.
     */
    private static final int MAX_RING_STEPS = 32;

    @Override
    public String id() {
        return "void_ring_channel";
    }

    @Override
    public TemplateCategory category() {
        return TemplateCategory.CHANNELING;
    }

    @Override
    public String displayName() {
        return "Void Ring Channel (Double Ring)";
    }

    @Override
    public List<ParamDef> params() {
        // Template-specific parameters come first, in display order, and the shared spell-only
        // parameters from SpellMakerUtil are appended after them; the ArrayList wrapper is needed
        // because List.of is immutable and addAll would throw on it.
        List<ParamDef> params = new ArrayList<>(List.of(
                ParamDef.itemParam("blockVisual", "minecraft:obsidian", "Ring Block Visual"),
                ParamDef.particleParam("particle", "minecraft:portal", "Ring Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:ender", "School"),

                ParamDef.intParam("channelTicks", 100, "Total Channel Duration (ticks, capped at 200)"),
                ParamDef.intParam("tickInterval", 20, "Ticks Between Each Pulse"),

                ParamDef.floatParam("innerRadius", 2.5f, "Inner Ring Radius"),
                ParamDef.floatParam("outerRadius", 6.5f, "Outer Ring Radius"),
                ParamDef.floatParam("bandThickness", 1.0f, "How Thick Each Ring's Damaging Band Is"),
                ParamDef.intParam("ringSteps", 14, "Prop Density Per Ring (capped at 32)"),
                ParamDef.intParam("propLingerTicks", 6, "How Long Each Pulse's Props Stay Visible"),

                ParamDef.floatParam("damagePerPulse", 4.0f, "Damage Per Pulse"),
                ParamDef.intParam("staggerTicks", 40, "Slowness Duration on Contact (Landslide's own stagger)"),
                ParamDef.mobEffectParam("secondaryEffect", "minecraft:nausea", "Secondary Effect (optional)"),
                ParamDef.intParam("secondaryDurationTicks", 60, "Secondary Effect Duration (ticks)"),
                ParamDef.intParam("secondaryAmplifier", 0, "Secondary Effect Amplifier")
        ));
        params.addAll(SpellMakerUtil.spellOnlyParams());
        return params;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        // When tryBoundSpellOverride returns true the cast is handled there and no channel starts.
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) return;

        // Clamps channelTicks into 1..200: 0 becomes 1, 500 becomes 200, and the default 100
        // passes through.
        int channelTicks = Math.min(MAX_CHANNEL_TICKS,
                Math.max(1, values.getInt("channelTicks", 100)));
        channelTick(level, caster, values, 0, channelTicks);
    }

    /**
     * One step of the channel: age counts ticks since the cast and each call schedules the next
     * with age + 1 one tick later, so the chain ends once caster.m_6084_() is false or age reaches
     * channelTicks. With channelTicks 100 and tickInterval 20, pulses fire at ages 0, 20, 40, 60
     * and 80, five in all.
     */
    private void channelTick(ServerLevel level, LivingEntity caster, ParamValues values,
                             int age, int channelTicks) {
        if (!caster.m_6084_() || age >= channelTicks) return;

        // Read on every tick rather than once in cast; the floor of 1 keeps the modulo below from
        // dividing by zero, and an interval of 1 pulses on every tick.
        int tickInterval = Math.max(1, values.getInt("tickInterval", 20));
        if (age % tickInterval == 0) {
            pulseDoubleRing(level, caster, values);
        }
        DelayedTaskScheduler.schedule(
                () -> channelTick(level, caster, values, age + 1, channelTicks), 1);
    }

    private void pulseDoubleRing(ServerLevel level, LivingEntity caster, ParamValues values) {
        float innerRadius = values.getFloat("innerRadius", 2.5f);
        // outerRadius is forced at least one unit beyond innerRadius, so inner 2.5 with a
        // configured outer of 3.0 gives 3.5 and the two rings never coincide.
        float outerRadius = Math.max(innerRadius + 1.0f, values.getFloat("outerRadius", 6.5f));
        // bandThickness has a floor of 0.2; with the default radii 2.5 and 6.5 and a band of 1.0,
        // the damaging bands cover distances 1.5..3.5 and 5.5..7.5.
        float bandThickness = Math.max(0.2f, values.getFloat("bandThickness", 1.0f));
        // ringSteps is clamped to 4..32; the default 14 spaces props 2π/14, about 25.7 degrees,
        // apart.
        int ringSteps = Math.min(MAX_RING_STEPS, Math.max(4, values.getInt("ringSteps", 14)));
        BlockState state = resolveState(values);

        Vec3 center = caster.m_20182_();
        ParticleOptions particle = SpellMakerUtil.resolveParticle(
                values.getResourceLocation("particle", "minecraft:portal"));

        // Collected so that every prop from this pulse, from both rings, can be removed together
        // by one delayed task.
        List<FallingBlockEntity> props = new ArrayList<>();
        for (float radius : new float[]{innerRadius, outerRadius}) {
            for (int i = 0; i < ringSteps; i++) {
                // The same angles are used for both rings, so inner and outer props line up along
                // the same spokes.
                double angle = 2.0 * Math.PI * i / (double) ringSteps;
                Vec3 point = center.m_82520_(Math.cos(angle) * radius, 0,
                        Math.sin(angle) * radius);
                // Each ring point is snapped onto the surface below before the prop is spawned at
                // its block position.
                Vec3 snapped = groundSnap(level, caster, point);
                props.add(SpellMakerUtil.spawnFrozenFallingBlockProp(level,
                        BlockPos.m_274561_(snapped.f_82479_, snapped.f_82480_, snapped.f_82481_), state));
            }
            // One particle burst per ring around the centre, spread horizontally by half that
            // ring's radius; skipped when the particle id does not resolve.
            if (particle != null) {
                level.m_8767_(particle, center.f_82479_, center.f_82480_ + 0.2, center.f_82481_, 12,
                        radius * 0.5, 0.2, radius * 0.5, 0.01);
            }
        }

        // Props are removed propLingerTicks after the pulse, at least 1, by calling m_146870_ on
        // each collected entity; with the default 6 and tickInterval 20, each pulse's props are
        // gone before the next appear.
        int linger = Math.max(1, values.getInt("propLingerTicks", 6));
        DelayedTaskScheduler.schedule(
                () -> props.forEach(Entity::m_146870_), linger);

        // Damage/stagger anyone within bandThickness of either ring radius.
        float damage = values.getFloat("damagePerPulse", 4.0f);
        int staggerTicks = Math.max(1, values.getInt("staggerTicks", 40));
        String school = values.getString("school", "irons_spellbooks:ender");
        MobEffect secondary = SpellMakerUtil.resolveMobEffect(
                values.getResourceLocation("secondaryEffect", "minecraft:nausea"));
        int secondaryDuration = Math.max(1, values.getInt("secondaryDurationTicks", 60));
        int secondaryAmplifier = Math.max(0, values.getInt("secondaryAmplifier", 0));

        // Gathers within outerRadius + bandThickness, the farthest distance any band reaches, then
        // filters by band below.
        for (LivingEntity target : SpellMakerUtil.gatherInRadius(level, center,
                outerRadius + bandThickness, caster)) {
            double dist = target.m_20182_().m_82554_(center);
            // With the defaults, a target at distance 4.5 is 2.0 from both radii, outside both
            // bands, and is skipped; one at 3.2 is 0.7 from the inner radius and is hit, and a
            // target in both bands is still hit only once per pulse.
            boolean inInnerBand = Math.abs(dist - innerRadius) <= bandThickness;
            boolean inOuterBand = Math.abs(dist - outerRadius) <= bandThickness;
            if (!inInnerBand && !inOuterBand) continue;

            SpellMakerUtil.applyDamage(level, caster, caster, target, damage, school, values);
            // Stagger is MobEffects.f_19597_ at amplifier 1 for staggerTicks, floored at 1, and is
            // reapplied on every pulse the target spends inside a band.
            target.m_7292_(new MobEffectInstance(MobEffects.f_19597_,
                    staggerTicks, 1, false, true));
            // The secondary effect is optional and applies only when the configured id resolves to
            // a MobEffect.
            if (secondary != null) {
                target.m_7292_(new MobEffectInstance(secondary, secondaryDuration,
                        secondaryAmplifier, false, true));
            }
        }
    }

    /**
     * Casts a collider ray from 2 above to 8 below the point, ignoring fluids; a hit returns the
     * hit location, while a miss returns the unsnapped point, so props still appear over a drop
     * deeper than that.
     */
    private static Vec3 groundSnap(ServerLevel level, LivingEntity caster, Vec3 point) {
        HitResult hitResult = level.m_45547_(new ClipContext(
                point.m_82520_(0, 2, 0), point.m_82520_(0, -8, 0),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster));
        return hitResult.m_6662_() != HitResult.Type.MISS ? hitResult.m_82450_() : point;
    }

    /**
     * Maps the blockVisual item to its block; when that block is Blocks.f_50016_ it falls back to
     * Blocks.f_50080_, and the default state of the chosen block is returned.
     */
    private static BlockState resolveState(ParamValues values) {
        Item item = SpellMakerUtil.resolveItem(
                values.getResourceLocation("blockVisual", "minecraft:obsidian"));
        Block block = Block.m_49814_(item);
        if (block == Blocks.f_50016_) block = Blocks.f_50080_;
        return block.m_49966_();
    }
}
