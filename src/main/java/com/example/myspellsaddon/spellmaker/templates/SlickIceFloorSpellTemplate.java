/*
 * Builds a ground-effect spell that turns a patch around an aimed point into the configured block
 * and damages whatever stands in it. cast picks the point, resolves the block state, clamps the
 * growth and timing parameters, and hands everything to GroundTransformUtil.growHoldRevert with a
 * pulse callback. Each time that callback runs, pulse spawns particles over the patch and damages
 * every living entity that gatherInRadius returns. The captured ParamValues is read again on every
 * pulse, so damage, school and particle are looked up per pulse rather than once at cast.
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

/** A growing patch of ice around the targeted point that periodically damages anything within it. */
public class SlickIceFloorSpellTemplate implements SpellMakerTemplate {
    /**
     * Block limit passed straight to growHoldRevert. Unlike the other caps, it has no matching
     * parameter.
     */
    private static final int MAX_BLOCKS = 60;
    /**
     * Upper bounds applied in cast. They are also quoted in the parameter labels so the UI text
     * matches the clamp.
     */
    private static final int MAX_DURATION_TICKS = 200;
    private static final int MAX_GROW_STEPS = 10;

    @Override public String id() { return "slick_ice_floor"; }
    @Override public TemplateCategory category() { return TemplateCategory.GROUND_EFFECTS; }
    @Override public String displayName() { return "Slick Ice Floor"; }

    @Override
    public List<ParamDef> params() {
        // Copied into an ArrayList because List.of is immutable and the shared spell-only
        // parameters are appended afterwards.
        List<ParamDef> p = new ArrayList<>(List.of(
            ParamDef.itemParam("blockVisual", "minecraft:blue_ice", "Ground Block Visual"),
            ParamDef.particleParam("particle", "minecraft:snowflake", "Floor Particle"),
            ParamDef.schoolParam("school", "irons_spellbooks:ice", "School"),
            ParamDef.floatParam("aimRange", 16f, "Aim Range"),
            ParamDef.floatParam("radius", 4f, "Patch Radius Once Fully Grown"),
            ParamDef.intParam("growSteps", 5, "Growth Steps From Seed to Full Patch (capped at " + MAX_GROW_STEPS + ")"),
            ParamDef.intParam("growIntervalTicks", 4, "Ticks Between Growth Steps"),
            ParamDef.intParam("durationTicks", 100, "Hold Duration After Fully Grown (capped at " + MAX_DURATION_TICKS + ")"),
            ParamDef.intParam("tickIntervalTicks", 30, "Ticks Between Damage Pulses"),
            ParamDef.floatParam("damage", 1.5f, "Damage Per Pulse"),
            ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
            ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
            ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")
        ));
        p.addAll(SpellMakerUtil.spellOnlyParams());
        return p;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues v) {
        // When a bound spell override handles the cast, none of this template's own effect runs.
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, v)) return;
        Vec3 center = SpellMakerUtil.getTargetedPoint(level, caster, v.getFloat("aimRange", 16f));
        BlockState state = resolveState(v);
        float radius = v.getFloat("radius", 4f);
        // Clamped to 1..MAX_GROW_STEPS, so 0 becomes 1 and 25 becomes 10.
        int growSteps = Math.min(MAX_GROW_STEPS, Math.max(1, v.getInt("growSteps", 5)));
        // A floor of 1 keeps both intervals positive, so a configured 0 or a negative value
        // becomes 1 tick.
        int growInterval = Math.max(1, v.getInt("growIntervalTicks", 4));
        int duration = Math.min(MAX_DURATION_TICKS, Math.max(1, v.getInt("durationTicks", 100)));
        int tickInterval = Math.max(1, v.getInt("tickIntervalTicks", 30));
        // The callback ignores the age argument and uses the centre and radius growHoldRevert
        // passes in, not the values computed here.
        GroundTransformUtil.growHoldRevert(level, caster, center, radius, MAX_BLOCKS, state,
                growSteps, growInterval, duration, tickInterval,
                (lvl, cst, ctr, rad, age) -> pulse(lvl, cst, v, ctr, rad));
    }

    private void pulse(ServerLevel level, LivingEntity caster, ParamValues v, Vec3 center, float radius) {
        ParticleOptions particle = SpellMakerUtil.resolveParticle(
            v.getResourceLocation("particle", "minecraft:snowflake"));
        // A particle that does not resolve only skips the visuals; the damage below still applies.
        if (particle != null) {
            // The spread scales with the radius: a radius of 4 gives 1.6 horizontal spread, 6
            // particles, and 0.2 of lift above the centre.
            level.m_8767_(particle, center.f_82479_, center.f_82480_ + 0.2, center.f_82481_, 6,
                radius * 0.4, 0.1, radius * 0.4, 0.01);
        }
        float damage = v.getFloat("damage", 1.5f);
        String school = v.getString("school", "irons_spellbooks:ice");
        // The caster is passed to gatherInRadius and fills two argument slots of applyDamage. v is
        // passed along so applyDamage sees the full parameter set.
        for (LivingEntity target : SpellMakerUtil.gatherInRadius(level, center, radius, caster)) {
            SpellMakerUtil.applyDamage(level, caster, caster, target, damage, school, v);
        }
    }

    /**
     * When Block.m_49814_ maps the chosen item to Blocks.f_50016_, Blocks.f_50568_ is substituted,
     * so a block state is always returned.
     */
    private static BlockState resolveState(ParamValues v) {
        Item item = SpellMakerUtil.resolveItem(v.getResourceLocation("blockVisual", "minecraft:blue_ice"));
        Block block = Block.m_49814_(item);
        if (block == Blocks.f_50016_) block = Blocks.f_50568_;
        return block.m_49966_();
    }
}
