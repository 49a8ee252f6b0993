/*
 * Launches a block dart that drifts with random turns, then searches for the nearest living target
 * and, once it finds one, steers straight at it each tick. cast() spawns and configures the dart,
 * then wanderTick, attemptLock and lockedFlight hand control to one another, each rescheduling
 * itself one tick later through DelayedTaskScheduler. The one-element locked array is shared
 * between this chain and the dart's entity-hit callback, so the callback's answer changes at
 * lock-on. Each step first re-checks the caster and the dart and returns without rescheduling if
 * that check fails, which ends the chain.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.CraftedBlockBoltProjectile;
import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;
import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * The Wanderlust — a three-phase homing dart.
 * 1) Wander: the block dart travels slowly with a small random turn each tick.
 * 2) Lock On: after wanderTicks it looks for the nearest entity in range; if
 *    none is found it wanders again, up to maxWanderCycles times, then is removed.
 * 3) Chase: once locked, it flies faster straight at the target with a particle
 *    flash, until it hits, the target dies, or the flight time runs out.
 */
public class WanderlustSpellTemplate implements SpellMakerTemplate
{
    /**
     * These caps are applied after the user values are read, so a larger setting is quietly
     * reduced, and the param labels quote them so the editor shows the real limit.
     */
    private static final int MAX_WANDER_TICKS = 200;
    private static final int MAX_WANDER_CYCLES = 10;
    private static final int MAX_LOCK_FLIGHT_TICKS = 200;

    @Override public String id() { return "wanderlust"; }
    @Override public TemplateCategory category() { return TemplateCategory.BORDERLANDS; }
    @Override public String displayName() { return "The Wanderlust"; }

    @Override
    public List<ParamDef> params()
    {
        // Keys here must match the keys read in cast and the tick methods, whose defaults repeat
        // the ones given here.
        List<ParamDef> list = new ArrayList<>(List.of(
                ParamDef.itemParam("dartBlockVisual", "minecraft:end_rod", "Dart Block Visual"),
                ParamDef.particleParam("dartParticle", "minecraft:end_rod", "Dart Trail Particle"),
                ParamDef.particleParam("lockParticle", "minecraft:crit", "Snap-Lock Flash Particle"),
                ParamDef.particleParam("impactParticle", "minecraft:flash", "Impact Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:evocation", "School"),
                ParamDef.floatParam("wanderSpeed", 0.35f, "Wander Phase Speed (blocks/tick, intentionally slow)"),
                ParamDef.floatParam("wanderDeviationDegrees", 30.0f, "Max Random Turn Per Wander Tick"),
                ParamDef.intParam("wanderTicks", 40, "Ticks Spent Wandering Before Checking for a Lock (capped at " + MAX_WANDER_TICKS + ")"),
                ParamDef.intParam("maxWanderCycles", 4, "Max Times It Re-Wanders if No Target Is Found (capped at " + MAX_WANDER_CYCLES + ")"),
                ParamDef.floatParam("lockRadius", 10.0f, "Radius to Find a Target When the Lock Check Fires"),
                ParamDef.floatParam("lockSpeed", 1.1f, "Speed After Locking On (faster than wander)"),
                ParamDef.intParam("lockMaxFlightTicks", 60, "Max Ticks to Chase After Locking Before Giving Up (capped at " + MAX_LOCK_FLIGHT_TICKS + ")"),
                ParamDef.floatParam("impactDamage", 11.0f, "Damage on Impact"),
                ParamDef.floatParam("impactRadius", 1.5f, "Small Splash Radius on Impact"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")
        ));
        list.addAll(SpellMakerUtil.spellOnlyParams());
        return list;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values)
    {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) return;

        Vec3 origin = caster.m_146892_();
        Vec3 initialDir = caster.m_20154_();
        // The 0.05 floor keeps the dart moving even with a zero or negative speed, and wanderTick
        // applies the same floor every tick.
        float wanderSpeed = Math.max(0.05f, values.getFloat("wanderSpeed", 0.35f));
        // Set once the dart has locked onto a target; read by the entity-hit callback.
        boolean[] locked = {false};

        CraftedBlockBoltProjectile dart = new CraftedBlockBoltProjectile(level, caster);
        dart.configure(values, "dartBlockVisual", "minecraft:end_rod");
        dart.setImpactStats(
                values.getFloat("impactDamage", 11.0f),
                values.getFloat("impactRadius", 1.5f),
                SpellMakerUtil.resolveParticle(values.getResourceLocation("impactParticle", "minecraft:flash")));
        dart.m_20242_(true);
        // The return value depends only on the shared flag: true while wandering, false once
        // attemptLock has set it.
        dart.setOnEntityHit((serverLevel, target) ->
        {
            if (!locked[0]) return true;
            return false;
        });
        dart.m_6034_(origin.f_82479_, origin.f_82480_, origin.f_82481_);
        dart.m_20256_(initialDir.m_82490_(wanderSpeed));
        level.m_7967_(dart);

        // Starts the chain at tick 0 of cycle 0, and the level's random source is reused for every
        // later turn.
        wanderTick(level, caster, values, dart, initialDir, locked, 0, 0, level.f_46441_);
    }

