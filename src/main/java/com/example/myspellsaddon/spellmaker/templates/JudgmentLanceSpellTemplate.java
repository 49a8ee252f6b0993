/*
 * Fires a bolt from the caster's position along `dir` that moves a little further each server
 * tick, damaging every living entity it crosses at most once. When it passes the fork distance it
 * splits into shards, each aimed at a different nearby target. A shard that reaches its target
 * builds a ring of frozen falling-block props around it and holds the target in place while
 * burning it, then removes the ring. Each phase is a method that reschedules itself one tick later
 * through `DelayedTaskScheduler`, carrying its progress forward as arguments instead of fields, so
 * the template holds no state of its own.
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
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * TEMPLATE: judgment_lance — Multi-phase chain projectile.
 *
 * If a bound spell override applies, it replaces the whole cast.
 *
 * Phase 1: A piercing bolt (per-entity hit dedup) travels up to
 *          `mainRange` blocks in a straight line (stopped by blocks), damaging anything it crosses.
 * Phase 2 (at `forkDistance` blocks): The bolt forks into up to `shardCount` homing shards —
 *          each locks onto a different nearest living target within `shardSearchRadius`
 *          and moves toward it every tick.
 * Phase 3 (on shard contact): A ring of `cageSpikeCount` frozen falling-block spikes
 *          is raised around the target, which is pinned in place for `pinDurationTicks`
 *          by snapping its position and zeroing velocity every tick, taking periodic damage.
 *
 * On expiry (or if the target dies), the cage is removed and, on expiry, an optional
 * `releaseBurst` deals bonus damage.
 */
public class JudgmentLanceSpellTemplate implements SpellMakerTemplate {

    @Override public String id()               { return "judgment_lance"; }
    @Override public TemplateCategory category() { return TemplateCategory.UNIQUE; }
    @Override public String displayName()      { return "Judgment Lance"; }

    /**
     * Lists the editable parameters with their defaults; the shared spell-only parameters from
     * `SpellMakerUtil` are appended after the template's own.
     */
    @Override
    public List<ParamDef> params() {
        List<ParamDef> params = new ArrayList<>(List.of(
                // Particles
                ParamDef.particleParam("mainParticle",   "minecraft:end_rod",            "Main Bolt Particle"),
                ParamDef.particleParam("shardParticle",  "minecraft:soul_fire_flame",    "Homing Shard Particle"),
                // Cage visual
                ParamDef.itemParam("cageVisual",         "minecraft:stripped_oak_log",   "Cage Spike Visual"),
                // School
                ParamDef.schoolParam("school",           "irons_spellbooks:evocation",   "School"),
                // Phase 1: main piercing bolt
                ParamDef.floatParam("mainRange",         25f,  "Main Bolt Max Range"),
                ParamDef.floatParam("mainSpeed",         1.8f, "Main Bolt Travel Speed (blocks/tick)"),
                ParamDef.floatParam("mainDamage",        6f,   "Main Bolt Piercing Damage"),
                ParamDef.floatParam("mainCollisionThickness", 0.3f, "Main Bolt Collision Thickness"),
                // Phase 2: fork
                ParamDef.floatParam("forkDistance",      8f,   "Distance Traveled Before Forking Shards"),
                ParamDef.intParam("shardCount",          3,    "Number of Homing Shards"),
                ParamDef.floatParam("shardSearchRadius", 14f,  "Radius to Find Shard Targets"),
                ParamDef.floatParam("shardSpeed",        1.2f, "Homing Shard Travel Speed (blocks/tick)"),
                ParamDef.floatParam("shardMaxFlightTicks", 60f, "Max Ticks a Shard Chases Before Giving Up"),
                ParamDef.floatParam("shardHitRadius",    1f,   "Distance Counted as a Shard Hit"),
                // Phase 3: cage
                ParamDef.intParam("cageSpikeCount",      6,    "Number of Cage Spikes"),
                ParamDef.floatParam("cageRadius",        1.3f, "Cage Ring Radius"),
                ParamDef.intParam("cageSpikeHeight",     3,    "Cage Spike Height"),
                ParamDef.intParam("pinDurationTicks",    50,   "How Long the Target Is Pinned"),
                ParamDef.intParam("fireTickInterval",    10,   "Burn Damage Tick Rate While Pinned"),
                ParamDef.floatParam("fireTickDamage",    3f,   "Damage Per Burn Tick"),
                ParamDef.boolParam("releaseBurst",       true, "Deal Bonus Burst Damage When Cage Releases"),
                ParamDef.floatParam("releaseDamage",     8f,   "Bonus Damage on Release"),
                // DoT
                ParamDef.boolParam("damageOverTime",     false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks",    60,   "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval",     10,   "DoT Tick Interval (ticks)")
        ));
        params.addAll(SpellMakerUtil.spellOnlyParams());
        return params;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        // When the override reports that it handled the cast, none of the lance phases run.
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) return;

        Vec3 origin = caster.m_146892_();
        Vec3 dir = caster.m_20154_();

        float mainRange = values.getFloat("mainRange", 25f);

        // Clamp max distance to a block collision along the path
        HitResult blockHit = level.m_45547_(new ClipContext(
                origin, origin.m_82549_(dir.m_82490_(mainRange)),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster));
        // A miss keeps the full range; a block hit shortens the bolt to the distance from `origin`
        // to the hit point, so a wall 10 blocks away ends the bolt at 10 even with `mainRange` 25.
        final double actualMaxDist = blockHit.m_6662_() == HitResult.Type.MISS
                ? mainRange : origin.m_82554_(blockHit.m_82450_());

        // A fresh hit set is made per cast and passed unchanged to every later tick of this bolt,
        // which is what keeps each entity from being hit twice.
        mainTravel(level, caster, values, origin, dir, actualMaxDist, 0, new HashSet<>());
    }

