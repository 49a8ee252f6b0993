/*
 * Honeyed Ground lays a timed ground patch: cast reads and clamps the shape and timing values,
 * resolves the block to lay, and hands everything to GroundTransformUtil.growHoldRevert together
 * with a callback. That callback runs pulse, which holds all the per-pulse logic in this class.
 * pulse re-reads its particle, damage and school from the same ParamValues on every call, so those
 * values must stay readable for the whole life of the effect.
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
 * Honeyed Ground — a patch of honey grows step by step around the targeted point, holds for a while, then reverts;
 * while it is held, each pulse spawns floor particles and damages entities inside the patch radius.
 *
 * <p><b>Patch growth is handled by {@link GroundTransformUtil#growHoldRevert}; this template only supplies block/shape/
 * duration/damage-tick parameters.</b>
 */
public class HoneyedGroundSpellTemplate implements SpellMakerTemplate {

    /**
     * Cap on patch blocks, passed straight to growHoldRevert; it is not offered as a param.
     */
    private static final int MAX_BLOCKS = 60;
    private static final int MAX_GROW_STEPS = 10;
    private static final int MAX_DURATION_TICKS = 200;

    @Override public String id() { return "honeyed_ground"; }
    @Override public TemplateCategory category() { return TemplateCategory.GROUND_EFFECTS; }
    @Override public String displayName() { return "Honeyed Ground"; }

    @Override
    public List<ParamDef> params() {
        // Each key and default here must match the key and fallback read in cast and pulse,
        // because those reads carry their own fallback values instead of looking them up from this
        // list.
        List<ParamDef> p = new ArrayList<>(List.of(
                ParamDef.itemParam("blockVisual", "minecraft:honey_block", "Ground Block Visual"),
                ParamDef.particleParam("particle", "minecraft:falling_honey", "Floor Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:nature", "School"),

                ParamDef.floatParam("aimRange", 16f, "Aim Range"),
                ParamDef.floatParam("radius", 3.5f, "Patch Radius Once Fully Grown"),

                ParamDef.intParam("growSteps", 5, "Growth Steps From Seed to Full Patch (capped at " + MAX_GROW_STEPS + ")"),
                ParamDef.intParam("growIntervalTicks", 4, "Ticks Between Growth Steps"),
                ParamDef.intParam("durationTicks", 120, "Hold Duration After Fully Grown (capped at " + MAX_DURATION_TICKS + ")"),

                ParamDef.intParam("tickIntervalTicks", 30, "Ticks Between Damage Pulses"),
                ParamDef.floatParam("damage", 1f, "Damage Per Pulse"),

                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")));
        // The shared spell-only params are appended after this template's own, so they always come
        // last.
        p.addAll(SpellMakerUtil.spellOnlyParams());
        return p;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        // When the override call returns true, the cast ends here and no patch is made.
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) return;

        Vec3 center = SpellMakerUtil.getTargetedPoint(level, caster, values.getFloat("aimRange", 16f));
        BlockState state = resolveState(values);
        float radius = values.getFloat("radius", 3.5f);
        // Clamped to 1..MAX_GROW_STEPS, so 0 becomes 1 and 25 becomes 10.
        int growSteps = Math.min(MAX_GROW_STEPS, Math.max(1, values.getInt("growSteps", 5)));
        int growInterval = Math.max(1, values.getInt("growIntervalTicks", 4));
        // Same clamp against MAX_DURATION_TICKS: 500 becomes 200 and a negative value becomes 1.
        // The two interval values below only get a floor of 1, which keeps them positive.
        int duration = Math.min(MAX_DURATION_TICKS, Math.max(1, values.getInt("durationTicks", 120)));
        int tickInterval = Math.max(1, values.getInt("tickIntervalTicks", 30));

        // The callback ignores the age argument and uses the center and radius the utility passes
        // in, not the local variables.
        GroundTransformUtil.growHoldRevert(level, caster, center, radius, MAX_BLOCKS, state,
                growSteps, growInterval, duration, tickInterval,
                (lvl, cst, ctr, rad, age) -> pulse(lvl, cst, values, ctr, rad));
    }

    private void pulse(ServerLevel level, LivingEntity caster, ParamValues values, Vec3 center, float radius) {
        ParticleOptions particle = SpellMakerUtil.resolveParticle(
                values.getResourceLocation("particle", "minecraft:falling_honey"));
        // When the particle resolves to null, the pulse skips the visuals but still deals damage.
        if (particle != null) {
            // Four particles per pulse, half a block above the center, spread by 40% of the radius
            // on x and z: a radius of 3.5 gives a spread of 1.4, with a fixed 0.3 vertically.
            level.m_8767_(particle, center.f_82479_, center.f_82480_ + 0.5, center.f_82481_,
                    4, radius * 0.4, 0.3, radius * 0.4, 0.01);
        }

        float damage = values.getFloat("damage", 1f);
        String school = values.getString("school", "irons_spellbooks:nature");
        // The caster is passed to gatherInRadius, and each entity it returns takes the full damage
        // once per pulse.
        for (LivingEntity target : SpellMakerUtil.gatherInRadius(level, center, radius, caster)) {
            SpellMakerUtil.applyDamage(level, caster, caster, target, damage, school, values);
        }
    }

    /** The block of the configured item; falls back to the honey block when the item has no block. */
    private static BlockState resolveState(ParamValues values) {
        Item item = SpellMakerUtil.resolveItem(
                values.getResourceLocation("blockVisual", "minecraft:honey_block"));
        Block block = Block.m_49814_(item);
        if (block == Blocks.f_50016_) block = Blocks.f_50719_;
        return block.m_49966_();
    }
}
