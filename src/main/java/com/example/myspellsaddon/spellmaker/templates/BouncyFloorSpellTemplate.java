/*
 * Turns ground around the aimed point into a patch of the chosen block that grows, holds and
 * reverts, and deals damage in pulses while it lasts. cast clamps the timing parameters and hands
 * the grow, hold and revert schedule to GroundTransformUtil.growHoldRevert, along with a callback.
 * The callback runs pulse, which spawns particles and damages every living entity within the
 * radius. resolveState supplies the block used for the patch.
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

// Grows a patch of ground blocks at the aimed point, pulses damage while it holds, then reverts.
public class BouncyFloorSpellTemplate implements SpellMakerTemplate {

    /**
     * Passed to the ground transform as a limit on the size of the patch.
     */
    private static final int MAX_BLOCKS = 60;
    private static final int MAX_DURATION_TICKS = 200;
    private static final int MAX_GROW_STEPS = 10;

    @Override
    public String id() { return "bouncy_floor"; }

    @Override
    public TemplateCategory category() { return TemplateCategory.GROUND_EFFECTS; }

    @Override
    public String displayName() { return "Bouncy Floor"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> p = new ArrayList<>(List.of(
                ParamDef.itemParam("blockVisual", "minecraft:slime_block", "Ground Block Visual"),
                ParamDef.particleParam("particle", "minecraft:item_slime", "Floor Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:nature", "School"),
                ParamDef.floatParam("aimRange", 16.0F, "Aim Range"),
                ParamDef.floatParam("radius", 3.5F, "Patch Radius Once Fully Grown"),
                ParamDef.intParam("growSteps", 5, "Growth Steps From Seed to Full Patch (capped at " + MAX_GROW_STEPS + ")"),
                ParamDef.intParam("growIntervalTicks", 4, "Ticks Between Growth Steps"),
                ParamDef.intParam("durationTicks", 120, "Hold Duration After Fully Grown (capped at " + MAX_DURATION_TICKS + ")"),
                ParamDef.intParam("tickIntervalTicks", 30, "Ticks Between Damage Pulses"),
                ParamDef.floatParam("damage", 1.0F, "Damage Per Pulse"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")));
        p.addAll(SpellMakerUtil.spellOnlyParams());
        return p;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) return;

        // The patch centre is the point the caster aims at, within aimRange.
        Vec3 center = SpellMakerUtil.getTargetedPoint(level, caster, values.getFloat("aimRange", 16.0F));
        BlockState state = resolveState(values);
        // The radius is not clamped; the patch size is limited only by MAX_BLOCKS.
        float radius = values.getFloat("radius", 3.5F);
        // Clamps to 1..MAX_GROW_STEPS, so 0 gives a single step and 25 gives ten.
        int growSteps = Math.min(MAX_GROW_STEPS, Math.max(1, values.getInt("growSteps", 5)));
        int growInterval = Math.max(1, values.getInt("growIntervalTicks", 4));
        // Clamps to 1..MAX_DURATION_TICKS, so a request for 500 ticks holds for 200.
        int duration = Math.min(MAX_DURATION_TICKS, Math.max(1, values.getInt("durationTicks", 120)));
        // The minimum of one tick also keeps the pulse interval from being zero or negative.
        int tickInterval = Math.max(1, values.getInt("tickIntervalTicks", 30));

        // The callback ignores the age argument and passes the values from this cast into pulse.
        GroundTransformUtil.growHoldRevert(level, caster, center, radius, MAX_BLOCKS, state,
                growSteps, growInterval, duration, tickInterval,
                (lvl, cst, ctr, rad, age) -> pulse(lvl, cst, values, ctr, rad));
    }

    /**
     * There is no hit set, so an entity that stays inside the radius takes damage on every pulse.
     */
    private void pulse(ServerLevel level, LivingEntity caster, ParamValues values, Vec3 center, float radius) {
        // The particle is resolved again on each pulse, and an unresolvable id only skips the
        // visual.
        ParticleOptions particle = SpellMakerUtil.resolveParticle(values.getResourceLocation("particle", "minecraft:item_slime"));
        if (particle != null) {
            // Four particles, 0.4 blocks above the centre, spread over 40% of the radius. With a
            // radius of 3.5 the spread is 1.4 blocks on each horizontal axis.
            level.m_8767_(particle, center.f_82479_, center.f_82480_ + 0.4, center.f_82481_, 4, radius * 0.4, 0.2, radius * 0.4, 0.01);
        }
        float damage = values.getFloat("damage", 1.0F);
        String school = values.getString("school", "irons_spellbooks:nature");
        for (LivingEntity target : SpellMakerUtil.gatherInRadius(level, center, radius, caster)) {
            SpellMakerUtil.applyDamage(level, caster, caster, target, damage, school, values);
        }
    }

    private static BlockState resolveState(ParamValues values) {
        Item item = SpellMakerUtil.resolveItem(values.getResourceLocation("blockVisual", "minecraft:slime_block"));
        Block block = Block.m_49814_(item);
        // A blockless item falls back to a fixed block, the same pattern as the other templates.
        if (block == Blocks.f_50016_) block = Blocks.f_50374_;
        return block.m_49966_();
    }
}