    // ── Phase 1: piercing main bolt ───────────────────────────────────────────

    private void mainTravel(ServerLevel level, LivingEntity caster, ParamValues values,
                             Vec3 origin, Vec3 dir, double actualMaxDist,
                             double traveledSoFar, Set<LivingEntity> alreadyHit) {
        // The bolt ends when the caster fails `m_6084_()` or the distance reaches the clamped
        // maximum; the last step lands exactly on `actualMaxDist`, so the following call stops
        // here.
        if (!caster.m_6084_() || traveledSoFar >= actualMaxDist) return;

        // The 0.05 floor keeps a zero or negative speed from stalling the bolt and rescheduling it
        // forever.
        float speed = Math.max(0.05f, values.getFloat("mainSpeed", 1.8f));
        float damage = values.getFloat("mainDamage", 6f);
        float collisionThickness = values.getFloat("mainCollisionThickness", 0.3f);
        String school = values.getString("school", "irons_spellbooks:evocation");
        ParticleOptions mainParticle = SpellMakerUtil.resolveParticle(values.getResourceLocation("mainParticle", "minecraft:end_rod"));

        // With range 25 and speed 1.8 the bolt covers 0, 1.8, … 23.4, then a shortened final step
        // to 25, which is 14 ticks of travel.
        double nextTraveled = Math.min(actualMaxDist, traveledSoFar + speed);
        Vec3 currentPos = origin.m_82549_(dir.m_82490_(traveledSoFar));
        Vec3 nextPos = origin.m_82549_(dir.m_82490_(nextTraveled));

        if (mainParticle != null) {
            SpellMakerUtil.spawnParticleLine(level, mainParticle, currentPos, nextPos, 4);
        }

        // Per-entity piercing dedup — the bolt never damages the same entity twice
        for (LivingEntity hit : SpellMakerUtil.gatherAlongLine(level, currentPos, nextPos, caster, collisionThickness)) {
            // `add` returns false for an entity already in the set, so a target standing in
            // several consecutive segments takes `mainDamage` only once.
            if (alreadyHit.add(hit)) {
                SpellMakerUtil.applyDamage(level, caster, caster, hit, damage, school, values);
            }
        }

        // Fork once the bolt crosses the fork distance
        float forkDistance = values.getFloat("forkDistance", 8f);
        // Only the one step that crosses the threshold forks: with fork distance 8 and speed 1.8,
        // the step from 7.2 to 9.0 forks at the 9.0 point. A fork distance of 0 or less never
        // forks, since `traveledSoFar` starts at 0, and one beyond `actualMaxDist` never forks
        // because `nextTraveled` is capped there.
        boolean justCrossedForkPoint = traveledSoFar < forkDistance && nextTraveled >= forkDistance;
        if (justCrossedForkPoint) {
            forkShards(level, caster, values, nextPos);
        }

        // The bolt keeps flying after a fork; the shards and the rest of the bolt advance on
        // independent schedules.
        DelayedTaskScheduler.schedule(
                () -> mainTravel(level, caster, values, origin, dir, actualMaxDist, nextTraveled, alreadyHit), 1);
    }

    // ── Phase 2: forking homing shards ────────────────────────────────────────

    private void forkShards(ServerLevel level, LivingEntity caster, ParamValues values, Vec3 forkPoint) {
        // Even a configured count of 0 or less sends one shard.
        int shardCount = Math.max(1, values.getInt("shardCount", 3));
        float searchRadius = values.getFloat("shardSearchRadius", 14f);
        // The claimed set lives only for this fork, so shards from one fork never share a target.
        Set<LivingEntity> claimed = new HashSet<>();

        for (int i = 0; i < shardCount; i++) {
            LivingEntity locked = findNearestExcluding(level, forkPoint, searchRadius, caster, claimed);
            // Fewer shards than requested are sent when the radius holds fewer unclaimed targets.
            if (locked == null) break; // no more available targets to fork onto
            claimed.add(locked);
            shardTravel(level, caster, values, forkPoint, locked, 0);
        }
    }

