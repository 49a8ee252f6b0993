/*
 * Grows a temporary patch of a chosen block where the caster aims, and uses it as a damaging,
 * rooting zone. `cast` picks the point, resolves the block, clamps the timing values and hands
 * them to `GroundTransformUtil.growHoldRevert`, which drives the grow, hold and revert phases. On
 * each pulse that utility calls back into `pulse` with the current centre and radius. `pulse`
 * reads its own parameters from the same `ParamValues` captured at cast time, then damages each
 * gathered target and stacks the root effect on it. The template keeps only static constants, so
 * nothing is shared between casts.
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
 * Mossy Root Floor — grows a patch of a configurable block (moss by default) at the targeted point,
 * holds it for a while and then reverts it. While it holds, it periodically pulses: damaging targets
 * inside the patch and applying a root effect whose amplifier stacks up to a cap.
 */
public class MossyRootFloorSpellTemplate implements SpellMakerTemplate {
    /**
     * Block-count limit handed to `growHoldRevert` on every cast; unlike radius it is not exposed
     * as a parameter.
     */
    private static final int MAX_BLOCKS = 60;
    /**
     * Upper bound for `durationTicks`, also quoted in the parameter label. A request of 500
     * becomes 200.
     */
    private static final int MAX_DURATION_TICKS = 200;
    /**
     * Upper bound for `growSteps`, also quoted in its label.
     */
    private static final int MAX_GROW_STEPS = 10;
    /**
     * Upper bound for the user's `maxAmplifier`, so stacking can never exceed amplifier 5.
     */
    private static final int MAX_AMPLIFIER_CAP = 5;

    @Override
    public String id() {
        return "mossy_root_floor";
    }

    @Override
    public TemplateCategory category() {
        return TemplateCategory.GROUND_EFFECTS;
    }

    @Override
    public String displayName() {
        return "Mossy Root Floor";
    }

    @Override
    public List<ParamDef> params() {
        // Wrapped in an `ArrayList` because `List.of` is immutable and the shared spell-only
        // parameters are appended below.
        List<ParamDef> params = new ArrayList<>(List.of(
                ParamDef.itemParam("blockVisual", "minecraft:moss_block", "Ground Block Visual"),
                ParamDef.particleParam("particle", "minecraft:happy_villager", "Floor Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:nature", "School"),
                ParamDef.mobEffectParam("rootEffect", "minecraft:slowness", "Root Effect"),
                ParamDef.floatParam("aimRange", 16.0f, "Aim Range"),
                ParamDef.floatParam("radius", 3.5f, "Patch Radius Once Fully Grown"),
                ParamDef.intParam("growSteps", 5, "Growth Steps From Seed to Full Patch (capped at " + MAX_GROW_STEPS + ")"),
                ParamDef.intParam("growIntervalTicks", 4, "Ticks Between Growth Steps"),
                ParamDef.intParam("durationTicks", 140, "Hold Duration After Fully Grown (capped at " + MAX_DURATION_TICKS + ")"),
                ParamDef.intParam("tickIntervalTicks", 20, "Ticks Between Root Pulses"),
                ParamDef.floatParam("damage", 1.0f, "Damage Per Pulse"),
                ParamDef.intParam("rootDurationTicks", 40, "Root Effect Duration Per Pulse"),
                ParamDef.intParam("maxAmplifier", 3, "Max Amplifier a Lingering Target Can Stack To (capped at " + MAX_AMPLIFIER_CAP + ")"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")
        ));
        params.addAll(SpellMakerUtil.spellOnlyParams());
        return params;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        // When a bound spell override handles the cast, no patch is grown.
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) return;

        Vec3 center = SpellMakerUtil.getTargetedPoint(level, caster, values.getFloat("aimRange", 16f));
        BlockState patch = resolveState(values);

        float radius = values.getFloat("radius", 3.5f);
        // Clamped to 1..`MAX_GROW_STEPS`: 0 becomes 1 and 25 becomes 10.
        int growSteps = Math.min(MAX_GROW_STEPS, Math.max(1, values.getInt("growSteps", 5)));
        // Floored at 1 tick, so zero or negative intervals become 1.
        int growIntervalTicks = Math.max(1, values.getInt("growIntervalTicks", 4));
        int durationTicks = Math.min(MAX_DURATION_TICKS, Math.max(1, values.getInt("durationTicks", 140)));
        int tickIntervalTicks = Math.max(1, values.getInt("tickIntervalTicks", 20));

        // The lambda ignores `age` and forwards the captured `values`, so every pulse re-reads
        // damage, effect and particle settings instead of reusing anything computed here.
        GroundTransformUtil.growHoldRevert(level, caster, center, radius, MAX_BLOCKS, patch,
                growSteps, growIntervalTicks, durationTicks, tickIntervalTicks,
                (pulseLevel, pulseCaster, pulseCenter, pulseRadius, age) -> pulse(pulseLevel, pulseCaster, values, pulseCenter, pulseRadius));
    }

