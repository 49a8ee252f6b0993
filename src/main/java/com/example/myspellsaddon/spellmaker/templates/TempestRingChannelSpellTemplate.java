/*
 * Runs a channel that re-schedules itself on `DelayedTaskScheduler` with a delay of 1, for up to
 * `channelTicks` steps, and fires a pulse every `tickInterval` steps. A pulse lays out four
 * horizontal arms from the caster (front, right, back and left of its look) and puts
 * ground-snapped frozen falling-block props and a particle line along each. It damages each entity
 * along an arm once per pulse, adding the stagger effect, an optional secondary effect and outward
 * knockback. Each pulse's props are removed together after `propLingerTicks`. The channel stops
 * early once the caster fails `m_6084_`.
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

/**
 * Tempest Ring Channel — a 4-armed cross that repeatedly sweeps outward from the caster, spawning
 * a line of frozen falling-block props along each arm per beat, in a configurable repeating pulse
 * for the whole channel. New props spawn each beat and the old ones vanish a few ticks later.
 */
public class TempestRingChannelSpellTemplate implements SpellMakerTemplate {

    /**
     * Hard cap on `channelTicks`, applied in `cast` and named in the parameter label.
     */
    private static final int MAX_CHANNEL_TICKS = 200;
    private static final int MAX_RING_STEPS = 32;

    @Override public String id() { return "tempest_ring_channel"; }
    @Override public TemplateCategory category() { return TemplateCategory.CHANNELING; }
    @Override public String displayName() { return "Tempest Ring Channel (Cross)"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> p = new ArrayList<>(List.of(
                ParamDef.itemParam("blockVisual", "minecraft:snow_block", "Ring Block Visual"),
                ParamDef.particleParam("particle", "minecraft:cloud", "Ring Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:evocation", "School"),

                ParamDef.intParam("channelTicks", 100, "Total Channel Duration (ticks, capped at " + MAX_CHANNEL_TICKS + ")"),
                ParamDef.intParam("tickInterval", 20, "Ticks Between Each Pulse"),
                ParamDef.floatParam("armLength", 6.0f, "Length of Each of the 4 Arms"),
                ParamDef.floatParam("armThickness", 1.0f, "Arm Collision Thickness"),
                ParamDef.intParam("propsPerArm", 3, "Props Placed Along Each Arm (capped at " + MAX_RING_STEPS + ")"),
                ParamDef.intParam("propLingerTicks", 6, "How Long Each Pulse's Props Stay Visible"),
                ParamDef.floatParam("damagePerPulse", 2.5f, "Damage Per Pulse"),
                ParamDef.intParam("staggerTicks", 40, "Slowness Duration on Contact (Landslide's own stagger)"),
                ParamDef.floatParam("outwardKnockback", 0.5f, "Outward Knockback Strength Per Pulse"),
                ParamDef.mobEffectParam("secondaryEffect", "minecraft:levitation", "Secondary Effect (optional)"),
                ParamDef.intParam("secondaryDurationTicks", 15, "Secondary Effect Duration (ticks)"),
                ParamDef.intParam("secondaryAmplifier", 0, "Secondary Effect Amplifier")
        ));
        p.addAll(SpellMakerUtil.spellOnlyParams());
        return p;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) return;

