/*
 * Builds a star of spikes around an aimed point in two phases. cast works out every spike
 * direction, draws the spike, places stationary falling-block props along it and damages entities
 * on its line. It keeps the props and each spike's start and tip in lists. A task scheduled
 * holdTicks later passes those lists to shatter, which removes the props and makes a second, wider
 * damage pass over the same lines. fibSphere supplies evenly spread base directions, which jitter
 * then disturbs.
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
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Glacial Star
 *
 * Spikes erupt from the chosen point in {@code spikeCount} (capped) jittered directions spread
 * over a Fibonacci sphere, each damaging and freezing any entity along its line, then hold for
 * {@code holdTicks} before the formation shatters — its props despawn, shard particles are
 * drawn along each spike, and a second damage pass is made.
 */
public class GlacialStarSpellTemplate implements SpellMakerTemplate {

    /**
     * Upper bound for spikeCount; cast clamps the value to 2..24.
     */
    private static final int MAX_SPIKES = 24;

    @Override
    public String id() { return "glacial_star"; }

    @Override
    public TemplateCategory category() { return TemplateCategory.SUMMON; }

    @Override
    public String displayName() { return "Glacial Star"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> p = new ArrayList<>(List.of(
            ParamDef.itemParam("blockVisual",          "minecraft:packed_ice",   "Spike Block Visual"),
            ParamDef.particleParam("particle",         "minecraft:snowflake",    "Spike Particle"),
            ParamDef.particleParam("shatterParticle",  "minecraft:item_snowball","Shatter Particle"),
            ParamDef.schoolParam("school",             "irons_spellbooks:ice",   "School"),
            ParamDef.mobEffectParam("freezeEffect",    "myspellsaddon:frozen",   "Freeze Effect"),
            ParamDef.floatParam("aimRange",            18.0f,                    "Aim Range"),
            ParamDef.intParam("spikeCount",            12,                       "Number of Spikes (capped at 24)"),
            ParamDef.floatParam("spikeLength",         4.0f,                     "Spike Length"),
            ParamDef.floatParam("jitter",              0.35f,                    "Direction Jitter (0 = tidy star, 1 = chaos)"),
            ParamDef.floatParam("spikeThickness",      0.6f,                     "Spike Collision Thickness"),
            ParamDef.floatParam("eruptDamage",         8.0f,                     "Damage as a Spike Erupts"),
            ParamDef.intParam("freezeTicks",           40,                       "Freeze Duration on Eruption Hit"),
            ParamDef.intParam("holdTicks",             30,                       "How Long the Star Holds Before Shattering"),
            ParamDef.floatParam("shatterDamage",       6.0f,                     "Shard-Spray Damage on Shatter"),
            ParamDef.boolParam("damageOverTime",       false,                    "Damage Over Time"),
            ParamDef.intParam("dotDurationTicks",      60,                       "DoT Duration (ticks)"),
            ParamDef.intParam("dotTickInterval",       10,                       "DoT Tick Interval (ticks)")
        ));
        p.addAll(SpellMakerUtil.spellOnlyParams());
        return p;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) return;

        // The star is centred one block above the aimed point.
        Vec3 centre = SpellMakerUtil.getTargetedPoint(level, caster, values.getFloat("aimRange", 18.0f)).m_82520_(0, 1, 0);
        int spikeCount = Math.min(MAX_SPIKES, Math.max(2, values.getInt("spikeCount", 12)));
        float spikeLength = values.getFloat("spikeLength", 4.0f);
        float jitter = values.getFloat("jitter", 0.35f);
        float thickness = values.getFloat("spikeThickness", 0.6f);
        float eruptDamage = values.getFloat("eruptDamage", 8.0f);
        int freezeTicks = Math.max(1, values.getInt("freezeTicks", 40));
        String school = values.getString("school", "irons_spellbooks:ice");

        ParticleOptions particle = SpellMakerUtil.resolveParticle(
            values.getResourceLocation("particle", "minecraft:snowflake"));
        MobEffect freeze = SpellMakerUtil.resolveMobEffect(
            values.getResourceLocation("freezeEffect", "myspellsaddon:frozen"));
        Item visualItem = SpellMakerUtil.resolveItem(values.getResourceLocation("blockVisual", "minecraft:packed_ice"));
        Block block = Block.m_49814_(visualItem);
        if (block == Blocks.f_50016_) block = Blocks.f_50354_;
        BlockState state = block.m_49966_();

        List<FallingBlockEntity> props = new ArrayList<>();
        List<Vec3[]> spikeLines = new ArrayList<>();
        Set<LivingEntity> hit = new HashSet<>();

