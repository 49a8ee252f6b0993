/*
 * Runs a channel by rescheduling channelTick one tick later until the age reaches the clamped
 * duration or the caster's m_6084_ check fails. Every tickInterval ticks it calls pulseRing with
 * the pulse number, which spawns a fresh ring of ground-snapped frozen falling block props around
 * the caster's current position and hits living entities near each point. The ring's rotation is
 * computed from the pulse number alone, so no state passes between pulses. Each pulse's props list
 * belongs only to the removal task scheduled for that pulse.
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
 * TOXIC RING CHANNEL. A CHANNELING spell that, for {@code channelTicks} ticks, every
 * {@code tickInterval} ticks redraws a ring of frozen falling block props around the caster at
 * {@code ringRadius}, whose ROTATION advances by {@code rotationDegreesPerPulse} each pulse, so
 * over the course of a long channel the ring's points steadily turn around the caster. Anything
 * within {@code pointHitRadius} of any point of the current ring is hit each pulse with damage,
 * slowness + optional {@code secondaryEffect} refresh.
 */
public class ToxicRingChannelSpellTemplate implements SpellMakerTemplate {

  /**
   * Upper bound on channel length; cast clamps the parameter to the range 1 to 200.
   */
  private static final int MAX_CHANNEL_TICKS = 200;
  /**
   * Upper bound on points per ring; pulseRing also enforces a minimum of 2.
   */
  private static final int MAX_RING_STEPS = 32;

  @Override public String id() { return "toxic_ring_channel"; }
  @Override public TemplateCategory category() { return TemplateCategory.CHANNELING; }
  @Override public String displayName() { return "Toxic Ring Channel (Spiral)"; }

  @Override
  public List<ParamDef> params() {
    List<ParamDef> p = new ArrayList<>(List.of(
        ParamDef.itemParam("blockVisual", "minecraft:mud", "Ring Block Visual"),
        ParamDef.particleParam("particle", "minecraft:witch", "Ring Particle"),
        ParamDef.schoolParam("school", "irons_spellbooks:nature", "School"),
        ParamDef.intParam("channelTicks", 100, "Total Channel Duration (ticks, capped at " + MAX_CHANNEL_TICKS + ")"),
        ParamDef.intParam("tickInterval", 20, "Ticks Between Each Ring Pulse"),
        ParamDef.floatParam("ringRadius", 5f, "Spiral Radius Around the Caster"),
        ParamDef.intParam("ringSteps", 8, "Points Placed Per Pulse (capped at " + MAX_RING_STEPS + ")"),
        ParamDef.floatParam("rotationDegreesPerPulse", 25f, "Degrees the Spiral Rotates Each Pulse"),
        ParamDef.floatParam("pointHitRadius", 1.3f, "Hit Radius Around Each of This Pulse's Points"),
        ParamDef.intParam("propLingerTicks", 6, "How Long Each Pulse's Props Stay Visible"),
        ParamDef.floatParam("damagePerPulse", 3f, "Damage Per Pulse"),
        ParamDef.intParam("staggerTicks", 40, "Slowness Duration on Contact (Landslide's own stagger)"),
        ParamDef.mobEffectParam("secondaryEffect", "minecraft:poison", "Secondary Effect (optional)"),
        ParamDef.intParam("secondaryDurationTicks", 60, "Secondary Effect Duration (ticks)"),
        ParamDef.intParam("secondaryAmplifier", 0, "Secondary Effect Amplifier")
    ));
    p.addAll(SpellMakerUtil.spellOnlyParams());
    return p;
  }

