/*
 * Turns the ground around an aimed point into the chosen block through
 * GroundTransformUtil.growHoldRevert and hooks a pulse callback into it. cast only resolves the
 * block state and clamps the timing values. The growth, hold and revert schedule belongs to the
 * util, which calls back with the level, caster, centre and radius. Each pulse reads its settings
 * from the ParamValues captured at cast time and applies damage, an optional effect and an
 * optional upward push to everything gathered in the radius.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.spellmaker.GroundTransformUtil;
import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * GROUND-transform spore patch — see {@link GroundTransformUtil}. Grows from
 * a seed (Shroomlight by default), holds, and periodically pulses spore
 * particles, damage, a configurable effect (Poison by default) and an upward
 * pop to everything standing in it.
 */
public class ShroomlightSporeFloorSpellTemplate implements SpellMakerTemplate {

    /**
     * Block cap handed to growHoldRevert; it does not depend on radius.
     */
    private static final int MAX_BLOCKS = 60;
    /**
     * Ceiling for durationTicks; a requested 500 is cut to 200.
     */
    private static final int MAX_DURATION_TICKS = 200; // ~10 seconds
    /**
     * Ceiling for growSteps; a requested 20 is cut to 10.
     */
    private static final int MAX_GROW_STEPS = 10;

    @Override public String id() { return "shroomlight_spore_floor"; }
    @Override public TemplateCategory category() { return TemplateCategory.GROUND_EFFECTS; }
    @Override public String displayName() { return "Shroomlight Spore Floor"; }

    /**
     * The damage, effect and pop defaults here repeat the fallbacks pulse uses when it reads v.
     */
    @Override public List<ParamDef> params() {
        List<ParamDef> p = new ArrayList<>(List.of(
                ParamDef.itemParam("blockVisual", "minecraft:shroomlight", "Ground Block Visual"),
                ParamDef.particleParam("particle", "minecraft:crimson_spore", "Floor Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:nature", "School"),
                ParamDef.mobEffectParam("sporeEffect", "minecraft:poison", "Spore Effect"),
                ParamDef.floatParam("aimRange", 16f, "Aim Range"),
                ParamDef.floatParam("radius", 3.5f, "Patch Radius Once Fully Grown"),
                ParamDef.intParam("growSteps", 5, "Growth Steps From Seed to Full Patch (capped at " + MAX_GROW_STEPS + ")"),
                ParamDef.intParam("growIntervalTicks", 4, "Ticks Between Growth Steps"),
                ParamDef.intParam("durationTicks", 120, "Hold Duration After Fully Grown (capped at " + MAX_DURATION_TICKS + ")"),
                ParamDef.intParam("tickIntervalTicks", 25, "Ticks Between Spore Pulses"),
                ParamDef.floatParam("damage", 1.5f, "Damage Per Pulse"),
                ParamDef.intParam("sporeDurationTicks", 60, "Spore Effect Duration Per Pulse"),
                ParamDef.intParam("sporeAmplifier", 0, "Spore Effect Amplifier"),
                ParamDef.floatParam("popStrength", 0.35f, "Upward Pop Strength Per Pulse"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")));
        p.addAll(SpellMakerUtil.spellOnlyParams());
        return p;
    }

    @Override public void cast(ServerLevel level, LivingEntity caster, ParamValues v) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, v)) return;

        // The patch centre is the point getTargetedPoint finds within aimRange, not the caster's
        // position.
        Vec3 center = SpellMakerUtil.getTargetedPoint(level, caster, v.getFloat("aimRange", 16f));
        BlockState state = resolveState(v);

        float radius = v.getFloat("radius", 3.5f);
        // growSteps is clamped to 1..10, and the interval, duration and pulse spacing are each
        // floored at 1, so zero or negative inputs still give a valid schedule.
        int growSteps = Math.min(MAX_GROW_STEPS, Math.max(1, v.getInt("growSteps", 5)));
        int growInterval = Math.max(1, v.getInt("growIntervalTicks", 4));
        int duration = Math.min(MAX_DURATION_TICKS, Math.max(1, v.getInt("durationTicks", 120)));
        int tickInterval = Math.max(1, v.getInt("tickIntervalTicks", 25));

        // The callback's age argument is ignored; pulse uses the centre and radius the util
        // supplies.
        GroundTransformUtil.growHoldRevert(level, caster, center, radius, MAX_BLOCKS, state,
                growSteps, growInterval, duration, tickInterval,
                (lvl, cst, ctr, rad, age) -> pulse(lvl, cst, v, ctr, rad));
    }

    /**
     * Every setting is read from v on each call rather than once at cast time.
     */
    private void pulse(ServerLevel level, LivingEntity caster, ParamValues v, Vec3 center, float radius) {
        ParticleOptions particle = SpellMakerUtil.resolveParticle(
                v.getResourceLocation("particle", "minecraft:crimson_spore"));
        if (particle != null) {
            // Eight particles 0.4 above the centre, with the horizontal arguments at 40% of the
            // radius (1.4 for the default 3.5) and 0.2 vertically; skipped when the particle id
            // resolves to null.
            level.m_8767_(particle, center.f_82479_, center.f_82480_ + 0.4, center.f_82481_, 8,
                    radius * 0.4, 0.2, radius * 0.4, 0.01);
        }

        float damage = v.getFloat("damage", 1.5f);
        String school = v.getString("school", "irons_spellbooks:nature");
        MobEffect sporeEffect = SpellMakerUtil.resolveMobEffect(
                v.getResourceLocation("sporeEffect", "minecraft:poison"));
        // Duration is floored at 1 tick and amplifier at 0, so negative settings never reach the
        // effect constructor.
        int sporeDurationTicks = Math.max(1, v.getInt("sporeDurationTicks", 60));
        int sporeAmplifier = Math.max(0, v.getInt("sporeAmplifier", 0));
        float popStrength = v.getFloat("popStrength", 0.35f);

        // Each gathered entity takes damage first, then the effect, then the pop.
        for (LivingEntity target : SpellMakerUtil.gatherInRadius(level, center, radius, caster)) {
            SpellMakerUtil.applyDamage(level, caster, caster, target, damage, school, v);
            if (sporeEffect != null) {
                // Flags are passed as false and true; a null effect lookup skips only this step.
                target.m_7292_(new MobEffectInstance(sporeEffect, sporeDurationTicks, sporeAmplifier, false, true));
            }
            // A zero or negative popStrength disables the push entirely.
            if (popStrength > 0) {
                // popStrength is added to the existing Y component of m_20184_ rather than
                // replacing it, so 0.1 already present plus the default 0.35 gives 0.45.
                target.m_20256_(target.m_20184_().m_82520_(0, popStrength, 0));
                target.f_19864_ = true;
            }
        }
    }

    /**
     * Same fallback pattern as the other templates: Blocks.f_50701_ replaces Blocks.f_50016_
     * before the m_49966_ state is taken.
     */
    private static BlockState resolveState(ParamValues v) {
        Item item = SpellMakerUtil.resolveItem(v.getResourceLocation("blockVisual", "minecraft:shroomlight"));
        Block block = Block.m_49814_(item);
        return (block == Blocks.f_50016_ ? Blocks.f_50701_ : block).m_49966_();
    }
}
