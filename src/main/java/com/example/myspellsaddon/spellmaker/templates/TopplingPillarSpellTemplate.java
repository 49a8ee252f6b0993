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
import net.minecraft.server.level.ServerLevel;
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
 * TOPPLING PILLAR. Raises a pillar of frozen falling block props (height = pillarHeight) from
 * the ground two blocks in front of you, then {@code toppleCount} times (capped at
 * {@link #MAX_TOPPLES}): finds the nearest target within {@code huntRadius}, aims the toppling
 * fall at it with a bit of random {@code wobbleDegrees}, pivots the whole pillar over from
 * vertical to horizontal over {@code toppleTicks} ticks, damages every living thing along the
 * whole length of the fallen line, then after {@code reformTicks} snaps all the props back up
 * vertically at a spot 0.8 of the pillar height along the fall direction, ready for the next
 * topple.
 */
public class TopplingPillarSpellTemplate implements SpellMakerTemplate {

  private static final int MAX_TOPPLES = 15;

  @Override public String id() { return "toppling_pillar"; }
  @Override public TemplateCategory category() { return TemplateCategory.SUMMON; }
  @Override public String displayName() { return "Toppling Pillar"; }

  @Override
  public List<ParamDef> params() {
    List<ParamDef> p = new ArrayList<>(List.of(
        ParamDef.itemParam("blockVisual", "minecraft:stripped_dark_oak_log", "Pillar Block Visual"),
        ParamDef.particleParam("particle", "minecraft:crit", "Impact Particle"),
        ParamDef.schoolParam("school", "irons_spellbooks:nature", "School"),
        ParamDef.intParam("pillarHeight", 4, "Pillar Height (= topple length)"),
        ParamDef.intParam("toppleCount", 6, "Number of Topples (capped at " + MAX_TOPPLES + ")"),
        ParamDef.intParam("toppleTicks", 6, "Ticks Each Topple Takes"),
        ParamDef.intParam("reformTicks", 6, "Pause to Reform Standing Before the Next Topple"),
        ParamDef.floatParam("huntRadius", 20f, "Radius to Hunt For a Target"),
        ParamDef.floatParam("wobbleDegrees", 40f, "Random Deviation From Straight-Toward-Target"),
        ParamDef.floatParam("collisionThickness", 1.2f, "Impact Contact Thickness"),
        ParamDef.floatParam("damage", 7f, "Damage Per Topple Impact"),
        ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
        ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
        ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")
    ));
    p.addAll(SpellMakerUtil.spellOnlyParams());
    return p;
  }

  @Override
  public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
    if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) return;

    Vec3 look = caster.m_20154_();
    Vec3 flat = new Vec3(look.f_82479_, 0, look.f_82481_);
    // A caster looking straight up or down has almost no horizontal look component, so +Z is used
    // instead of normalising a near-zero vector.
    Vec3 heading = flat.m_82556_() < 1.0e-4 ? new Vec3(0, 0, 1) : flat.m_82541_();
    Vec3 base = groundSnap(level, caster, caster.m_20182_().m_82549_(heading.m_82490_(2.0)));

    BlockState state = resolveState(values);
    // At least one prop is always spawned, so the topple loop and tip maths never work on an empty
    // pillar.
    int height = Math.max(1, values.getInt("pillarHeight", 4));

    List<FallingBlockEntity> props = new ArrayList<>();
    for (int h = 0; h < height; h++) {
      props.add(SpellMakerUtil.spawnFrozenFallingBlockProp(level,
          BlockPos.m_274561_(base.f_82479_, base.f_82480_ + h, base.f_82481_), state));
    }

    // Clamped to 1..MAX_TOPPLES, so a zero or negative count still gives one topple and 100 gives
    // 15.
    int maxTopples = Math.min(MAX_TOPPLES, Math.max(1, values.getInt("toppleCount", 6)));
    topple(level, caster, values, props, base, heading, height, 0, maxTopples);
  }

  /** Picks the target + wobbled direction for one topple, then kicks off the pivot animation. */
  private void topple(ServerLevel level, LivingEntity caster, ParamValues values,
      List<FallingBlockEntity> props, Vec3 base, Vec3 heading, int height, int index, int maxTopples) {
    // Ending the chain is the only cleanup path: the props are discarded when the caster dies or
    // the last topple has run, so every branch that stops recursing has to reach this check.
    if (!caster.m_6084_() || index >= maxTopples) {
      props.forEach(Entity::m_146870_);
      return;
    }

    float huntRadius = values.getFloat("huntRadius", 20f);
    LivingEntity target = SpellMakerUtil.findNearestLiving(level, base, huntRadius, caster);
    // With no target, or a target standing on the pivot column, the previous fall direction is
    // reused, so the pillar keeps rolling the same way.
    Vec3 desired = target != null ? target.m_20182_().m_82546_(base) : heading;
    Vec3 desiredFlat = new Vec3(desired.f_82479_, 0, desired.f_82481_);
    Vec3 aim = desiredFlat.m_82556_() < 1.0e-4 ? heading : desiredFlat.m_82541_();

    // Uniform in [-wobbleDegrees, +wobbleDegrees]; with the default of 40 the fall can swing up to
    // 40 degrees either side of the aim.
    double wobble = Math.toRadians((level.f_46441_.m_188500_() * 2 - 1)
        * values.getFloat("wobbleDegrees", 40f));
    // Rotates aim about the vertical axis by wobble; the result is renormalised to undo
    // floating-point drift.
    Vec3 fallDir = new Vec3(
        aim.f_82479_ * Math.cos(wobble) - aim.f_82481_ * Math.sin(wobble), 0,
        aim.f_82479_ * Math.sin(wobble) + aim.f_82481_ * Math.cos(wobble)).m_82541_();

    int toppleTicks = Math.max(1, values.getInt("toppleTicks", 6));
    fall(level, caster, values, props, base, fallDir, height, 0, toppleTicks, index, maxTopples);
  }

  /**
   * One topple's pivot animation: the pillar's angle from vertical ramps linearly from 0 to pi/2
   * over {@code toppleTicks}, with block h placed h blocks out along the tilted line so the pivot
   * stays anchored at {@code base}.
   */
  private void fall(ServerLevel level, LivingEntity caster, ParamValues values,
      List<FallingBlockEntity> props, Vec3 base, Vec3 fallDir, int height,
      int tick, int toppleTicks, int index, int maxTopples) {
    if (!caster.m_6084_()) { props.forEach(Entity::m_146870_); return; }

    // Clamping t keeps the final frame exactly horizontal; e.g. toppleTicks 6 moves the angle by
    // 15 degrees per tick.
    double t = Math.min(1.0, tick / (double) toppleTicks);
    double angle = (t * Math.PI / 2.0); // 0 (vertical) to pi/2 (horizontal)
    for (int h = 0; h < props.size(); h++) {
      FallingBlockEntity prop = props.get(h);
      // A prop removed by something else is skipped, but its index still fixes the spacing of the
      // others.
      if (!prop.m_6084_()) continue;
      double along = h * Math.sin(angle);
      double up = h * Math.cos(angle);
      Vec3 pos = base.m_82549_(fallDir.m_82490_(along)).m_82520_(0, up, 0);
      prop.m_6034_(pos.f_82479_, pos.f_82480_, pos.f_82481_);
    }

    if (tick >= toppleTicks) {
      // Landed: sweep damage along the whole fallen line, then reform standing at the new spot.
      Vec3 tip = base.m_82549_(fallDir.m_82490_(height));
      float thickness = Math.max(0.1f, values.getFloat("collisionThickness", 1.2f));
      float damage = values.getFloat("damage", 7f);
      String school = values.getString("school", "irons_spellbooks:nature");

      // Keeps each entity to one damage instance per landing even if the line query returns it
      // twice.
      Set<LivingEntity> hit = new HashSet<>();
      for (LivingEntity e : SpellMakerUtil.gatherAlongLine(level, base, tip, caster, thickness)) {
        if (hit.add(e)) SpellMakerUtil.applyDamage(level, caster, caster, e, damage, school, values);
      }

      // Reforming at 0.8 of the length, e.g. 3.2 blocks for height 4, lets successive topples
      // advance across the ground.
      final Vec3 newBase = groundSnap(level, caster, base.m_82549_(fallDir.m_82490_(height * 0.8)));
      int reformTicks = Math.max(1, values.getInt("reformTicks", 6));
      DelayedTaskScheduler.schedule(() -> {
        for (int h = 0; h < props.size(); h++) {
          FallingBlockEntity prop = props.get(h);
          if (prop.m_6084_()) prop.m_6034_(newBase.f_82479_, newBase.f_82480_ + h, newBase.f_82481_);
        }
        // fallDir becomes the fallback heading for the next topple when no target is found.
        topple(level, caster, values, props, newBase, fallDir, height, index + 1, maxTopples);
      }, reformTicks);
      return;
    }
    DelayedTaskScheduler.schedule(() -> fall(level, caster, values, props, base, fallDir,
        height, tick + 1, toppleTicks, index, maxTopples), 1);
  }

  /**
   * Casts a ray from 2 blocks above the point to 8 below and returns the first collider surface
   * hit; if nothing is hit in that 10-block span the point is returned unchanged, so a pillar can
   * float over a deep drop.
   */
  private static Vec3 groundSnap(ServerLevel level, LivingEntity caster, Vec3 point) {
    HitResult hr = level.m_45547_(new ClipContext(
        point.m_82520_(0, 2, 0), point.m_82520_(0, -8, 0),
        ClipContext.Block.COLLIDER,
        ClipContext.Fluid.NONE, caster));
    return hr.m_6662_() != HitResult.Type.MISS ? hr.m_82450_() : point;
  }

  private static BlockState resolveState(ParamValues values) {
    Item item = SpellMakerUtil.resolveItem(
        values.getResourceLocation("blockVisual", "minecraft:stripped_dark_oak_log"));
    // Items with no block form map to air, so stone is used in their place and the prop stays
    // visible.
    Block block = Block.m_49814_(item);
    if (block == Blocks.f_50016_) {
      block = Blocks.f_50009_;
    }
    return block.m_49966_();
  }
}