  @Override
  public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
    if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) return;
    // For example, 500 becomes 200 and 0 becomes 1.
    int channelTicks = Math.min(MAX_CHANNEL_TICKS, Math.max(1, values.getInt("channelTicks", 100)));
    channelTick(level, caster, values, 0, channelTicks);
  }

  private void channelTick(ServerLevel level, LivingEntity caster, ParamValues values,
      int age, int channelTicks) {
    if (!caster.m_6084_() || age >= channelTicks) return;
    int tickInterval = Math.max(1, values.getInt("tickInterval", 20));
    // Pulses fire on age 0 and every multiple of the interval; with 100 ticks and interval 20 that
    // is ages 0, 20, 40, 60 and 80, pulse indices 0 to 4.
    if (age % tickInterval == 0) {
      // Integer division is exact here because the age is a multiple of the interval.
      pulseRing(level, caster, values, age / tickInterval);
    }
    DelayedTaskScheduler.schedule(() -> channelTick(level, caster, values, age + 1, channelTicks), 1);
  }

  /**
   * Reads every parameter afresh on each pulse and builds the ring entirely from the pulse index
   * and the caster's position at that moment.
   */
  private void pulseRing(ServerLevel level, LivingEntity caster, ParamValues values, int pulseIndex) {
    float radius = values.getFloat("ringRadius", 5f);
    int ringSteps = Math.min(MAX_RING_STEPS, Math.max(2, values.getInt("ringSteps", 8)));
    float rotationDeg = values.getFloat("rotationDegreesPerPulse", 25f);
    // The start angle grows linearly with the pulse: pulse 3 at 25 degrees starts at 75 degrees,
    // so successive rings turn around the caster.
    double startAngle = Math.toRadians(rotationDeg * pulseIndex);
    float pointHitRadius = Math.max(0.3f, values.getFloat("pointHitRadius", 1.3f));
    BlockState state = resolveState(values);
    // Centring on the caster each pulse makes the ring follow a moving caster.
    Vec3 center = caster.m_20182_();

    float damage = values.getFloat("damagePerPulse", 3f);
    int staggerTicks = Math.max(1, values.getInt("staggerTicks", 40));
    String school = values.getString("school", "irons_spellbooks:nature");
    MobEffect secondary = SpellMakerUtil.resolveMobEffect(
        values.getResourceLocation("secondaryEffect", "minecraft:poison"));
    int secondaryDuration = Math.max(1, values.getInt("secondaryDurationTicks", 60));
    int secondaryAmplifier = Math.max(0, values.getInt("secondaryAmplifier", 0));
    ParticleOptions particle = SpellMakerUtil.resolveParticle(values.getResourceLocation("particle", "minecraft:witch"));

    List<FallingBlockEntity> props = new ArrayList<>();
    // The set is per pulse, so an entity near two adjacent points is hit once per pulse but again
    // on the next pulse.
    Set<LivingEntity> hit = new HashSet<>();

    for (int i = 0; i < ringSteps; i++) {
      // Points are evenly spaced: 8 steps gives 45 degrees between points, offset by the start
      // angle.
      double angle = startAngle + (Math.PI * 2 * i / ringSteps);
      Vec3 point = center.m_82520_(Math.cos(angle) * radius, 0, Math.sin(angle) * radius);
      Vec3 snapped = groundSnap(level, caster, point);
      props.add(SpellMakerUtil.spawnFrozenFallingBlockProp(level,
          BlockPos.m_274561_(snapped.f_82479_, snapped.f_82480_, snapped.f_82481_), state));
      if (particle != null) {
        level.m_8767_(particle, snapped.f_82479_, snapped.f_82480_ + 0.3, snapped.f_82481_, 4, 0.2, 0.2, 0.2, 0.01);
      }
      for (LivingEntity e : SpellMakerUtil.gatherInRadius(level, snapped, pointHitRadius, caster)) {
        // Entities already hit this pulse are skipped, so damage and effects apply once per pulse.
        if (!hit.add(e)) continue;
        SpellMakerUtil.applyDamage(level, caster, caster, e, damage, school, values);
        // Applies MobEffects.f_19597_ at amplifier 1 for staggerTicks on every contact.
        e.m_7292_(new MobEffectInstance(MobEffects.f_19597_, staggerTicks, 1, false, true));
        // An unresolved secondary effect comes back null and is skipped, so the pulse still deals
        // damage and the first effect.
        if (secondary != null) {
          e.m_7292_(new MobEffectInstance(secondary, secondaryDuration, secondaryAmplifier, false, true));
        }
      }
    }

    int linger = Math.max(1, values.getInt("propLingerTicks", 6));
    // Removes this pulse's props after the linger delay; if the linger exceeds tickInterval,
    // consecutive rings are visible together.
    DelayedTaskScheduler.schedule(() -> props.forEach(Entity::m_146870_), linger);
  }

  /**
   * Casts against block colliders, ignoring fluids, from 2 above to 8 below the point; on a miss
   * the point is returned unchanged, so props can float over deeper drops.
   */
  private static Vec3 groundSnap(ServerLevel level, LivingEntity caster, Vec3 point) {
    HitResult hr = level.m_45547_(new ClipContext(
        point.m_82520_(0, 2, 0), point.m_82520_(0, -8, 0),
        ClipContext.Block.COLLIDER,
        ClipContext.Fluid.NONE, caster));
    return hr.m_6662_() != HitResult.Type.MISS ? hr.m_82450_() : point;
  }

  /**
   * If the item maps to Blocks.f_50016_, it substitutes Blocks.f_220864_, then returns the chosen
   * block's m_49966_ state.
   */
  private static BlockState resolveState(ParamValues values) {
    Item item = SpellMakerUtil.resolveItem(
        values.getResourceLocation("blockVisual", "minecraft:mud"));
    Block block = Block.m_49814_(item);
    if (block == Blocks.f_50016_) {
      block = Blocks.f_220864_;
    }
    return block.m_49966_();
  }
}