    private void wanderTick(ServerLevel level, LivingEntity caster, ParamValues values,
            CraftedBlockBoltProjectile dart, Vec3 dir, boolean[] locked, int ticksThisCycle, int cycleCount,
            RandomSource random)
    {
        if (!caster.m_6084_() || dart.m_213877_()) return;

        // Re-read each tick and clamped to 1..200, so 0 becomes 1 and 500 becomes 200.
        int wanderTicks = Math.min(MAX_WANDER_TICKS, Math.max(1, values.getInt("wanderTicks", 40)));
        // Once the counter reaches wanderTicks, turning stops and attemptLock runs in the same
        // tick; with the default 40, the first lock check happens on the call where ticksThisCycle
        // is 40.
        if (ticksThisCycle >= wanderTicks)
        {
            attemptLock(level, caster, values, dart, dir, locked, cycleCount, random);
            return;
        }

        float wanderSpeed = Math.max(0.05f, values.getFloat("wanderSpeed", 0.35f));
        float deviationDeg = values.getFloat("wanderDeviationDegrees", 30.0f);
        ParticleOptions dartParticle = SpellMakerUtil.resolveParticle(
                values.getResourceLocation("dartParticle", "minecraft:end_rod"));

        // Each turn starts from the previous tick's direction rather than the dart's actual
        // velocity, so turns add up into a random walk away from the initial aim.
        Vec3 newDir = deviateDirection(dir, deviationDeg, random);
        dart.m_20256_(newDir.m_82490_(wanderSpeed));
        if (dartParticle != null)
        {
            Vec3 pos = dart.m_20182_();
            level.m_8767_(dartParticle, pos.f_82479_, pos.f_82480_, pos.f_82481_, 2, 0.03, 0.03, 0.03, 0.01);
        }
        // The next call repeats the guard before doing anything, so a removed dart stops the chain
        // within one tick.
        DelayedTaskScheduler.schedule(
                () -> wanderTick(level, caster, values, dart, newDir, locked, ticksThisCycle + 1, cycleCount, random), 1);
    }

    private void attemptLock(ServerLevel level, LivingEntity caster, ParamValues values,
            CraftedBlockBoltProjectile dart, Vec3 dir, boolean[] locked, int cycleCount, RandomSource random)
    {
        if (!caster.m_6084_() || dart.m_213877_()) return;

        Vec3 pos = dart.m_20182_();
        float lockRadius = values.getFloat("lockRadius", 10.0f);
        LivingEntity target = SpellMakerUtil.findNearestLiving(level, pos, lockRadius, caster);

        if (target == null)
        {
            // Clamped to 1..10, this counts lock checks in total: with the default 4, cycles 0 to
            // 2 re-wander and a miss in cycle 3 removes the dart, so there are at most 4 checks
            // and 160 wander ticks.
            int maxCycles = Math.min(MAX_WANDER_CYCLES, Math.max(1, values.getInt("maxWanderCycles", 4)));
            if (cycleCount + 1 >= maxCycles)
            {
                // No target after repeated attempts — a dud.
                dart.m_146870_();
                return;
            }
            // Re-wandering starts at once with the tick counter reset and the last direction kept.
            wanderTick(level, caster, values, dart, dir, locked, 0, cycleCount + 1, random);
            return;
        }

        ParticleOptions lockParticle = SpellMakerUtil.resolveParticle(
                values.getResourceLocation("lockParticle", "minecraft:crit"));
        if (lockParticle != null)
        {
            level.m_8767_(lockParticle, pos.f_82479_, pos.f_82480_, pos.f_82481_, 14, 0.2, 0.2, 0.2, 0.03);
        }
        // Set before the chase starts, so the hit callback sees the lock from this tick on.
        locked[0] = true;
        // The wander chain is not rescheduled on this path, so only the chase drives the dart from
        // here.
        lockedFlight(level, caster, values, dart, target, 0);
    }