    /**
     * Scans everything `gatherInRadius` returns around the point and keeps the closest candidate
     * not in `excluded`, or null when none is left.
     */
    private LivingEntity findNearestExcluding(ServerLevel level, Vec3 point, float radius,
                                              LivingEntity caster, Set<LivingEntity> excluded) {
        LivingEntity nearest = null;
        double nearestDistSq = Double.MAX_VALUE;
        for (LivingEntity candidate : SpellMakerUtil.gatherInRadius(level, point, radius, caster)) {
            if (excluded.contains(candidate)) continue;
            // Squared distances rank candidates the same as true distances without a square root.
            double distSq = candidate.m_20182_().m_82557_(point);
            // The strict comparison keeps the first candidate found when two are equally close.
            if (distSq < nearestDistSq) {
                nearestDistSq = distSq;
                nearest = candidate;
            }
        }
        return nearest;
    }

    /** Chase a locked target, stepping the position along the direction vector every tick —
     *  this is the tick-based stand-in for projectile homing steering. */
    private void shardTravel(ServerLevel level, LivingEntity caster, ParamValues values,
                              Vec3 pos, LivingEntity lockedTarget, int age) {
        // A shard is dropped without a cage once the caster or the locked target fails
        // `m_6084_()`.
        if (!caster.m_6084_() || !lockedTarget.m_6084_()) return;

        // The float parameter is truncated, so 60.9 allows 60 steps; `age` counts calls, one per
        // tick.
        int maxFlightTicks = (int) values.getFloat("shardMaxFlightTicks", 60f);
        if (age >= maxFlightTicks) return; // ran out of fuel

        float speed = values.getFloat("shardSpeed", 1.2f);
        float hitRadius = values.getFloat("shardHitRadius", 1f);
        ParticleOptions shardParticle = SpellMakerUtil.resolveParticle(
                values.getResourceLocation("shardParticle", "minecraft:soul_fire_flame"));

        // The shard aims at half of `m_20206_()` above the target's position, and recomputes that
        // each tick so it follows a moving target.
        Vec3 targetPos = lockedTarget.m_20182_().m_82520_(0, lockedTarget.m_20206_() * 0.5, 0);
        Vec3 toTarget = targetPos.m_82546_(pos);
        double distance = toTarget.m_82553_();

        // A shard within `shardHitRadius` cages the target and is not rescheduled.
        if (distance <= hitRadius) {
            triggerCage(level, caster, values, lockedTarget);
            return;
        }

        Vec3 stepDir = toTarget.m_82490_(1.0 / distance); // normalize
        // Moving `min(speed, distance)` keeps the shard from passing the aim point; against a
        // still target 14 blocks away at speed 1.2 the gap after 11 steps is 0.8, under the
        // default 1.0 radius, so the 12th call cages.
        Vec3 nextPos = pos.m_82549_(stepDir.m_82490_(Math.min(speed, distance)));

        if (shardParticle != null) {
            SpellMakerUtil.spawnParticleLine(level, shardParticle, pos, nextPos, 4);
        }

        DelayedTaskScheduler.schedule(
                () -> shardTravel(level, caster, values, nextPos, lockedTarget, age + 1), 1);
    }

    // ── Phase 3: cage erupt + pin + release ───────────────────────────────────

    private void triggerCage(ServerLevel level, LivingEntity caster, ParamValues values, LivingEntity target) {
        // The pin point is taken once here, and every pin tick snaps the target back to it.
        Vec3 center = target.m_20182_();

        Item visualItem = SpellMakerUtil.resolveItem(values.getResourceLocation("cageVisual", "minecraft:stripped_oak_log"));
        Block resolvedBlock = Block.m_49814_(visualItem);
        // When the chosen item maps to `Blocks.f_50016_`, `Blocks.f_50010_` is used in its place
        // for the spikes.
        final BlockState blockState = (resolvedBlock == Blocks.f_50016_ ? Blocks.f_50010_ : resolvedBlock).m_49966_();

        List<FallingBlockEntity> cageSegments = spawnCageRing(level, center, blockState, values);

        boolean pinningMob = target instanceof Mob;
        // `pinningMob` records that `m_21557_(true)` was applied, so the release can apply
        // `m_21557_(false)` to the same target.
        if (pinningMob) ((Mob) target).m_21557_(true);

        // A pin of at least one tick guarantees `pinTick` reaches its release branch on its first
        // call.
        int pinDurationTicks = Math.max(1, values.getInt("pinDurationTicks", 50));
        pinTick(level, caster, values, target, center, cageSegments, pinningMob, 0, pinDurationTicks);
    }