        // `channelTicks` is clamped to 1..200 before the first step runs at age 0.
        int channelTicks = Math.min(MAX_CHANNEL_TICKS, Math.max(1, values.getInt("channelTicks", 100)));
        channelTick(level, caster, values, 0, channelTicks);
    }

    /**
     * The first pulse fires immediately because age 0 is a multiple of any interval. For example,
     * 100 ticks at interval 20 pulse at ages 0, 20, 40, 60 and 80, five in all; an interval larger
     * than `channelTicks` gives only the age-0 pulse.
     */
    private void channelTick(ServerLevel level, LivingEntity caster, ParamValues values, int age, int channelTicks) {
        if (!caster.m_6084_() || age >= channelTicks) return;

        // The interval is read on every step and floored at 1, so the modulo never divides by
        // zero.
        int tickInterval = Math.max(1, values.getInt("tickInterval", 20));
        if (age % tickInterval == 0) pulseCross(level, caster, values);

        // Self-reschedules for the next tick.
        DelayedTaskScheduler.schedule(() -> channelTick(level, caster, values, age + 1, channelTicks), 1);
    }

    private void pulseCross(ServerLevel level, LivingEntity caster, ParamValues values) {
        float armLength = values.getFloat("armLength", 6.0f);
        float armThickness = Math.max(0.2f, values.getFloat("armThickness", 1.0f));
        // `propsPerArm` is clamped to 1..8, and thickness is floored at 0.2 on the line above.
        int propsPerArm = Math.min(8, Math.max(1, values.getInt("propsPerArm", 3)));
        BlockState state = resolveState(values);

        Vec3 center = caster.m_20182_();
        Vec3 look = caster.m_20154_();
        // Dropping the look vector's y keeps the arms horizontal. A look almost straight up or
        // down leaves a near-zero flat vector, so +Z is used as forward instead.
        Vec3 flat = new Vec3(look.f_82479_, 0, look.f_82481_);
        Vec3 forward = flat.m_82556_() < 0.0001 ? new Vec3(0, 0, 1) : flat.m_82541_();
        // `right` is forward turned a quarter turn in the horizontal plane: forward (0,0,1) gives
        // right (-1,0,0).
        Vec3 right = new Vec3(-forward.f_82481_, 0, forward.f_82479_);
        Vec3[] armDirs = { forward, right, forward.m_82490_(-1), right.m_82490_(-1) };

        ParticleOptions particle = SpellMakerUtil.resolveParticle(values.getResourceLocation("particle", "minecraft:cloud"));
        float damage = values.getFloat("damagePerPulse", 2.5f);
        int staggerTicks = Math.max(1, values.getInt("staggerTicks", 40));
        float outwardKnockback = values.getFloat("outwardKnockback", 0.5f);
        String school = values.getString("school", "irons_spellbooks:evocation");
        MobEffect secondary = SpellMakerUtil.resolveMobEffect(
                values.getResourceLocation("secondaryEffect", "minecraft:levitation"));
        int secondaryDuration = Math.max(1, values.getInt("secondaryDurationTicks", 15));
        int secondaryAmplifier = Math.max(0, values.getInt("secondaryAmplifier", 0));

        List<FallingBlockEntity> props = new ArrayList<>();
        // `hit` is shared by all four arms, so an entity near the center that lies on several arm
        // lines is affected only once per pulse.
        Set<LivingEntity> hit = new HashSet<>();

        for (Vec3 dir : armDirs) {
            Vec3 tip = center.m_82549_(dir.m_82490_(armLength));
            // The particle line gets at least 4 points, or twice the prop count: 3 props give 6.
            if (particle != null) SpellMakerUtil.spawnParticleLine(level, particle, center, tip, Math.max(4, propsPerArm * 2));

            for (int i = 1; i <= propsPerArm; i++) {
                // Props sit at equal fractions of the arm with the last one at the tip: arm length
                // 6 with 3 props places them 2, 4 and 6 blocks out.
                Vec3 point = center.m_82549_(dir.m_82490_(armLength * i / propsPerArm));
                Vec3 snapped = groundSnap(level, caster, point);
                props.add(SpellMakerUtil.spawnFrozenFallingBlockProp(level, BlockPos.m_274561_(snapped.f_82479_, snapped.f_82480_, snapped.f_82481_), state));
            }

            for (LivingEntity target : SpellMakerUtil.gatherAlongLine(level, center, tip, caster, armThickness)) {
                // Entities already hit by an earlier arm in this pulse are skipped.
                if (!hit.add(target)) continue;
                SpellMakerUtil.applyDamage(level, caster, caster, target, damage, school, values);
                // The stagger effect always uses amplifier 1 and lasts `staggerTicks`, floored at
                // 1.
                target.m_7292_(new MobEffectInstance(MobEffects.f_19597_, staggerTicks, 1, false, true));
                // The secondary effect is applied only when its id resolves.
                if (secondary != null) target.m_7292_(new MobEffectInstance(secondary, secondaryDuration, secondaryAmplifier, false, true));
                if (outwardKnockback != 0) {
                    Vec3 away = target.m_20182_().m_82546_(center);
                    // The direction runs from the center to the target. A target exactly at the
                    // center gets (0, 0.2, 0), which produces no horizontal push.
                    away = away.m_82556_() < 0.0001 ? new Vec3(0, 0.2, 0) : away.m_82541_();
                    // Only `away`'s x and z scale the push, while lift is a flat 0.15 × strength.
                    // At 0.5 the target gets 0.5 outward and 0.075 upward, combined with its
                    // current `m_20184_` value.
                    target.m_20256_(target.m_20184_().m_82520_(away.f_82479_ * outwardKnockback, 0.15 * outwardKnockback, away.f_82481_ * outwardKnockback));
                    target.f_19864_ = true;
                }
            }
        }

        int linger = Math.max(1, values.getInt("propLingerTicks", 6));
        // One task removes every prop of this pulse after the linger time, which is floored at 1.
        // Each pulse has its own `props` list, so overlapping pulses never remove each other's
        // props.
        DelayedTaskScheduler.schedule(() -> props.forEach(Entity::m_146870_), linger);
    }

    /**
     * Clips from 2 above to 8 below the point against block colliders, ignoring fluids. On a hit
     * the prop goes at the hit location; on a miss it stays at the unsnapped arm point.
     */
    private static Vec3 groundSnap(ServerLevel level, LivingEntity caster, Vec3 point) {
        HitResult hr = level.m_45547_(new ClipContext(
                point.m_82520_(0, 2, 0), point.m_82520_(0, -8, 0),
                ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, caster));
        return hr.m_6662_() != HitResult.Type.MISS ? hr.m_82450_() : point;
    }

    /**
     * Maps the chosen item to its block; when that gives `Blocks.f_50016_`, `Blocks.f_50127_` is
     * used instead before taking its state.
     */
    private static BlockState resolveState(ParamValues values) {
        Item item = SpellMakerUtil.resolveItem(values.getResourceLocation("blockVisual", "minecraft:snow_block"));
        Block block = Block.m_49814_(item);
        if (block == Blocks.f_50016_) block = Blocks.f_50127_;
        return block.m_49966_();
    }
}