    private void lockedFlight(ServerLevel level, LivingEntity caster, ParamValues values,
            CraftedBlockBoltProjectile dart, LivingEntity target, int age)
    {
        if (!caster.m_6084_() || dart.m_213877_()) return;

        if (!target.m_6084_())
        {
            dart.m_146870_();
            return;
        }

        // Clamped to 1..200; with the default 60 the dart is removed on the call where age reaches
        // 60.
        int maxFlightTicks = Math.min(MAX_LOCK_FLIGHT_TICKS, Math.max(1, values.getInt("lockMaxFlightTicks", 60)));
        if (age >= maxFlightTicks)
        {
            dart.m_146870_();
            return;
        }

        float lockSpeed = Math.max(0.05f, values.getFloat("lockSpeed", 1.1f));
        ParticleOptions dartParticle = SpellMakerUtil.resolveParticle(
                values.getResourceLocation("dartParticle", "minecraft:end_rod"));

        Vec3 pos = dart.m_20182_();
        // The aim point is the target position raised by half of target.m_20206_(), and it is
        // recomputed each tick so the dart follows a moving target.
        Vec3 targetPos = target.m_20182_().m_82520_(0.0, target.m_20206_() * 0.5, 0.0);
        Vec3 toTarget = targetPos.m_82546_(pos);
        // When the dart is almost on the aim point, the velocity is left as it was instead of
        // normalising a near-zero vector.
        if (toTarget.m_82556_() > 1e-4)
        {
            dart.m_20256_(toTarget.m_82541_().m_82490_(lockSpeed));
        }
        if (dartParticle != null)
        {
            level.m_8767_(dartParticle, pos.f_82479_, pos.f_82480_, pos.f_82481_, 3, 0.05, 0.05, 0.05, 0.01);
        }
        DelayedTaskScheduler.schedule(() -> lockedFlight(level, caster, values, dart, target, age + 1), 1);
    }

    private Vec3 deviateDirection(Vec3 baseDir, float maxDeviationDegrees, RandomSource random)
    {
        // The tilt angle is the random draw times maxDeviationDegrees and the azimuth is a random
        // full turn; for example, with 30 degrees a draw of 0.5 tilts the new direction 15 degrees
        // off baseDir.
        double angleRad = Math.toRadians(random.m_188501_() * maxDeviationDegrees);
        double azimuth = random.m_188501_() * Math.PI * 2.0;
        // The helper axis switches to X when baseDir is nearly vertical, because crossing with a
        // nearly parallel axis would give a near-zero vector that can't be normalised.
        Vec3 arbitrary = Math.abs(baseDir.f_82480_) < 0.99 ? new Vec3(0, 1, 0) : new Vec3(1, 0, 0);
        Vec3 perp1 = baseDir.m_82537_(arbitrary).m_82541_();
        Vec3 perp2 = baseDir.m_82537_(perp1).m_82541_();
        // perp1 and perp2 are perpendicular to baseDir and to each other, so offset is a unit
        // vector in the plane at right angles to baseDir.
        Vec3 offset = perp1.m_82490_(Math.cos(azimuth)).m_82549_(perp2.m_82490_(Math.sin(azimuth)));
        // Mixing cos(angle) of baseDir with sin(angle) of offset gives a unit vector exactly angle
        // away from baseDir; the final normalise only corrects rounding.
        return baseDir.m_82490_(Math.cos(angleRad)).m_82549_(offset.m_82490_(Math.sin(angleRad))).m_82541_();
    }
}
