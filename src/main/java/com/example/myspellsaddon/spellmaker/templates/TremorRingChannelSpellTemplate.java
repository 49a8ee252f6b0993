/*
 * Runs a channelled ground-tremor spell: cast() clamps the duration and starts a self-rescheduling
 * chain of channelTick calls, one per server tick through DelayedTaskScheduler. Every tickInterval
 * ticks the chain calls pulseRing, which places a ring of frozen falling-block props snapped to
 * the ground, sends particles, schedules the props' removal, and damages and slows every living
 * entity gathered within the ring radius. The chain carries its age as an argument rather than in
 * a field, so concurrent casts share no state. groundSnap and resolveState are static helpers used
 * by each pulse.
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
 * "Tremor Ring Channel" — while the caster stays alive, pulses a ring of short-lived block props
 * around them every {@code tickInterval} ticks for {@code channelTicks} ticks, damaging and slowing
 * everything inside the ring and optionally applying a secondary effect.
 */
public class TremorRingChannelSpellTemplate implements SpellMakerTemplate {

    /**
     * Upper bound on channelTicks; the label built in params() quotes it, so changing it also
     * changes the shown text.
     */
    private static final int MAX_CHANNEL_TICKS = 200;
    /**
     * Upper bound on props per ring, keeping each pulse to at most 32 spawned entities.
     */
    private static final int MAX_RING_STEPS = 32;

    @Override public String id() { return "tremor_ring_channel"; }
    @Override public TemplateCategory category() { return TemplateCategory.CHANNELING; }
    @Override public String displayName() { return "Tremor Ring Channel"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> p = new ArrayList<>(List.of(
                ParamDef.itemParam("blockVisual", "minecraft:gravel", "Ring Block Visual"),
                ParamDef.particleParam("particle", "minecraft:poof", "Ring Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:nature", "School"),
                ParamDef.intParam("channelTicks", 100, "Total Channel Duration (ticks, capped at " + MAX_CHANNEL_TICKS + ")"),
                ParamDef.intParam("tickInterval", 20, "Ticks Between Each Ring Pulse"),
                ParamDef.floatParam("ringRadius", 5.0f, "Ring Radius Around the Caster"),
                ParamDef.intParam("ringSteps", 16, "Ring Prop Density (capped at " + MAX_RING_STEPS + ")"),
                ParamDef.intParam("propLingerTicks", 6, "How Long Each Ring's Props Stay Visible"),
                ParamDef.floatParam("damagePerPulse", 4.0f, "Damage Per Pulse"),
                ParamDef.intParam("staggerTicks", 40, "Slowness Duration on Contact (Landslide's own stagger)"),
                ParamDef.mobEffectParam("secondaryEffect", "minecraft:mining_fatigue", "Secondary Effect (optional)"),
                ParamDef.intParam("secondaryDurationTicks", 60, "Secondary Effect Duration (ticks)"),
                ParamDef.intParam("secondaryAmplifier", 0, "Secondary Effect Amplifier")));
        p.addAll(SpellMakerUtil.spellOnlyParams());
        return p;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) return;

