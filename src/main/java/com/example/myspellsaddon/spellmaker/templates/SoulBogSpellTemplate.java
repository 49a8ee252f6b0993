/*
 * Turns the ground around an aimed point into a patch of a chosen block that grows, holds and then
 * reverts, while particles and damage pulse over it. `cast` reads and clamps the timing
 * parameters. It then hands the whole block lifecycle to `GroundTransformUtil.growHoldRevert`
 * together with a callback. The service invokes that callback to run `pulse`, which draws
 * particles and damages living entities within the radius it is given. The spell's `ParamValues`
 * are captured by that callback and read again on each pulse.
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

/** A foul bog: ground-only transformation of a small area with soul-tainted particles and periodic damage. */
public class SoulBogSpellTemplate implements SpellMakerTemplate {

    // Safety caps on the timed effect's block working set, growth and lifetime.
    private static final int MAX_BLOCKS = 60;
    /**
     * Upper bound on the hold phase in ticks; requests above it are cut down to it.
     */
    private static final int MAX_DURATION_TICKS = 200;
    /**
     * Upper bound on growth steps; `growSteps` is clamped into the range 1 to 10.
     */
    private static final int MAX_GROW_STEPS = 10;

    @Override
    public String id() {
        return "soul_bog";
    }

    @Override
    public TemplateCategory category() {
        return TemplateCategory.GROUND_EFFECTS;
    }

    @Override
    public String displayName() {
        return "Soul Bog";
    }

    @Override
    public List<ParamDef> params() {
        // The damage-over-time entries are not read here; they travel in `values` to
        // `applyDamage`, which receives the whole parameter set.
        List<ParamDef> p = new ArrayList<>(List.of(
                ParamDef.itemParam("blockVisual", "minecraft:soul_sand", "Ground Block Visual"),
                ParamDef.particleParam("particle", "minecraft:soul", "Floor Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:ender", "School"),
                ParamDef.floatParam("aimRange", 16.0f, "Aim Range"),
                ParamDef.floatParam("radius", 3.5f, "Patch Radius Once Fully Grown"),
                ParamDef.intParam("growSteps", 5, "Growth Steps From Seed to Full Patch (capped at 10)"),
                ParamDef.intParam("growIntervalTicks", 4, "Ticks Between Growth Steps"),
                ParamDef.intParam("durationTicks", 120, "Hold Duration After Fully Grown (capped at 200)"),
                ParamDef.intParam("tickIntervalTicks", 25, "Ticks Between Damage Pulses"),
                ParamDef.floatParam("damage", 2.0f, "Damage Per Pulse"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")));
        p.addAll(SpellMakerUtil.spellOnlyParams());
        return p;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values))
            return;
        Vec3 center = SpellMakerUtil.getTargetedPoint(level, caster, values.getFloat("aimRange", 16.0f));
        BlockState state = resolveState(values);
        float radius = values.getFloat("radius", 3.5f);
        // Clamps into [1, MAX_GROW_STEPS]: a request of 0 becomes 1 and a request of 25 becomes
        // 10.
        int growSteps = Math.min(MAX_GROW_STEPS, Math.max(1, values.getInt("growSteps", 5)));
        int growInterval = Math.max(1, values.getInt("growIntervalTicks", 4));
        // Same pattern for the hold, in [1, 200]: a request of 500 ticks holds for 200.
        int duration = Math.min(MAX_DURATION_TICKS, Math.max(1, values.getInt("durationTicks", 120)));
        int tickInterval = Math.max(1, values.getInt("tickIntervalTicks", 25));

        // The patch block count is always capped at MAX_BLOCKS, whatever the radius. The
        // callback's age argument is ignored, so every pulse uses the same damage and particles
        // whatever the patch's age.
        GroundTransformUtil.growHoldRevert(level, caster, center, radius, MAX_BLOCKS, state,
                growSteps, growInterval, duration, tickInterval,
                (lvl, cst, ctr, rad, age) -> pulse(lvl, cst, values, ctr, rad));
    }

    // Periodic damage sweep; the block visuals themselves are driven by the grow/hold/revert service.
    private void pulse(ServerLevel level, LivingEntity caster, ParamValues values, Vec3 center, float radius) {
        // The particle is resolved again on every pulse rather than once at cast time; a null
        // result just skips the visuals.
        ParticleOptions particle = SpellMakerUtil.resolveParticle(
                values.getResourceLocation("particle", "minecraft:soul"));
        // The particle spread scales with the radius, at 0.4 × radius horizontally, so a radius of
        // 3.5 spreads them about 1.4 blocks each way.
        if (particle != null)
            level.m_8767_(particle, center.f_82479_, center.f_82480_ + 0.4, center.f_82481_,
                    5, radius * 0.4, 0.3, radius * 0.4, 0.02);
        float damage = values.getFloat("damage", 2.0f);
        String school = values.getString("school", "irons_spellbooks:ender");
        // The caster is passed to `gatherInRadius` along with the area, and every target returned
        // is damaged once per pulse.
        for (LivingEntity target : SpellMakerUtil.gatherInRadius(level, center, radius, caster)) {
            SpellMakerUtil.applyDamage(level, caster, caster, target, damage, school, values);
        }
    }

    private static BlockState resolveState(ParamValues values) {
        Item item = SpellMakerUtil.resolveItem(
                values.getResourceLocation("blockVisual", "minecraft:soul_sand"));
        // If the chosen item maps to the Blocks.f_50016_ block, the next line swaps in
        // Blocks.f_50135_, so the patch never uses that block.
        Block block = Block.m_49814_(item);
        if (block == Blocks.f_50016_)
            block = Blocks.f_50135_;
        return block.m_49966_();
    }
}
