/*
 * Drives a ring that grows from the cast position over expandDurationTicks. The ring is rebuilt
 * once per tick: tick reschedules itself through DelayedTaskScheduler with age one higher. Each
 * tick places the vertices as flat offsets, draws the closed polygon with particle lines, and
 * tests nearby targets against every edge with closestDistanceToSegment. A single alreadyHit set
 * created in cast is passed to every tick, so each target is damaged and given the effect at most
 * once per cast. The sequence stops when caster.m_6084_() is false or age passes the duration.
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

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * A ring of N points around the caster's position that expands out to
 * {@code maxRadius} over {@code expandDurationTicks} while spinning, drawn as
 * particle lines between adjacent points. Each segment between two adjacent
 * points is also a server-side collision line: any target whose position is
 * within {@code ringHitboxThickness} of a segment is hit once per cast, taking
 * damage plus an optional configurable MobEffect (default slowness).
 */
public class BansheeWailSpiralSpellTemplate implements SpellMakerTemplate {

    @Override public String id() { return "banshee_wail_spiral"; }
    @Override public TemplateCategory category() { return TemplateCategory.MYTHIC; }
    @Override public String displayName() { return "Banshee Wail Spiral"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> p = new ArrayList<>(List.of(
                ParamDef.particleParam("particle", "minecraft:sculk_soul", "Wail Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:ender", "School"),
                ParamDef.intParam("pointCount", 20, "Points Around the Spiral"),
                ParamDef.floatParam("maxRadius", 9.0F, "Max Expansion Radius"),
                ParamDef.intParam("expandDurationTicks", 30, "Expansion Duration (ticks)"),
                ParamDef.floatParam("spinSpeed", 12.0F, "Additional Spin Speed While Expanding (deg/tick)"),
                ParamDef.floatParam("ringHitboxThickness", 0.4F, "Ring Collision Thickness"),
                ParamDef.floatParam("damage", 3.0F, "Damage on Contact"),
                ParamDef.boolParam("applyFearSlow", true, "Apply Fear/Slow Effect on Contact"),
                ParamDef.mobEffectParam("fearSlowEffect", "minecraft:slowness", "Fear/Slow Effect"),
                ParamDef.intParam("fearSlowDurationTicks", 60, "Fear/Slow Debuff Duration on Contact"),
                ParamDef.intParam("fearSlowAmplifier", 0, "Fear/Slow Amplifier"),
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

        // The center is fixed at cast time, so the ring stays where it started even if the caster
        // moves.
        Vec3 center = caster.m_20182_();
        // Kept at 1 or more so the age / durationTicks division in tick never divides by zero.
        int durationTicks = Math.max(1, values.getInt("expandDurationTicks", 30));
        // Tracked across the whole expansion so one target can't be hit
        // on multiple ticks of the same ring passing through them.
        Set<LivingEntity> alreadyHit = new HashSet<>();
        // Age starts at 0, where the ring's radius is 0.
        tick(level, caster, values, center, durationTicks, 0, alreadyHit);
    }

    /**
     * Upper bound for pointCount, which also sets how many segments are drawn and tested each
     * tick.
     */
    private static final int MAX_POINT_COUNT = 120;

    private void tick(ServerLevel level, LivingEntity caster, ParamValues values,
                      Vec3 center, int durationTicks, int age, Set<LivingEntity> alreadyHit) {
        // Runs for ages 0 through durationTicks inclusive, so the default 30 gives 31 ticks, the
        // last at full maxRadius.
        if (!caster.m_6084_() || age > durationTicks) return;
        // Clamped to 3..MAX_POINT_COUNT so the ring always has at least three vertices; 1 becomes
        // 3 and 500 becomes 120.
        int pointCount = Math.min(MAX_POINT_COUNT, Math.max(3, values.getInt("pointCount", 20)));
        float maxRadius = values.getFloat("maxRadius", 9.0F);
        // With the defaults at age 15: progress is 0.5, the radius 4.5, and the spin angle 15 * 12
        // = 180 degrees, added to every vertex.
        float progress = Mth.m_14036_((float) age / durationTicks, 0.0F, 1.0F);
        float currentRadius = maxRadius * progress;
        float spinAngle = age * values.getFloat("spinSpeed", 12.0F);

        // Horizontal ring: each point sits on a ring that expands with age,
        // rotating with age too, in the horizontal plane at the cast position.
        Vec3[] ring = new Vec3[pointCount];
        // Vertices are offsets from center with a zero second component, spaced 360 / pointCount
        // degrees apart; at age 0 they all coincide with center.
        for (int i = 0; i < pointCount; i++) {
            double theta = (Math.PI * 2.0 * i) / pointCount + Math.toRadians(spinAngle);
            ring[i] = new Vec3(Math.cos(theta) * currentRadius, 0.0, Math.sin(theta) * currentRadius);
        }

        ParticleOptions particle = SpellMakerUtil.resolveParticle(
                values.getResourceLocation("particle", "minecraft:sculk_soul"));
        if (particle != null) {
            for (int i = 0; i < pointCount; i++) {
                // The (i + 1) % pointCount index joins the last vertex back to the first, which
                // closes the ring.
                SpellMakerUtil.spawnParticleLine(level, particle,
                        center.m_82549_(ring[i]), center.m_82549_(ring[(i + 1) % pointCount]), 3);
            }
        }
        // Collision uses the same vertices just drawn, so what gets hit matches this tick's
        // visible ring.
        checkCollision(level, caster, values, center, ring, pointCount, currentRadius, alreadyHit);
        // Reschedules itself one tick later with age + 1 and the same alreadyHit set.
        DelayedTaskScheduler.schedule(
                () -> tick(level, caster, values, center, durationTicks, age + 1, alreadyHit), 1);
    }

    private void checkCollision(ServerLevel level, LivingEntity caster, ParamValues values,
                                Vec3 center, Vec3[] ring, int pointCount, float currentRadius,
                                Set<LivingEntity> alreadyHit) {
        float thickness = values.getFloat("ringHitboxThickness", 0.4F);
        float damage = values.getFloat("damage", 3.0F);
        String school = values.getString("school", "irons_spellbooks:ender");
        boolean applyFearSlow = values.getBoolean("applyFearSlow", true);
        // A negative duration or amplifier is raised to 0, and a duration of 0 then skips the
        // effect.
        int fearSlowDurationTicks = Math.max(0, values.getInt("fearSlowDurationTicks", 60));
        int fearSlowAmplifier = Math.max(0, values.getInt("fearSlowAmplifier", 0));
        MobEffect fearSlowEffect = SpellMakerUtil.resolveMobEffect(
                values.getResourceLocation("fearSlowEffect", "minecraft:slowness"));

        // Prefilters with a sphere of radius currentRadius + thickness around center; only targets
        // inside it get the per-segment test.
        for (LivingEntity target : SpellMakerUtil.gatherInRadius(level, center,
                currentRadius + thickness, caster)) {
            // Targets hit on an earlier tick are skipped before any distance work.
            if (alreadyHit.contains(target)) continue;
            boolean touching = false;
            // Stops at the first segment within thickness. The test uses the target's single
            // m_20182_ point, not its bounding box.
            for (int i = 0; i < pointCount; i++) {
                double dist = closestDistanceToSegment(target.m_20182_(),
                        center.m_82549_(ring[i]), center.m_82549_(ring[(i + 1) % pointCount]));
                if (dist <= thickness) { touching = true; break; }
            }
            if (!touching) continue;

            SpellMakerUtil.applyDamage(level, caster, caster, target, damage, school, values);
            // The effect is applied only when it is enabled, its clamped duration is above 0, and
            // the effect id resolved to a non-null MobEffect.
            if (applyFearSlow && fearSlowDurationTicks > 0 && fearSlowEffect != null) {
                target.m_7292_(new MobEffectInstance(fearSlowEffect, fearSlowDurationTicks,
                        fearSlowAmplifier, false, true));
            }
            // Recorded after damage so that later ticks of this cast skip the target.
            alreadyHit.add(target);
        }
    }

    /** Shortest distance from point {@code p} to the continuous 3D segment
     *  from {@code a} to {@code b} — a real segment collision check,
     *  not a point-only check against ring vertices. */
    private static double closestDistanceToSegment(Vec3 p, Vec3 a, Vec3 b) {
        // Projects p onto the line through a and b, then clamps the parameter to the segment. For
        // example, a=(0,0,0), b=(2,0,0), p=(3,1,0) gives t=1.5, clamped to 1; the nearest point is
        // b and the distance is about 1.414.
        Vec3 ab = b.m_82546_(a);
        double lenSq = ab.m_82556_();
        // Near-zero-length segments, such as every edge at age 0, fall back to the distance from
        // a.
        if (lenSq < 1.0E-6) return p.m_82554_(a);
        double t = Mth.m_14008_(p.m_82546_(a).m_82526_(ab) / lenSq, 0.0, 1.0);
        return p.m_82554_(a.m_82549_(ab.m_82490_(t)));
    }
}
