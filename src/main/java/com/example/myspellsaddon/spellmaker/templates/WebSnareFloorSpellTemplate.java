/*
 * Builds a ground patch at the caster's aim point by reading and clamping the cast parameters,
 * then hands the grow, hold and revert cycle to GroundTransformUtil.growHoldRevert. The only logic
 * kept here is a pulse callback, which growHoldRevert receives with the level, caster, centre and
 * radius. The other piece is a block-state lookup that turns the chosen item into the block to
 * place.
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
 * Web Snare Floor (Ground Effects) — grows a patch of ground blocks (cobweb by
 * default) at the aimed point, holds it and then reverts it, pulsing a
 * tick-interval damage field while it holds.
 */
public class WebSnareFloorSpellTemplate implements SpellMakerTemplate {

    /**
     * These are fixed caps. MAX_BLOCKS is passed straight to growHoldRevert, while the other two
     * clamp the user's hold duration and growth step count in cast.
     */
    private static final int MAX_BLOCKS = 60;
    private static final int MAX_DURATION_TICKS = 200;
    private static final int MAX_GROW_STEPS = 10;

    @Override
    public String id() {
        return "web_snare_floor";
    }

    @Override
    public TemplateCategory category() {
        return TemplateCategory.GROUND_EFFECTS;
    }

    @Override
    public String displayName() {
        return "Web Snare Floor";
    }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> p = new java.util.ArrayList<>(List.of(
                ParamDef.itemParam("blockVisual", "minecraft:cobweb", "Ground Block Visual"),
                ParamDef.particleParam("particle", "minecraft:crit", "Floor Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:nature", "School"),
                ParamDef.floatParam("aimRange", 16.0f, "Aim Range"),
                ParamDef.floatParam("radius", 3.5f, "Patch Radius Once Fully Grown"),
                ParamDef.intParam("growSteps", 5, "Growth Steps From Seed to Full Patch (capped at " + MAX_GROW_STEPS + ")"),
                ParamDef.intParam("growIntervalTicks", 4, "Ticks Between Growth Steps"),
                ParamDef.intParam("durationTicks", 120, "Hold Duration After Fully Grown (capped at " + MAX_DURATION_TICKS + ")"),
                ParamDef.intParam("tickIntervalTicks", 25, "Ticks Between Damage Pulses"),
                ParamDef.floatParam("damage", 1.0f, "Damage Per Pulse"),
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

        // The patch centre is wherever getTargetedPoint resolves within aimRange. Radius is used
        // as given, with no clamp here.
        Vec3 center = SpellMakerUtil.getTargetedPoint(level, caster, values.getFloat("aimRange", 16.0f));
        BlockState state = resolveState(values);
        float radius = values.getFloat("radius", 3.5f);
        // Growth steps are clamped to [1, 10] and hold duration to [1, 200]. Both intervals are
        // floored at 1, so a zero or negative setting becomes 1.
        int growSteps = Math.min(MAX_GROW_STEPS, Math.max(1, values.getInt("growSteps", 5)));
        int growInterval = Math.max(1, values.getInt("growIntervalTicks", 4));
        int duration = Math.min(MAX_DURATION_TICKS, Math.max(1, values.getInt("durationTicks", 120)));
        int tickInterval = Math.max(1, values.getInt("tickIntervalTicks", 25));

        GroundTransformUtil.growHoldRevert(level, caster, center, radius, MAX_BLOCKS, state,
                growSteps, growInterval, duration, tickInterval,
                (lvl, cst, cen, rad, age) -> pulse(lvl, cst, values, cen, rad));
    }

    private void pulse(ServerLevel level, LivingEntity caster, ParamValues values, Vec3 center, float radius) {
        ParticleOptions particle = SpellMakerUtil.resolveParticle(values.getResourceLocation("particle", "minecraft:crit"));
        if (particle != null) {
            // Places four particles 0.4 above the centre, spread over 40% of the radius
            // horizontally.
            level.m_8767_(particle, center.f_82479_, center.f_82480_ + 0.4, center.f_82481_,
                    4, radius * 0.4, 0.2, radius * 0.4, 0.01);
        }
        float damage = values.getFloat("damage", 1.0f);
        String school = values.getString("school", "irons_spellbooks:nature");
        // Each entity gatherInRadius returns for this centre and radius takes the same flat damage
        // on every pulse, with no record of earlier hits.
        for (LivingEntity target : SpellMakerUtil.gatherInRadius(level, center, radius, caster)) {
            SpellMakerUtil.applyDamage(level, caster, caster, target, damage, school, values);
        }
    }

    private static BlockState resolveState(ParamValues values) {
        Item item = SpellMakerUtil.resolveItem(values.getResourceLocation("blockVisual", "minecraft:cobweb"));
        Block block = Block.m_49814_(item);
        // Items without a block form fall back to cobweb
        if (block == Blocks.f_50016_) {
            block = Blocks.f_50033_;
        }
        // Only the block's default state is placed, and no block properties are taken from the
        // parameters.
        return block.m_49966_();
    }
}