        // Clamps to [1, 200]: a value of 500 becomes 200 and 0 becomes 1, so the chain always runs
        // at least one tick and pulses once.
        int channelTicks = Math.min(MAX_CHANNEL_TICKS, Math.max(1, values.getInt("channelTicks", 100)));
        channelTick(level, caster, values, 0, channelTicks);
    }

    /** One step of the channel — pulses a ring each {@code tickInterval} ticks and reschedules
     *  itself for the next tick; stops once the caster dies or the channel runs out. */
    private void channelTick(ServerLevel level, LivingEntity caster, ParamValues values, int age, int channelTicks) {
        // The channel ends as soon as the caster is no longer alive or the age reaches the clamped
        // duration; nothing else in this class stops it.
        if (!caster.m_6084_() || age >= channelTicks) return;

        int tickInterval = Math.max(1, values.getInt("tickInterval", 20));
        // With the defaults, 100 ticks and an interval of 20, pulses fire at ages 0, 20, 40, 60
        // and 80, five in all, the first one immediately; the interval is reread each tick and
        // floored at 1.
        if (age % tickInterval == 0) pulseRing(level, caster, values);

        // Reschedules one tick later with age + 1, reusing the same captured ParamValues at every
        // step.
        DelayedTaskScheduler.schedule(() -> channelTick(level, caster, values, age + 1, channelTicks), 1);
    }

    private void pulseRing(ServerLevel level, LivingEntity caster, ParamValues values) {
        float radius = values.getFloat("ringRadius", 5.0f);
        // Clamped to [4, 32]; with 16 steps the props sit 22.5 degrees apart on a circle of
        // ringRadius around the caster's position at pulse time.
        int ringSteps = Math.min(MAX_RING_STEPS, Math.max(4, values.getInt("ringSteps", 16)));
        BlockState state = resolveState(values);
        Vec3 center = caster.m_20182_();

        List<FallingBlockEntity> props = new ArrayList<>();
        for (int i = 0; i < ringSteps; i++) {
            double angle = (Math.PI * 2 * i) / ringSteps;
            Vec3 point = center.m_82520_(Math.cos(angle) * radius, 0.0, Math.sin(angle) * radius);
            // Each point is snapped on its own, so props follow uneven terrain instead of sitting
            // at the caster's height.
            Vec3 snapped = groundSnap(level, caster, point);
            props.add(SpellMakerUtil.spawnFrozenFallingBlockProp(level, BlockPos.m_274561_(snapped.f_82479_, snapped.f_82480_, snapped.f_82481_), state));
        }

        ParticleOptions particle = SpellMakerUtil.resolveParticle(values.getResourceLocation("particle", "minecraft:poof"));
        if (particle != null) {
            level.m_8767_(particle, center.f_82479_, center.f_82480_ + 0.2, center.f_82481_,
                    16, radius * 0.5, 0.2, radius * 0.5, 0.01);
        }

        // The ring props only stay for a short linger, then clear themselves.
        int linger = Math.max(1, values.getInt("propLingerTicks", 6));
        // Removal of this pulse's props waits at least one tick; the list is captured per pulse,
        // so overlapping pulses clear only their own props.
        DelayedTaskScheduler.schedule(() -> props.forEach(Entity::m_146870_), linger);

        float damage = values.getFloat("damagePerPulse", 4.0f);
        int staggerTicks = Math.max(1, values.getInt("staggerTicks", 40));
        String school = values.getString("school", "irons_spellbooks:nature");

        MobEffect secondary = SpellMakerUtil.resolveMobEffect(values.getResourceLocation("secondaryEffect", "minecraft:mining_fatigue"));
        int secondaryDuration = Math.max(1, values.getInt("secondaryDurationTicks", 60));
        int secondaryAmplifier = Math.max(0, values.getInt("secondaryAmplifier", 0));

        // Each gathered target takes the pulse damage, then slowness at amplifier 1 for
        // staggerTicks, then the secondary effect, which is skipped when its resource does not
        // resolve.
        for (LivingEntity target : SpellMakerUtil.gatherInRadius(level, center, radius, caster)) {
            SpellMakerUtil.applyDamage(level, caster, caster, target, damage, school, values);
            target.m_7292_(new MobEffectInstance(MobEffects.f_19597_, staggerTicks, 1, false, true));
            if (secondary != null) {
                target.m_7292_(new MobEffectInstance(secondary, secondaryDuration, secondaryAmplifier, false, true));
            }
        }
    }

    private static Vec3 groundSnap(ServerLevel level, LivingEntity caster, Vec3 point) {
        // Casts a collider-only ray from 2 blocks above to 8 blocks below the point, ignoring
        // fluids; on a hit the prop goes to the hit location, otherwise to the unsnapped ring
        // point.
        HitResult hr = level.m_45547_(new ClipContext(
                point.m_82520_(0.0, 2.0, 0.0), point.m_82520_(0.0, -8.0, 0.0),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster));
        return hr.m_6662_() != HitResult.Type.MISS ? hr.m_82450_() : point;
    }

    private static BlockState resolveState(ParamValues values) {
        Item item = SpellMakerUtil.resolveItem(values.getResourceLocation("blockVisual", "minecraft:gravel"));
        Block block = Block.m_49814_(item);
        // An item with no block form maps to the empty block, so a fixed fallback block is
        // substituted in that case.
        if (block == Blocks.f_50016_) block = Blocks.f_49994_;
        return block.m_49966_();
    }
}