    /**
     * Runs once per pulse. Particles come first, then damage and root for every target within the
     * radius supplied for that pulse.
     */
    private void pulse(ServerLevel level, LivingEntity caster, ParamValues values, Vec3 center, float radius) {
        ParticleOptions particle = SpellMakerUtil.resolveParticle(values.getResourceLocation("particle", "minecraft:happy_villager"));
        // Particles are skipped when the configured id does not resolve; the spread arguments
        // scale with radius, so the default 3.5 gives 1.4.
        if (particle != null) {
            level.m_8767_(particle, center.f_82479_, center.f_82480_ + 0.4, center.f_82481_, 5, radius * 0.4, 0.2, radius * 0.4, 0.01);
        }
        float damage = values.getFloat("damage", 1.0f);
        String school = values.getString("school", "irons_spellbooks:nature");
        MobEffect rootEffect = SpellMakerUtil.resolveMobEffect(values.getResourceLocation("rootEffect", "minecraft:slowness"));
        // Floored at 1 tick, so a zero or negative root duration still applies for one tick.
        int rootDurationTicks = Math.max(1, values.getInt("rootDurationTicks", 40));
        // Clamped to 0..`MAX_AMPLIFIER_CAP`: -2 gives 0, meaning the root never stacks past its
        // first level, and 9 gives 5.
        int maxAmplifier = Math.min(MAX_AMPLIFIER_CAP, Math.max(0, values.getInt("maxAmplifier", 3)));

        // Each target is damaged before its root is updated. An unresolved root effect still
        // leaves the damage in place.
        for (LivingEntity target : SpellMakerUtil.gatherInRadius(level, center, radius, caster)) {
            SpellMakerUtil.applyDamage(level, caster, caster, target, damage, school, values);
            if (rootEffect != null) {
                // The first root applies at amplifier 0; each further pulse raises it by one, up to maxAmplifier.
                int currentAmplifier = -1;
                MobEffectInstance existing = target.m_21124_(rootEffect);
                if (existing != null) currentAmplifier = existing.m_19564_();
                // With `maxAmplifier` 3, five pulses give 0, 1, 2, 3, 3. Stacking relies on the
                // previous instance still being found, so if `rootDurationTicks` is shorter than
                // the pulse interval, every pulse starts again at 0.
                int nextAmplifier = Math.min(maxAmplifier, currentAmplifier + 1);
                target.m_7292_(new MobEffectInstance(rootEffect, rootDurationTicks, nextAmplifier, false, true));
            }
        }
    }

    /**
     * Turns the chosen item into the patch block state. If the block lookup returns
     * `Blocks.f_50016_`, the fixed `Blocks.f_152544_` is used instead, so an item with no matching
     * block still yields a usable patch.
     */
    private static BlockState resolveState(ParamValues values) {
        Item item = SpellMakerUtil.resolveItem(values.getResourceLocation("blockVisual", "minecraft:moss_block"));
        Block block = Block.m_49814_(item);
        if (block == Blocks.f_50016_) block = Blocks.f_152544_;
        return block.m_49966_();
    }
}