    private List<FallingBlockEntity> spawnCageRing(ServerLevel level, Vec3 center, BlockState blockState, ParamValues values) {
        // Spike count is raised to at least 3 and height to at least 1.
        int spikeCount = Math.max(3, values.getInt("cageSpikeCount", 6));
        float ringRadius = values.getFloat("cageRadius", 1.3f);
        int spikeHeight = Math.max(1, values.getInt("cageSpikeHeight", 3));

        List<FallingBlockEntity> segments = new ArrayList<>();
        for (int i = 0; i < spikeCount; i++) {
            // Spikes are evenly spaced around the circle: with 6 spikes and radius 1.3, spike 1
            // sits at angle π/3, offset about (0.65, -1, 1.13) from the center.
            double angle = i * Math.PI * 2.0 / spikeCount; // radians
            // Each spike starts one block below the pinned position and stacks upward one block
            // per level.
            Vec3 spikeBase = center.m_82520_(Math.cos(angle) * ringRadius, -1, Math.sin(angle) * ringRadius);
            for (int y = 0; y < spikeHeight; y++) {
                BlockPos blockPos = BlockPos.m_274446_(spikeBase.m_82520_(0, y, 0));
                segments.add(SpellMakerUtil.spawnFrozenFallingBlockProp(level, blockPos, blockState));
            }
        }
        // The list holds every segment, spikeCount × spikeHeight of them (18 with the defaults),
        // and is the only handle the release has for removing them.
        return segments;
    }

    /**
     * Runs once per tick while the target is held, ending either early through the death path or
     * at the duration; only the target is checked here, not the caster.
     */
    private void pinTick(ServerLevel level, LivingEntity caster, ParamValues values, LivingEntity target,
                          Vec3 center, List<FallingBlockEntity> cageSegments, boolean pinningMob,
                          int ticksElapsed, int pinDurationTicks) {
        // Reaching here with a target that fails `m_6084_()` clears the cage without the release
        // burst.
        if (!target.m_6084_()) {
            releaseCage(caster, values, target, cageSegments, pinningMob, false);
            return;
        }

        // Hold them in place — snap position and kill velocity every tick
        target.m_6034_(center.f_82479_, center.f_82480_, center.f_82481_);
        // Zeroing velocity together with the position snap stops knockback or movement from
        // carrying the target away between ticks.
        target.m_20256_(Vec3.f_82478_);
        target.f_19864_ = true;

        // Periodic burn damage while pinned
        int fireTickInterval = Math.max(1, values.getInt("fireTickInterval", 10));
        // Burn damage lands on tick 0 and each interval after it: with 50 ticks and interval 10,
        // on ticks 0, 10, 20, 30 and 40, five hits.
        if (ticksElapsed % fireTickInterval == 0) {
            float fireTickDamage = values.getFloat("fireTickDamage", 3f);
            String school = values.getString("school", "irons_spellbooks:evocation");
            SpellMakerUtil.applyDamage(level, caster, caster, target, fireTickDamage, school, values);
            level.m_8767_(ParticleTypes.f_123744_,
                    center.f_82479_, center.f_82480_ + target.m_20206_() * 0.5, center.f_82481_,
                    8, 0.3, 0.5, 0.3, 0.02);
        }

        // Release happens on the call where `ticksElapsed` is `pinDurationTicks - 1`, so a 50-tick
        // pin runs exactly 50 calls.
        if (ticksElapsed + 1 >= pinDurationTicks) {
            releaseCage(caster, values, target, cageSegments, pinningMob, true);
            return;
        }
        DelayedTaskScheduler.schedule(
                () -> pinTick(level, caster, values, target, center, cageSegments, pinningMob, ticksElapsed + 1, pinDurationTicks), 1);
    }

    /**
     * Undoes the pin: restores the mob flag, optionally deals the burst, then removes every cage
     * segment.
     */
    private void releaseCage(LivingEntity caster, ParamValues values, LivingEntity target,
                              List<FallingBlockEntity> cageSegments, boolean pinningMob, boolean applyReleaseBurst) {
        if (pinningMob && target instanceof Mob mob) {
            mob.m_21557_(false);
        }

        if (applyReleaseBurst && target.m_6084_() && values.getBoolean("releaseBurst", true)) {
            // No level is passed in, so the burst uses the target's own level and is skipped
            // unless that is a `ServerLevel`.
            if (target.m_9236_() instanceof ServerLevel sl) {
                float releaseDamage = values.getFloat("releaseDamage", 8f);
                String school = values.getString("school", "irons_spellbooks:evocation");
                SpellMakerUtil.applyDamage(sl, caster, caster, target, releaseDamage, school, values);
            }
        }

        // Each segment gets `m_146870_()` whether or not the burst fired.
        for (FallingBlockEntity segment : cageSegments) {
            segment.m_146870_();
        }
    }
}
