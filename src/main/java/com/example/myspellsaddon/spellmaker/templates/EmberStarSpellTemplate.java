/*
 * Builds a star of spikes around a point ahead of the caster. cast spreads spike directions over a
 * sphere with random jitter. For each spike it draws particles, places frozen falling-block props
 * along it, damages the entities it crosses and sets them on fire once per cast, and starts a
 * burning patch. The props list and the spike lines built in cast are handed to shatter, which
 * runs after holdTicks and strikes again along the same lines. Each burnPatch is its own per-tick
 * loop that runs until its linger age ends or until m_6084_ on the caster is false.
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
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Ember Star — at the targeted point, a burst of spikes erupts on a distributed spherical
 * skeleton (fibonacci sphere, so the directions never bunch up), each a streak of frozen
 * falling-block props. They hold for a while, then shatter into an ember spray; each spike
 * also leaves a burning patch below its tip.
 */
public class EmberStarSpellTemplate implements SpellMakerTemplate {
    /**
     * Upper bound on spikeCount, so one cast makes at most 24 spike lines, prop columns and patch
     * loops.
     */
    private static final int MAX_SPIKES = 24;

    @Override
    public String id() {
        return "ember_star";
    }

    @Override
    public TemplateCategory category() {
        return TemplateCategory.SUMMON;
    }

    @Override
    public String displayName() {
        return "Ember Star";
    }

