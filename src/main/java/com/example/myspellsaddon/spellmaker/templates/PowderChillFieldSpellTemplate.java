/*
 * Builds a ground-effect spell: cast reads and clamps its settings, resolves a block state from
 * the item parameter, and passes everything to GroundTransformUtil.growHoldRevert with a callback.
 * That callback ignores its age argument and runs pulse with the ParamValues captured at cast
 * time. pulse re-reads the particle, damage and school values on each call, then damages every
 * entity that gatherInRadius returns around the center.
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
 * A powder-snow patch that gradually expands out from the targeted point,
 * holds there for a while, pulsing damage, then reverts the ground.
 */
public class PowderChillFieldSpellTemplate implements SpellMakerTemplate {

    /** Hard cap on the hold duration, in ticks. */
    private static final int MAX_DURATION_TICKS = 200;

    /** Cap on how many growth steps the expansion phase is allowed to take. */
    private static final int MAX_GROW_STEPS = 10;

    /**
     * Fixed limit passed to growHoldRevert as its block-count argument; it is not a parameter, so
     * raising radius does not raise it.
     */
    private static final int MAX_BLOCKS = 60;

    @Override
    public String id() {
        return "powder_chill_field";
    }

    @Override
    public TemplateCategory category() {
        return TemplateCategory.GROUND_EFFECTS;
    }

    @Override
    public String displayName() {
        return "Powder Chill Field";
    }

    @Override
    public List<ParamDef> params() {
        // List.of is wrapped in an ArrayList because List.of returns an immutable list, and the
        // addAll below would otherwise throw UnsupportedOperationException.
        List<ParamDef> p = new ArrayList<>(List.of(
                ParamDef.itemParam("blockVisual", "minecraft:powder_snow", "Ground Block Visual"),
                ParamDef.particleParam("particle", "minecraft:snowflake", "Floor Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:ice", "School"),
                ParamDef.floatParam("aimRange", 16f, "Aim Range"),
                ParamDef.floatParam("radius", 3.5f, "Patch Radius Once Fully Grown"),
                ParamDef.intParam("growSteps", 5, "Growth Steps From Seed to Full Patch (capped at " + MAX_GROW_STEPS + ")"),
                ParamDef.intParam("growIntervalTicks", 4, "Ticks Between Growth Steps"),
                ParamDef.intParam("durationTicks", 120, "Hold Duration After Fully Grown (capped at " + MAX_DURATION_TICKS + ")"),
                ParamDef.intParam("tickIntervalTicks", 20, "Ticks Between Damage Pulses"),
                ParamDef.floatParam("damage", 2.0f, "Damage Per Pulse (on top of powder snow's own freeze)"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")));
        // The shared spell-only parameters are appended after the template's own, so they always
        // come last in the list.
        p.addAll(SpellMakerUtil.spellOnlyParams());
        return p;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues vals) {
        // When the bound-spell override handles the cast, nothing below runs: no patch and no
        // pulses.
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, vals)) return;
        Vec3 center = SpellMakerUtil.getTargetedPoint(level, caster, vals.getFloat("aimRange", 16f));
        BlockState state = resolveState(vals);
        // Radius is not clamped; only the step, interval and duration values below get bounds.
        float radius = vals.getFloat("radius", 3.5f);
        // Clamped to the range 1 to MAX_GROW_STEPS: 0 becomes 1 and 25 becomes 10.
        int growSteps = Math.min(MAX_GROW_STEPS, Math.max(1, vals.getInt("growSteps", 5)));
        // Floored at 1 so the growth interval is never zero or negative.
        int growInterval = Math.max(1, vals.getInt("growIntervalTicks", 4));
        // Clamped to 1 to MAX_DURATION_TICKS: 500 becomes 200, and -5 becomes 1.
        int duration = Math.min(MAX_DURATION_TICKS, Math.max(1, vals.getInt("durationTicks", 120)));
        int tickInterval = Math.max(1, vals.getInt("tickIntervalTicks", 20));

        // The lambda drops the age argument, so every pulse hits with the same damage no matter
        // how long the patch has held.
        GroundTransformUtil.growHoldRevert(level, caster, center, radius, MAX_BLOCKS, state,
                growSteps, growInterval, duration, tickInterval,
                (lvl, c, ctr, r, age) -> pulse(lvl, c, vals, ctr, r));
    }

    private void pulse(ServerLevel level, LivingEntity caster, ParamValues vals, Vec3 center, float radius) {
        // The particle is resolved again on every pulse; a null result only skips the visuals, and
        // damage still applies.
        ParticleOptions particle = SpellMakerUtil.resolveParticle(vals.getResourceLocation("particle", "minecraft:snowflake"));
        if (particle != null) {
            // The spread scales with the radius: radius 3.5 gives 1.4 on each horizontal axis,
            // with 5 particles raised 0.3 above the center.
            level.m_8767_(particle,
                    center.f_82479_, center.f_82480_ + 0.3, center.f_82481_,
                    5, radius * 0.4, 0.2, radius * 0.4, 0.02);
        }
        float dmg = vals.getFloat("damage", 2.0f);
        String school = vals.getString("school", "irons_spellbooks:ice");
        // vals is passed through to applyDamage, so it gets the damageOverTime and DoT settings
        // declared in params.
        for (LivingEntity t : SpellMakerUtil.gatherInRadius(level, center, radius, caster)) {
            SpellMakerUtil.applyDamage(level, caster, caster, t, dmg, school, vals);
        }
    }

    private static BlockState resolveState(ParamValues vals) {
        Item item = SpellMakerUtil.resolveItem(vals.getResourceLocation("blockVisual", "minecraft:powder_snow"));
        // When the item maps to Blocks.f_50016_, Blocks.f_152499_ is used instead, so the patch
        // still gets a block.
        Block block = Block.m_49814_(item);
        if (block == Blocks.f_50016_) block = Blocks.f_152499_;
        return block.m_49966_();
    }
}
