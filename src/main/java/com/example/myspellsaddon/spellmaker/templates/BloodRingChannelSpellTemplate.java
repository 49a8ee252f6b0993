/*
 * Runs a timed channel that, at fixed intervals, places a star of frozen block props around the
 * caster, draws particle edges between the star's vertices, and damages each living entity caught
 * on an edge at most once per pulse. cast clamps the duration and starts channelTick, which
 * reschedules itself one tick at a time through DelayedTaskScheduler and calls pulseStar whenever
 * the age is a multiple of the interval. pulseStar computes the vertices, places props on the
 * ground found by groundSnap using the block from resolveState, applies damage and effects, heals
 * the caster from the health actually removed, and schedules this pulse's props for removal.
 * Parameters are read from ParamValues again on every tick and pulse.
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
 * Channeled star: every {@code tickInterval}, builds a {@code starPoints}-pointed
 * star outline around the caster from alternating outer and inner radii and
 * spawns a prop at each vertex (tip and notch alike), snapped to the ground
 * beneath it. Vertices are connected with a trail of {@code particle}
 * segments, and anything caught along those segments takes damage along with
 * {@code staggerTicks} of Slowness and, optionally, {@code secondaryEffect}.
 * Each pulse's props linger for {@code propLingerTicks} before despawning.
 * A configurable fraction of total damage dealt returns to the caster as
 * healing.
 */
public class BloodRingChannelSpellTemplate implements SpellMakerTemplate {

    /**
     * Upper bound for channelTicks in cast; the default of 100 with an interval of 20 gives five
     * pulses, at ages 0, 20, 40, 60 and 80.
     */
    private static final int MAX_CHANNEL_TICKS = 200;
    /**
     * Caps the vertex count: starPoints is clamped to half of this (16), so a pulse has at most 32
     * vertices and 32 edges.
     */
    private static final int MAX_RING_STEPS = 32;

    @Override
    public String id() {
        return "blood_ring_channel";
    }

    @Override
    public TemplateCategory category() {
        return TemplateCategory.CHANNELING;
    }

    @Override
    public String displayName() {
        return "Blood Ring Channel (Star)";
    }

