/*
 * Summons a ring of frozen block props around a point three blocks ahead of the caster and 1.2 up,
 * then drives them with a tick that reschedules itself and runs one step per game tick. It stops
 * once the caster's m_6084_ check fails or the clamped lifetime runs out. Nothing is stored on the
 * template instance: the swarm center, heading and age pass as arguments from one tick to the
 * next. The shared Shard list carries each prop and its changing spiral angle. Each tick first
 * moves the center, then either darts or re-orbits every live shard around the new center.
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
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * SUMMON. A tight spiraling FROZEN swarm of a few (capped) block shards,
 * assembled off to your front. Each tick a shard either keeps orbiting the
 * swarm's slowly wandering center, or, on a configurable random chance while
 * a target is within dart range, "darts" onto the nearest living target,
 * striking everything along the line from its current position, and rejoins
 * the formation on the next tick. The swarm center drifts along a heading that
 * wanders a little each tick and chases the nearest target while one is in range.
 */
public class ShardSwarmSpellTemplate implements SpellMakerTemplate {

    /**
     * Hard upper bound applied to shardCount in cast, so a requested 15 yields 10 props.
     */
    private static final int MAX_SHARDS = 10;
    /**
     * Ceiling for lifeTicks; a requested 500 is cut to 200 ticks.
     */
    private static final int MAX_LIFE_TICKS = 200; // ~10 seconds

    /**
     * Pairs a spawned prop with its own orbit state; angle is advanced in place every tick, so the
     * same Shard objects must be reused across ticks rather than rebuilt.
     */
    private static final class Shard {
        final FallingBlockEntity prop;
        double angle;   // spiral phase within the swarm
        double orbitRadius;
        Shard(FallingBlockEntity prop, double angle, double orbitRadius) {
            this.prop = prop;
            this.angle = angle;
            this.orbitRadius = orbitRadius;
        }
    }

    @Override public String id() { return "shard_swarm"; }
    @Override public TemplateCategory category() { return TemplateCategory.SUMMON; }
    @Override public String displayName() { return "Shard Swarm"; }

    /**
     * List.of is copied into an ArrayList because the immutable list cannot take the
     * spellOnlyParams additions; the defaults here mirror the fallback values cast and tick use
     * when reading v.
     */
    @Override public List<ParamDef> params() {
        List<ParamDef> p = new ArrayList<>(List.of(
                ParamDef.itemParam("blockVisual", "minecraft:amethyst_block", "Shard Block Visual"),
                ParamDef.particleParam("particle", "minecraft:end_rod", "Dart Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:evocation", "School"),
                ParamDef.floatParam("huntRadius", 20f, "Radius to Hunt For a Target"),
                ParamDef.intParam("shardCount", 6, "Number of Shards (capped at " + MAX_SHARDS + ")"),
                ParamDef.floatParam("orbitRadius", 2f, "Swarm Orbit Radius"),
                ParamDef.floatParam("driftSpeed", 0.15f, "How Fast the Swarm Center Drifts"),
                ParamDef.floatParam("wanderDegrees", 30f, "Random Heading Wander Per Tick"),
                ParamDef.intParam("lifeTicks", 120, "Swarm Lifetime (capped at " + MAX_LIFE_TICKS + ")"),
                ParamDef.floatParam("dartChancePerTick", 0.06f, "Chance Any Given Shard Darts Out Per Tick"),
                ParamDef.floatParam("dartRange", 6f, "Max Range a Shard Darts to Strike"),
                ParamDef.floatParam("collisionThickness", 0.6f, "Dart Contact Thickness"),
                ParamDef.floatParam("dartDamage", 3f, "Damage Per Dart Strike"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")));
        p.addAll(SpellMakerUtil.spellOnlyParams());
        return p;
    }

    @Override public void cast(ServerLevel level, LivingEntity caster, ParamValues v) {
        // A true return from the bound-spell override ends the cast before anything is spawned.
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, v)) return;

        Vec3 look = caster.m_20154_();
        Vec3 flat = new Vec3(look.f_82479_, 0, look.f_82481_);
        // Only the horizontal part of the look is kept; if it falls under 1.0E-4, as when looking
        // almost straight along Y, the heading falls back to +Z so the swarm still has a
        // direction.
        Vec3 heading = flat.m_82556_() < 1.0E-4 ? new Vec3(0, 0, 1) : flat.m_82541_();
        Vec3 center = caster.m_20182_().m_82549_(heading.m_82490_(3.0)).m_82520_(0, 1.2, 0);

        BlockState state = resolveState(v);
        // Clamped to 1..10, so a zero or negative count still spawns one shard.
        int count = Math.min(MAX_SHARDS, Math.max(1, v.getInt("shardCount", 6)));
        float orbitRadius = v.getFloat("orbitRadius", 2f);

        List<Shard> shards = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            // Shards start evenly spaced on a horizontal circle: with 6 shards the angles are 0,
            // 60, 120 and so on degrees (in radians), each orbitRadius from the center.
            double angle = (Math.PI * 2 * i) / count;
            Vec3 pos = center.m_82520_(Math.cos(angle) * orbitRadius, 0, Math.sin(angle) * orbitRadius);
            FallingBlockEntity prop = SpellMakerUtil.spawnFrozenFallingBlockProp(level,
                    BlockPos.m_274561_(pos.f_82479_, pos.f_82480_, pos.f_82481_), state);
            shards.add(new Shard(prop, angle, orbitRadius));
        }

        int lifeTicks = Math.min(MAX_LIFE_TICKS, Math.max(1, v.getInt("lifeTicks", 120)));
        // Age 0 runs the first step immediately during the cast; later steps are scheduled by tick
        // itself.
        tick(level, caster, v, shards, center, heading, 0, lifeTicks);
    }

