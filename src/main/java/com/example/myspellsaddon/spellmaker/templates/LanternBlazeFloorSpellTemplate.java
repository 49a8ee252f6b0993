/*
 * Turns a patch of ground at the aimed point into a chosen block and damages and ignites creatures
 * standing in it. cast clamps the timing parameters and hands everything to
 * GroundTransformUtil.growHoldRevert, with pulse as the callback it receives. The callback lambda
 * discards the age argument and forwards the level, caster, centre and radius it is given. pulse
 * re-reads the captured ParamValues on every call for particles, damage, school and ignition.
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
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Lantern Blaze Floor -- built on {@link GroundTransformUtil}: a patch of your chosen block grows out to full size
 * over a few steps, then holds, pulsing fire damage and setting on fire whatever stands in it, before reverting.
 */
public class LanternBlazeFloorSpellTemplate implements SpellMakerTemplate {

    private static final int MAX_BLOCKS = 60;
    /**
     * Upper bounds applied in cast and pulse: hold duration at most 200 ticks, growth steps at
     * most 10, fire at most 15 seconds per pulse; MAX_BLOCKS is only handed on to growHoldRevert.
     */
    private static final int MAX_DURATION_TICKS = 200;
    private static final int MAX_GROW_STEPS = 10;
    private static final int MAX_FIRE_SECONDS = 15;

    @Override
    public String id() {
        return "lantern_blaze_floor";
    }

    @Override
    public TemplateCategory category() {
        return TemplateCategory.GROUND_EFFECTS;
    }

    @Override
    public String displayName() {
        return "Lantern Blaze Floor";
    }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> p = new ArrayList<>(List.of(
                ParamDef.itemParam("blockVisual", "minecraft:lantern", "Ground Block Visual"),
                ParamDef.particleParam("particle", "minecraft:flame", "Floor Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:fire", "School"),
                ParamDef.floatParam("aimRange", 16.0f, "Aim Range"),
                ParamDef.floatParam("radius", 3.0f, "Patch Radius Once Fully Grown"),
                ParamDef.intParam("growSteps", 5, "Growth Steps From Seed to Full Patch (capped at " + MAX_GROW_STEPS + ")"),
                ParamDef.intParam("growIntervalTicks", 4, "Ticks Between Growth Steps"),
                ParamDef.intParam("durationTicks", 120, "Hold Duration After Fully Grown (capped at " + MAX_DURATION_TICKS + ")"),
                ParamDef.intParam("tickIntervalTicks", 30, "Ticks Between Blaze Pulses"),
                ParamDef.floatParam("damage", 2.0f, "Damage Per Pulse"),
                ParamDef.intParam("igniteSeconds", 4, "Seconds Set Ablaze Per Pulse (capped at " + MAX_FIRE_SECONDS + ")"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")
        ));
        p.addAll(SpellMakerUtil.spellOnlyParams());
        return p;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) {
            return;
        }
        // The patch centres on the targeted point within aimRange; unlike the timing values,
        // radius is passed on unclamped.
        Vec3 center = SpellMakerUtil.getTargetedPoint(level, caster, values.getFloat("aimRange", 16.0f));
        BlockState state = resolveState(values);
        float radius = values.getFloat("radius", 3.0f);
        // growSteps is clamped to 1..10, so a request of 0 becomes 1 and 25 becomes 10.
        int growSteps = Math.min(MAX_GROW_STEPS, Math.max(1, values.getInt("growSteps", 5)));
        int growInterval = Math.max(1, values.getInt("growIntervalTicks", 4));
        // Duration is clamped to 1..200 and both intervals floored at 1 tick, so a zero or
        // negative interval never reaches the utility.
        int duration = Math.min(MAX_DURATION_TICKS, Math.max(1, values.getInt("durationTicks", 120)));
        int tickInterval = Math.max(1, values.getInt("tickIntervalTicks", 30));

        GroundTransformUtil.growHoldRevert(level, caster, center, radius, MAX_BLOCKS, state,
                growSteps, growInterval, duration, tickInterval,
                (lvl, cst, ctr, rad, age) -> pulse(lvl, cst, values, ctr, rad));
    }

    private void pulse(ServerLevel level, LivingEntity caster, ParamValues values, Vec3 center, float radius) {
        ParticleOptions particle = SpellMakerUtil.resolveParticle(
                values.getResourceLocation("particle", "minecraft:flame"));
        if (particle != null) {
            // Particles rise from 0.4 above the centre; the horizontal spread arguments are radius
            // * 0.4, so the default radius 3 gives 1.2 and the puff widens with the patch.
            level.m_8767_(particle, center.f_82479_, center.f_82480_ + 0.4, center.f_82481_,
                    6, radius * 0.4, 0.2, radius * 0.4, 0.02);
        }

        float damage = values.getFloat("damage", 2.0f);
        // Clamped to 0..15; 0 skips the ignite call entirely, and a setting of 20 becomes 15.
        int igniteSeconds = Math.min(MAX_FIRE_SECONDS, Math.max(0, values.getInt("igniteSeconds", 4)));
        String school = values.getString("school", "irons_spellbooks:fire");
        // Every creature returned for the radius is damaged once per pulse; nothing tracks targets
        // between pulses, so one that stays in the patch is hit again on each pulse.
        for (LivingEntity target : SpellMakerUtil.gatherInRadius(level, center, radius, caster)) {
            SpellMakerUtil.applyDamage(level, caster, caster, target, damage, school, values);
            if (igniteSeconds > 0) {
                // Ignition is renewed with igniteSeconds on every pulse for each target inside the
                // radius.
                target.m_20254_(igniteSeconds);
            }
        }
    }

    /**
     * Same item-to-block mapping as the landslide template, but Blocks.f_50016_ falls back to
     * Blocks.f_50681_.
     */
    private static BlockState resolveState(ParamValues values) {
        Item item = SpellMakerUtil.resolveItem(values.getResourceLocation("blockVisual", "minecraft:lantern"));
        Block block = Block.m_49814_(item);
        if (block == Blocks.f_50016_) {
            block = Blocks.f_50681_;
        }
        return block.m_49966_();
    }
}