        // Phase 1: erupt all spikes at once; their props stay in place for holdTicks.
        for (int i = 0; i < spikeCount; i++) {
            // Each base direction gets a random offset in [-jitter, jitter) on each axis and is
            // then renormalised. With jitter 0, every cast builds the same star.
            Vec3 dir = fibSphere(i, spikeCount).m_82520_(
                (level.f_46441_.m_188500_() - 0.5) * 2.0 * jitter,
                (level.f_46441_.m_188500_() - 0.5) * 2.0 * jitter,
                (level.f_46441_.m_188500_() - 0.5) * 2.0 * jitter).m_82541_();
            Vec3 tip = centre.m_82549_(dir.m_82490_(spikeLength));
            spikeLines.add(new Vec3[]{centre, tip});

            if (particle != null) {
                // The particle count scales with length but is at least 6; the default length of 4
                // gives 16.
                SpellMakerUtil.spawnParticleLine(level, particle, centre, tip, Math.max(6, (int)(spikeLength * 4)));
            }
            // One prop is placed per whole block of length, at evenly spaced fractions. Length 4
            // places props 1, 2, 3 and 4 blocks out, and any length under 2 places a single prop
            // at the tip.
            int propSteps = Math.max(1, (int)spikeLength);
            for (int s = 1; s <= propSteps; s++) {
                Vec3 pp = centre.m_82549_(dir.m_82490_((float)s / propSteps * spikeLength));
                props.add(SpellMakerUtil.spawnFrozenFallingBlockProp(level,
                    BlockPos.m_274561_(pp.f_82479_, pp.f_82480_, pp.f_82481_), state));
            }
            for (LivingEntity t : SpellMakerUtil.gatherAlongLine(level, centre, tip, caster, thickness)) {
                // The shared hit set means an entity crossing several spikes takes eruptDamage and
                // the freeze only once per cast.
                if (hit.add(t)) {
                    SpellMakerUtil.applyDamage(level, caster, caster, t,
                        eruptDamage, school, values);
                    // The freeze is applied at amplifier 0 and is skipped when the effect id does
                    // not resolve.
                    if (freeze != null) t.m_7292_(new MobEffectInstance(freeze, freezeTicks, 0, false, true));
                }
            }
        }

        // Phase 2: after holdTicks, shatter + despawn.
        int hold = Math.max(1, values.getInt("holdTicks", 30));
        // The task captures the same props and spikeLines lists that the loop filled.
        DelayedTaskScheduler.schedule(() -> shatter(level, caster, values, props, spikeLines), hold);
    }

    private void shatter(ServerLevel level, LivingEntity caster, ParamValues values,
                          List<FallingBlockEntity> props, List<Vec3[]> lines) {
        // Props are discarded before the alive check, so they are removed even if the caster has
        // died; only the shard pass is skipped.
        props.forEach(Entity::m_146870_);
        if (!caster.m_6084_()) return;

        float thickness = values.getFloat("spikeThickness", 0.6f);
        float shatterDamage = values.getFloat("shatterDamage", 6.0f);
        String school = values.getString("school", "irons_spellbooks:ice");
        ParticleOptions shatterParticle = SpellMakerUtil.resolveParticle(
            values.getResourceLocation("shatterParticle", "minecraft:item_snowball"));

        // This is a new hit set, so entities struck at eruption can be struck again here, though
        // only once each even if they lie on several spikes.
        Set<LivingEntity> hit = new HashSet<>();
        for (Vec3[] line : lines) {
            if (shatterParticle != null) {
                // Shard particles along each spike.
                SpellMakerUtil.spawnParticleLine(level, shatterParticle, line[0], line[1], 8);
            }
            // The shatter pass widens each spike by 0.4, so the default thickness of 0.6 becomes
            // 1.0.
            for (LivingEntity t : SpellMakerUtil.gatherAlongLine(level, line[0], line[1], caster, thickness + 0.4f)) {
                if (hit.add(t)) {
                    SpellMakerUtil.applyDamage(level, caster, caster, t,
                        shatterDamage, school, values);
                }
            }
        }
    }

    /**
     * Returns the i-th of count unit directions. y steps evenly from 1 down to -1, r is the circle
     * radius at that height, and theta advances by the golden angle π(3 − √5), about 2.4 radians
     * per index. With 12 spikes, index 0 points straight up and index 11 straight down.
     */
    private static Vec3 fibSphere(int i, int count) {
        double y = count <= 1 ? 0.0 : 1.0 - (2.0 * i / (count - 1.0));
        // 1 - y*y is clamped at zero so rounding cannot pass a negative number to sqrt.
        double r = Math.sqrt(Math.max(0.0, 1.0 - y * y));
        double theta = i * Math.PI * (3.0 - Math.sqrt(5.0));
        return new Vec3(Math.cos(theta) * r, y, Math.sin(theta) * r).m_82541_();
    }
}