    @Override
    public List<ParamDef> params() {
        var params = new ArrayList<>(List.of(
                ParamDef.itemParam("blockVisual", "minecraft:magma_block", "Spike Block Visual"),
                ParamDef.particleParam("particle", "minecraft:flame", "Spike Particle"),
                ParamDef.particleParam("patchParticle", "minecraft:lava", "Burning Patch Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:fire", "School"),
                ParamDef.floatParam("aimRange", 18f, "Aim Range"),
                ParamDef.intParam("spikeCount", 12, "Number of Spikes (capped at 24)"),
                ParamDef.floatParam("spikeLength", 4f, "Spike Length"),
                ParamDef.floatParam("jitter", 0.35f, "Direction Jitter"),
                ParamDef.floatParam("spikeThickness", 0.6f, "Spike Collision Thickness"),
                ParamDef.floatParam("eruptDamage", 8f, "Damage as a Spike Erupts"),
                ParamDef.intParam("burnSeconds", 4, "Seconds On Fire Applied on Erupt Hit"),
                ParamDef.intParam("holdTicks", 30, "How Long the Star Holds"),
                ParamDef.floatParam("shatterDamage", 6f, "Ember-Spray Damage on Collapse"),
                ParamDef.floatParam("patchRadius", 2f, "Burning Patch Radius"),
                ParamDef.intParam("patchLingerTicks", 60, "How Long a Patch Burns"),
                ParamDef.intParam("patchTickInterval", 10, "Patch Damage Interval"),
                ParamDef.floatParam("patchDamage", 2f, "Patch Damage Per Tick"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")));
        params.addAll(SpellMakerUtil.spellOnlyParams());
        return params;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) return;

        // The centre is lifted one block above the targeted point.
        Vec3 centre = SpellMakerUtil.getTargetedPoint(level, caster, values.getFloat("aimRange", 18f)).m_82520_(0.0, 1.0, 0.0);
        // Clamped into 2 to 24: a request of 40 becomes 24, and 0 becomes 2.
        int spikeCount = Math.min(MAX_SPIKES, Math.max(2, values.getInt("spikeCount", 12)));
        float spikeLength = values.getFloat("spikeLength", 4f);
        float jitter = values.getFloat("jitter", 0.35f);
        float thickness = values.getFloat("spikeThickness", 0.6f);
        float eruptDamage = values.getFloat("eruptDamage", 8f);
        // Negative values count as zero, which skips the fire step for each hit.
        int burnSeconds = Math.max(0, values.getInt("burnSeconds", 4));
        String school = values.getString("school", "irons_spellbooks:fire");

        ParticleOptions particle = SpellMakerUtil.resolveParticle(values.getResourceLocation("particle", "minecraft:flame"));
        Item visualItem = SpellMakerUtil.resolveItem(values.getResourceLocation("blockVisual", "minecraft:magma_block"));
        Block block = Block.m_49814_(visualItem);
        // If Block.m_49814_ gives Blocks.f_50016_ for the chosen item, Blocks.f_50450_ is used
        // instead, so the props get that block's state.
        if (block == Blocks.f_50016_) block = Blocks.f_50450_;
        BlockState state = block.m_49966_();

        List<FallingBlockEntity> props = new ArrayList<>();
        List<Vec3[]> spikeLines = new ArrayList<>();
        // Shared by all spikes of this cast, so an entity crossed by several spikes takes the
        // erupt damage and the fire only once.
        Set<LivingEntity> hit = new HashSet<>();

        for (int i = 0; i < spikeCount; i++) {
            // Each axis of the lattice direction gets (r - 0.5) * 2 * jitter added, with r drawn
            // from the level's random source, and m_82541_ is then applied to the sum.
            Vec3 dir = fibSphere(i, spikeCount).m_82520_(
                    (level.f_46441_.m_188500_() - 0.5) * 2.0 * jitter,
                    (level.f_46441_.m_188500_() - 0.5) * 2.0 * jitter,
                    (level.f_46441_.m_188500_() - 0.5) * 2.0 * jitter).m_82541_();
            Vec3 tip = centre.m_82549_(dir.m_82490_(spikeLength));
            // Kept so shatter can strike along the same centre-to-tip segments.
            spikeLines.add(new Vec3[]{centre, tip});

            if (particle != null) {
                // The particle count grows with length but never drops below 6; a length of 4
                // gives 16.
                SpellMakerUtil.spawnParticleLine(level, particle, centre, tip, Math.max(6, (int) (spikeLength * 4)));
            }

            // One prop per whole block of length, spaced length/steps apart with the last one at
            // the tip. A length of 4 places props at 1, 2, 3 and 4 blocks; any length below 2
            // gives a single prop at the tip.
            int propSteps = Math.max(1, (int) spikeLength);
            for (int s = 1; s <= propSteps; s++) {
                Vec3 pp = centre.m_82549_(dir.m_82490_((float) s / propSteps * spikeLength));
                // Collected so that shatter can call m_146870_ on every prop later.
                props.add(SpellMakerUtil.spawnFrozenFallingBlockProp(level, BlockPos.m_274561_(pp.f_82479_, pp.f_82480_, pp.f_82481_), state));
            }

            for (LivingEntity t : SpellMakerUtil.gatherAlongLine(level, centre, tip, caster, thickness)) {
                if (hit.add(t)) {
                    SpellMakerUtil.applyDamage(level, caster, caster, t, eruptDamage, school, values);
                    if (burnSeconds > 0) t.m_20254_(burnSeconds);
                }
            }

            // The patch sits horizontally under the tip but one block below the centre height,
            // which is the targeted point's own height since the centre was raised by one.
            burnPatch(level, caster, values, new Vec3(tip.f_82479_, centre.f_82480_ - 1.0, tip.f_82481_), 0);
        }

        // hold the star, then shatter into an ember spray
        int hold = Math.max(1, values.getInt("holdTicks", 30));
        // Props and lines are passed as the same lists; shatter runs once, after at least one
        // tick.
        DelayedTaskScheduler.schedule(() -> shatter(level, caster, values, props, spikeLines), hold);
    }

    /** The fire patch left on the ground, damaging enemies in range until it burns out. */
    private void burnPatch(ServerLevel level, LivingEntity caster, ParamValues values, Vec3 at, int age) {
        // age counts the ticks since this patch began. Flooring linger at 1 means the first call
        // at age 0 always does its work unless the caster check fails.
        int linger = Math.max(1, values.getInt("patchLingerTicks", 60));
        if (!caster.m_6084_() || age >= linger) return;

        float radius = values.getFloat("patchRadius", 2f);
        int interval = Math.max(1, values.getInt("patchTickInterval", 10));
        ParticleOptions patchParticle = SpellMakerUtil.resolveParticle(
                values.getResourceLocation("patchParticle", "minecraft:lava"));

        // Particles appear only on every fourth tick, spread sideways by 30% of the radius.
        if (patchParticle != null && age % 4 == 0) {
            level.m_8767_(patchParticle, at.f_82479_, at.f_82480_ + 0.1, at.f_82481_, 4, radius * 0.3, 0.05, radius * 0.3, 0.005);
        }

        // Damage lands at age 0 and every interval after it: linger 60 with interval 10 hits at
        // ages 0, 10, 20, 30, 40 and 50. There is no hit set here, so an entity is struck on each
        // pulse and by every patch that reaches it.
        if (age % interval == 0) {
            String school = values.getString("school", "irons_spellbooks:fire");
            for (LivingEntity t : SpellMakerUtil.gatherInRadius(level, at, radius, caster)) {
                SpellMakerUtil.applyDamage(level, caster, caster, t, values.getFloat("patchDamage", 2f), school, values);
            }
        }
        DelayedTaskScheduler.schedule(() -> burnPatch(level, caster, values, at, age + 1), 1);
    }

    private void shatter(ServerLevel level, LivingEntity caster, ParamValues values,
                         List<FallingBlockEntity> props, List<Vec3[]> lines) {
        // m_146870_ is called on every prop before the caster check, so this step happens even
        // when the strike below is skipped.
        props.forEach(Entity::m_146870_);
        if (!caster.m_6084_()) return;

        float thickness = values.getFloat("spikeThickness", 0.6f);
        float shatterDamage = values.getFloat("shatterDamage", 6f);
        String school = values.getString("school", "irons_spellbooks:fire");
        ParticleOptions particle = SpellMakerUtil.resolveParticle(values.getResourceLocation("particle", "minecraft:flame"));
        // A fresh set: an entity hit during the eruption can be hit again here, but only once
        // across all lines.
        Set<LivingEntity> hit = new HashSet<>();

        for (Vec3[] line : lines) {
            if (particle != null) {
                SpellMakerUtil.spawnParticleLine(level, particle, line[0], line[1], 8);
            }
            // The band is 0.4 wider than the eruption thickness, so 0.6 becomes 1.0.
            for (LivingEntity t : SpellMakerUtil.gatherAlongLine(level, line[0], line[1], caster, thickness + 0.4f)) {
                if (hit.add(t)) {
                    SpellMakerUtil.applyDamage(level, caster, caster, t, shatterDamage, school, values);
                }
            }
        }
    }

    /** Evenly spread direction {@code i} of {@code count} over a sphere (fibonacci lattice). */
    private static Vec3 fibSphere(int i, int count) {
        // y steps evenly from 1 down to -1 across the indices; a count of 1 puts the single
        // direction on the equator.
        double y = count <= 1 ? 0 : 1.0 - 2.0 * i / (count - 1.0);
        // r is the radius of the horizontal circle at height y; max(0, ...) keeps rounding from
        // producing a negative square root.
        double r = Math.sqrt(Math.max(0, 1.0 - y * y));
        // The angle step is pi * (3 - sqrt 5), the golden angle of about 2.4 radians, so
        // successive points never line up in a column.
        double theta = i * Math.PI * (3.0 - Math.sqrt(5.0));
        return new Vec3(Math.cos(theta) * r, y, Math.sin(theta) * r).m_82541_();
    }
}