    @Override
    public List<ParamDef> params() {
        // The template's own parameters come first and the shared spellOnlyParams are appended;
        // the list is copied into an ArrayList because List.of is immutable.
        List<ParamDef> params = new ArrayList<>(List.of(
                ParamDef.itemParam("blockVisual", "minecraft:nether_wart_block", "Ring Block Visual"),
                ParamDef.particleParam("particle", "minecraft:crit", "Ring Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:blood", "School"),
                ParamDef.intParam("channelTicks", 100, "Total Channel Duration (ticks, capped at " + MAX_CHANNEL_TICKS + ")"),
                ParamDef.intParam("tickInterval", 20, "Ticks Between Each Pulse"),
                ParamDef.floatParam("outerRadius", 5.0f, "Star Outer Point Radius"),
                ParamDef.floatParam("innerRadiusRatio", 0.4f, "Inner Notch Radius, as a Fraction of Outer Radius"),
                ParamDef.intParam("starPoints", 5, "Number of Star Points (capped at " + (MAX_RING_STEPS / 2) + ")"),
                ParamDef.floatParam("edgeThickness", 0.7f, "Star Edge Collision Thickness"),
                ParamDef.intParam("propLingerTicks", 6, "How Long Each Pulse's Props Stay Visible"),
                ParamDef.floatParam("damagePerPulse", 3.5f, "Damage Per Pulse"),
                ParamDef.intParam("staggerTicks", 40, "Slowness Duration on Contact (Landslide's own stagger)"),
                ParamDef.floatParam("healPercent", 0.4f, "Percent of Total Pulse Damage Returned to the Caster as Healing"),
                ParamDef.mobEffectParam("secondaryEffect", "minecraft:hunger", "Secondary Effect (optional)"),
                ParamDef.intParam("secondaryDurationTicks", 60, "Secondary Effect Duration (ticks)"),
                ParamDef.intParam("secondaryAmplifier", 0, "Secondary Effect Amplifier")
        ));
        params.addAll(SpellMakerUtil.spellOnlyParams());
        return params;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        // If a bound spell override handles the cast, the channel never starts.
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) {
            return;
        }
        // Clamped to 1..200, so 500 becomes 200 and 0 or a negative value becomes 1, which still
        // allows the single pulse at age 0.
        int channelTicks = Math.min(MAX_CHANNEL_TICKS, Math.max(1, values.getInt("channelTicks", 100)));
        channelTick(level, caster, values, 0, channelTicks);
    }

    /**
     * Performs one tick of the channel, where age counts ticks since the cast. The chain ends only
     * when the caster fails m_6084_ or age reaches channelTicks.
     */
    private void channelTick(ServerLevel level, LivingEntity caster, ParamValues values, int age, int channelTicks) {
        if (!caster.m_6084_() || age >= channelTicks) {
            return;
        }
        // The floor of 1 prevents modulo by zero; an interval of 1 pulses on every tick.
        int tickInterval = Math.max(1, values.getInt("tickInterval", 20));
        // Age 0 always passes, so the first star appears immediately; with channelTicks 100 and an
        // interval of 30, pulses land at ages 0, 30, 60 and 90.
        if (age % tickInterval == 0) {
            pulseStar(level, caster, values);
        }
        DelayedTaskScheduler.schedule(() -> channelTick(level, caster, values, age + 1, channelTicks), 1);
    }

    private void pulseStar(ServerLevel level, LivingEntity caster, ParamValues values) {
        float outerRadius = values.getFloat("outerRadius", 5.0f);
        // The ratio is clamped to 0.05..0.95, so notches stay inside the tips; the defaults give
        // 5.0 * 0.4 = 2.0. outerRadius itself is not clamped.
        float innerRadius = outerRadius * Math.max(0.05f, Math.min(0.95f, values.getFloat("innerRadiusRatio", 0.4f)));
        // Clamped to 3..16 points, which is 6..32 vertices.
        int starPoints = Math.min(MAX_RING_STEPS / 2, Math.max(3, values.getInt("starPoints", 5)));
        // Thickness has a floor of 0.2 and no upper limit.
        float edgeThickness = Math.max(0.2f, values.getFloat("edgeThickness", 0.7f));

        BlockState state = resolveState(values);
        Vec3 center = caster.m_20182_();

        ParticleOptions particle = SpellMakerUtil.resolveParticle(
                values.getResourceLocation("particle", "minecraft:crit"));

        // Alternating outer/inner vertices around the center, at the caster's height.
        int vertexCount = starPoints * 2;
        // Even indices are tips at outerRadius and odd indices are notches, spaced evenly by 2π /
        // vertexCount; five points give ten vertices 36° apart.
        Vec3[] vertices = new Vec3[vertexCount];
        for (int i = 0; i < vertexCount; i++) {
            double angle = Math.PI * 2.0 * i / vertexCount;
            float r = (i % 2 == 0) ? outerRadius : innerRadius;
            // Offsets lie only in the horizontal plane, so every vertex keeps the caster's height.
            vertices[i] = center.m_82520_(Math.cos(angle) * r, 0, Math.sin(angle) * r);
        }

        // Props sit on whatever ground is directly beneath each vertex.
        List<FallingBlockEntity> props = new ArrayList<>();
        for (Vec3 v : vertices) {
            // Snapping moves only the props; edges and hit detection still use the unsnapped
            // vertices at the caster's height.
            Vec3 snapped = groundSnap(level, caster, v);
            props.add(SpellMakerUtil.spawnFrozenFallingBlockProp(
                    level, BlockPos.m_274561_(snapped.f_82479_, snapped.f_82480_, snapped.f_82481_), state));
        }

        // Damage along every edge, dedup targets caught by more than one edge
        // in the same pulse.
        float damage = values.getFloat("damagePerPulse", 3.5f);
        // Durations have a floor of 1 tick and the amplifier a floor of 0, while damage and
        // healPercent are used as given.
        int staggerTicks = Math.max(1, values.getInt("staggerTicks", 40));
        float healPercent = values.getFloat("healPercent", 0.4f);
        String school = values.getString("school", "irons_spellbooks:blood");

        MobEffect secondary = SpellMakerUtil.resolveMobEffect(
                values.getResourceLocation("secondaryEffect", "minecraft:hunger"));
        int secondaryDuration = Math.max(1, values.getInt("secondaryDurationTicks", 60));
        int secondaryAmplifier = Math.max(0, values.getInt("secondaryAmplifier", 0));

        float totalDealt = 0;
        // One set is shared by all edges, so an entity touching two adjacent edges near a vertex
        // is damaged and affected once; the set is rebuilt each pulse, so the same entity can be
        // hit again on the next pulse.
        Set<LivingEntity> hit = new HashSet<>();
        for (int i = 0; i < vertexCount; i++) {
            Vec3 a = vertices[i];
            // The modulo wraps the last vertex back to the first, closing the outline.
            Vec3 b = vertices[(i + 1) % vertexCount];
            // When resolveParticle returns null, only the particle line is skipped; damage along
            // the edge still runs.
            if (particle != null) {
                SpellMakerUtil.spawnParticleLine(level, particle, a, b, 5);
            }
            for (LivingEntity target : SpellMakerUtil.gatherAlongLine(
                    level, a, b, caster, edgeThickness)) {
                if (!hit.add(target)) {
                    continue;
                }
                // Healing counts health actually lost rather than nominal damage: 3.5 damage
                // against a target with 2 health left adds 2, and Math.max keeps any health gain
                // from counting as negative.
                float before = target.m_21223_();
                SpellMakerUtil.applyDamage(level, caster, caster, target, damage, school, values);
                totalDealt += Math.max(0, before - target.m_21223_());
                // The stagger effect always uses amplifier 1, is not ambient and shows particles,
                // regardless of parameters.
                target.m_7292_(new MobEffectInstance(MobEffects.f_19597_,
                        staggerTicks, 1, false, true));
                // The secondary effect is skipped when its resource does not resolve to an effect.
                if (secondary != null) {
                    target.m_7292_(new MobEffectInstance(secondary,
                            secondaryDuration, secondaryAmplifier, false, true));
                }
            }
        }

        // Healing is totalDealt * healPercent; two targets each losing 3.5 at 0.4 heal the caster
        // 2.8.
        if (totalDealt > 0) {
            caster.m_5634_(totalDealt * healPercent);
        }

        int linger = Math.max(1, values.getInt("propLingerTicks", 6));
        // Only the props captured in this pulse's list are removed, after linger ticks via
        // m_146870_; a linger longer than tickInterval makes props from consecutive pulses
        // overlap.
        DelayedTaskScheduler.schedule(() -> props.forEach(Entity::m_146870_), linger);
    }

    /**
     * Casts a ray from 2 blocks above to 8 blocks below the vertex against block colliders,
     * ignoring fluids; a miss returns the point unchanged and a hit returns the hit location.
     */
    private static Vec3 groundSnap(ServerLevel level, LivingEntity caster, Vec3 around) {
        HitResult hr = level.m_45547_(new ClipContext(
                around.m_82520_(0, 2, 0), around.m_82520_(0, -8, 0),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster));
        if (hr.m_6662_() == HitResult.Type.MISS) {
            return around;
        }
        return hr.m_82450_();
    }

    /**
     * Maps the configured item to its block; if that yields Blocks.f_50016_, Blocks.f_50451_ is
     * used instead, so an item without a block still produces a placeable state.
     */
    private static BlockState resolveState(ParamValues values) {
        Item item = SpellMakerUtil.resolveItem(
                values.getResourceLocation("blockVisual", "minecraft:nether_wart_block"));
        Block block = Block.m_49814_(item);
        if (block == Blocks.f_50016_) {
            block = Blocks.f_50451_;
        }
        return block.m_49966_();
    }
}