    private void tick(ServerLevel level, LivingEntity caster, ParamValues v, List<Shard> shards,
                      Vec3 center, Vec3 heading, int age, int lifeTicks) {
        // The end condition is checked before any movement, and every prop gets m_146870_ so none
        // outlive the swarm; no further tick is scheduled after this return.
        if (!caster.m_6084_() || age >= lifeTicks) {
            shards.forEach(s -> s.prop.m_146870_());
            return;
        }

        float huntRadius = v.getFloat("huntRadius", 20f);
        // The target is searched around the current swarm center, not around the caster, so the
        // hunt area moves with the swarm.
        LivingEntity target = SpellMakerUtil.findNearestLiving(level, center, huntRadius, caster);

        // Group center chases the target if one is in range, otherwise follows its own heading.
        var rng = level.f_46441_;
        Vec3 desired = target != null ? target.m_20182_().m_82546_(center) : heading;
        Vec3 desiredFlat = new Vec3(desired.f_82479_, 0, desired.f_82481_);
        // Falls back to the previous heading when the target sits almost directly above or below
        // the center, where the flattened offset is near zero.
        Vec3 aim = desiredFlat.m_82556_() < 1.0E-4 ? heading : desiredFlat.m_82541_();

        // The random draw is mapped through *2-1 and scaled by wanderDegrees: a draw of 0.75 gives
        // 0.5 * 30 = 15 degrees, then converted to radians.
        double wander = Math.toRadians((rng.m_188500_() * 2 - 1) * v.getFloat("wanderDegrees", 30f));
        // Rotate the aim direction by a small random wander, then move the center along it by the drift speed.
        Vec3 newHeading = new Vec3(
                aim.f_82479_ * Math.cos(wander) - aim.f_82481_ * Math.sin(wander),
                0,
                aim.f_82479_ * Math.sin(wander) + aim.f_82481_ * Math.cos(wander)).m_82541_();
        float drift = v.getFloat("driftSpeed", 0.15f);
        // The new center is computed once and used both by the orbiting shards below and by the
        // next scheduled tick.
        Vec3 newCenter = center.m_82549_(newHeading.m_82490_(drift));

        float dartChance = v.getFloat("dartChancePerTick", 0.06f);
        float dartRange = v.getFloat("dartRange", 6f);
        // Floored at 0.1 so a zero or negative setting still gives the line search some width.
        float thickness = Math.max(0.1f, v.getFloat("collisionThickness", 0.6f));
        float dartDamage = v.getFloat("dartDamage", 3f);
        String school = v.getString("school", "irons_spellbooks:evocation");

        for (Shard shard : shards) {
            // Props that are no longer alive are skipped, and their angle stops advancing.
            if (!shard.prop.m_6084_()) continue;
            // Each shard gains 0.15 plus up to 0.1 times a random draw per tick, so shards slowly
            // drift out of their even spacing.
            shard.angle += 0.15 + rng.m_188500_() * 0.1;

            // A dart needs a target, a draw below dartChance, and the shard within dartRange of
            // the target's position, compared against the squared range (6 becomes 36).
            if (target != null && rng.m_188501_() < dartChance
                    && shard.prop.m_20182_().m_82557_(target.m_20182_()) <= dartRange * dartRange) {
                Vec3 from = shard.prop.m_20182_();
                // The strike point is raised above the target's position by half its m_20206_
                // value; the range check above used the unraised position.
                Vec3 to = target.m_20182_().m_82520_(0, target.m_20206_() * 0.5, 0);
                shard.prop.m_6034_(to.f_82479_, to.f_82480_, to.f_82481_);
                // Every entity the line query returns between the shard's old position and the
                // strike point takes dartDamage; the same shard may dart again next tick if its
                // roll succeeds.
                for (LivingEntity hit : SpellMakerUtil.gatherAlongLine(level, from, to, caster, thickness)) {
                    SpellMakerUtil.applyDamage(level, caster, caster, hit, dartDamage, school, v);
                }
            } else {
                // The orbit position is rebuilt from the new center each tick, which is also how a
                // shard that darted last tick snaps back into formation; the Y term bobs by at
                // most 0.4.
                Vec3 orbitPos = newCenter.m_82520_(Math.cos(shard.angle) * shard.orbitRadius,
                        Math.sin(shard.angle * 0.7) * 0.4, Math.sin(shard.angle) * shard.orbitRadius);
                shard.prop.m_6034_(orbitPos.f_82479_, orbitPos.f_82480_, orbitPos.f_82481_);
            }
        }

        // One-tick delay; the new center, new heading and incremented age are passed forward
        // instead of stored.
        DelayedTaskScheduler.schedule(
                () -> tick(level, caster, v, shards, newCenter, newHeading, age + 1, lifeTicks), 1);
    }

    /**
     * Maps the blockVisual item to its block, falls back to Blocks.f_152490_ whenever the lookup
     * yields Blocks.f_50016_, then returns that block's m_49966_ state.
     */
    private static BlockState resolveState(ParamValues v) {
        Item item = SpellMakerUtil.resolveItem(v.getResourceLocation("blockVisual", "minecraft:amethyst_block"));
        Block block = Block.m_49814_(item);
        return (block == Blocks.f_50016_ ? Blocks.f_152490_ : block).m_49966_();
    }
}
