/*
 * Sends a bolt one segment per tick along the caster's look direction and, once a segment strikes
 * a block, touches a living entity or reaches range, turns the landing point into a puddle that
 * damages and poisons everything in radius for a limited time. Both the bolt and the puddle
 * advance by rescheduling themselves one tick later through DelayedTaskScheduler, carrying their
 * progress as arguments, so no fields hold state between ticks. Each chain stops as soon as the
 * caster's m_6084_ check fails or its counter reaches its cap.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;
import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * TOXIC PUDDLE. Sends a bolt forward; where it lands (or reaches its range), it spawns a temporary
 * poison puddle for {@code puddleLifeTicks} ticks that ticks a small amount of damage + poison
 * refresh on everything in radius, then dissipates.
 */
public class ToxicPuddleSpellTemplate implements SpellMakerTemplate {

  /**
   * Caps bolt segments regardless of range and speed; if the cap is hit first, bolt returns
   * without placing any puddle.
   */
  private static final int MAX_BOLT_STEPS = 60;
  /**
   * Upper bound on puddle lifetime, applied together with a floor of 1 when the bolt lands.
   */
  private static final int MAX_LIFE_TICKS = 200;

  @Override public String id() { return "toxic_puddle"; }
  @Override public String displayName() { return "Toxic Puddle"; }

  @Override
  public List<ParamDef> params() {
    List<ParamDef> p = new ArrayList<>(List.of(
        ParamDef.particleParam("boltParticle", "minecraft:crit", "Bolt Particle"),
        ParamDef.particleParam("puddleParticle", "minecraft:composter", "Puddle Particle"),
        ParamDef.schoolParam("school", "irons_spellbooks:blood", "School"),
        ParamDef.floatParam("boltRange", 20f, "Bolt Range"),
        ParamDef.floatParam("boltSpeed", 1.4f, "Bolt Speed (blocks/tick)"),
        ParamDef.floatParam("collisionThickness", 2.0f, "Puddle Radius"),
        ParamDef.intParam("puddleLifeTicks", 100, "Puddle Lifetime (capped at " + MAX_LIFE_TICKS + ")"),
        ParamDef.intParam("tickIntervalTicks", 15, "Ticks Between Damage Ticks"),
        ParamDef.floatParam("tickDamage", 2f, "Damage Per Tick"),
        ParamDef.intParam("poisonTicks", 30, "Poison Effect Refresh Duration")
    ));
    p.addAll(SpellMakerUtil.spellOnlyParams());
    return p;
  }

  @Override
  public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
    if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) return;
    // The direction is normalized once and reused for every segment, so traveled and next are
    // distances in blocks.
    Vec3 dir = caster.m_20154_().m_82541_();
    bolt(level, caster, values, caster.m_146892_(), dir, 0.0, 0);
  }

  /**
   * Each call rebuilds its segment from the fixed origin, spanning traveled to next, rather than
   * moving a stored point. With speed 1.4 and range 20, step 14 gives next = min(20, 21.0) = 20,
   * so the bolt ends on its 15th call.
   */
  private void bolt(ServerLevel level, LivingEntity caster, ParamValues values,
      Vec3 origin, Vec3 dir, double traveled, int step) {
    if (!caster.m_6084_() || step >= MAX_BOLT_STEPS) return;
    float range = values.getFloat("boltRange", 20f);
    // The floor keeps every step advancing, so a zero or negative speed cannot stall the bolt.
    float speed = Math.max(0.05f, values.getFloat("boltSpeed", 1.4f));
    ParticleOptions boltParticle = SpellMakerUtil.resolveParticle(
        values.getResourceLocation("boltParticle", "minecraft:crit"));

    // Clamping to range shortens the last segment, which guarantees the next >= range exit below.
    double next = Math.min(range, traveled + speed);
    Vec3 a = origin.m_82549_(dir.m_82490_(traveled));
    Vec3 b = origin.m_82549_(dir.m_82490_(next));
    if (boltParticle != null) SpellMakerUtil.spawnParticleLine(level, boltParticle, a, b, 3);

    HitResult blockHit = level.m_45547_(new ClipContext(
        a, b, ClipContext.Block.COLLIDER,
        ClipContext.Fluid.NONE, caster));
    boolean hitEntity = !SpellMakerUtil.gatherAlongLine(level, a, b, caster, 0.5).isEmpty();

    if (blockHit.m_6662_() != HitResult.Type.MISS
        || hitEntity || next >= range) {
      // An entity hit with no block hit places the puddle at the segment end b, not at the entity.
      Vec3 landing = blockHit.m_6662_() != HitResult.Type.MISS
          ? blockHit.m_82450_() : b;
      int lifeTicks = Math.min(MAX_LIFE_TICKS, Math.max(1, values.getInt("puddleLifeTicks", 100)));
      // The centre is lifted 0.1 above the landing point.
      tick(level, caster, values, new Vec3(landing.f_82479_, landing.f_82480_ + 0.1, landing.f_82481_), 0, lifeTicks);
      return;
    }
    DelayedTaskScheduler.schedule(() -> bolt(level, caster, values, origin, dir, next, step + 1), 1);
  }

  /**
   * Runs once per tick of the puddle's life; ages run from 0 to lifeTicks - 1, so lifeTicks 100
   * gives ages 0 to 99.
   */
  private void tick(ServerLevel level, LivingEntity caster, ParamValues values,
      Vec3 center, int age, int lifeTicks) {
    if (!caster.m_6084_() || age >= lifeTicks) return;
    float radius = values.getFloat("collisionThickness", 2.0f);
    ParticleOptions puddleParticle = SpellMakerUtil.resolveParticle(
        values.getResourceLocation("puddleParticle", "minecraft:composter"));

    // Particles are emitted only on every fourth age.
    if (puddleParticle != null && age % 4 == 0) {
      level.m_8767_(puddleParticle, center.f_82479_, center.f_82480_, center.f_82481_, 4,
          radius * 0.4, 0.05, radius * 0.4, 0.0);
    }

    int interval = Math.max(1, values.getInt("tickIntervalTicks", 15));
    // Damage lands on age 0 and every interval after; with interval 15 and life 100 that is ages
    // 0, 15, …, 90, seven pulses.
    if (age % interval == 0) {
      float damage = values.getFloat("tickDamage", 2f);
      int poisonTicks = Math.max(1, values.getInt("poisonTicks", 30));
      String school = values.getString("school", "irons_spellbooks:blood");
      for (LivingEntity e : SpellMakerUtil.gatherInRadius(level, center, radius, caster)) {
        SpellMakerUtil.applyDamage(level, caster, caster, e, damage, school, values);
        // Poison at amplifier 0 is reapplied on each damage pulse, refreshing its duration.
        e.m_7292_(new MobEffectInstance(MobEffects.f_19614_, poisonTicks, 0, false, true));
      }
    }
    DelayedTaskScheduler.schedule(() -> tick(level, caster, values, center, age + 1, lifeTicks), 1);
  }
}
