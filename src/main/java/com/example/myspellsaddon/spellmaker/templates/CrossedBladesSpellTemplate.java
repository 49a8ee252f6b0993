/*
 * Casts two blades from points beside the caster's eyes, each aimed across the facing direction
 * toward the opposite side. cast builds a horizontal frame of forward and right vectors, derives
 * both start points and directions, then calls fireBlade once per side with that side's parameter
 * keys and fallbacks. fireBlade damages everything along the blade's line at once, then launches a
 * gravity-free projectile purely for show, which a scheduled task discards after a lifetime
 * computed from range and speed. The two blades share no hit set, so an entity lying on both lines
 * is damaged by each.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.CraftedBlockBoltProjectile;
import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;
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
import net.minecraft.world.phys.Vec3;

/**
 * Crossed Blades &mdash; geometry template. Two crafted-block bolts
 * launch from either side of the caster, angled toward each other so
 * they cross at a point a few blocks ahead and then continue on to the
 * configured range. Each blade carries its own school, damage, particle
 * and block visual. Damage is applied instantly along each blade's full
 * line; the flying bolts are purely visual.
 */
public class CrossedBladesSpellTemplate implements SpellMakerTemplate {

    @Override
    public String id() {
        return "crossed_blades";
    }

    @Override
    public TemplateCategory category() {
        return TemplateCategory.GEOMETRY;
    }

    @Override
    public String displayName() {
        return "Crossed Blades";
    }

    @Override
    public List<ParamDef> params() {
        // These keys are the ones cast and fireBlade read, but the fallbacks used there are
        // separate literals, so changing a default here does not change the value used when a key
        // is absent.
        List<ParamDef> params = new ArrayList<>(List.of(
                ParamDef.itemParam("leftBlockVisual", "minecraft:magma_block", "Left Blade Block Visual"),
                ParamDef.itemParam("rightBlockVisual", "minecraft:packed_ice", "Right Blade Block Visual"),
                ParamDef.particleParam("leftParticle", "minecraft:flame", "Left Blade Particle"),
                ParamDef.particleParam("rightParticle", "minecraft:snowflake", "Right Blade Particle"),
                ParamDef.schoolParam("leftSchool", "irons_spellbooks:fire", "Left Blade School"),
                ParamDef.schoolParam("rightSchool", "irons_spellbooks:ice", "Right Blade School"),
                ParamDef.floatParam("startOffset", 1.2f, "How Far to Each Side the Blades Start"),
                ParamDef.floatParam("crossDistance", 5.0f, "Distance Ahead Where the Two Blades Cross"),
                ParamDef.floatParam("crossSpread", 3.0f, "How Far Past Center Each Blade Aims at the Crossing Depth"),
                ParamDef.floatParam("range", 16.0f, "Full Range Each Blade Travels Past the Cross Point"),
                ParamDef.floatParam("collisionThickness", 0.6f, "Blade Collision Thickness"),
                ParamDef.floatParam("bladeSpeed", 2.0f, "Visual Blade Speed (blocks/tick)"),
                ParamDef.floatParam("leftDamage", 9.0f, "Left Blade Damage"),
                ParamDef.floatParam("rightDamage", 9.0f, "Right Blade Damage"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")
        ));
        // Shared spell-level parameters are appended after the template's own, so they come last
        // in the list.
        params.addAll(SpellMakerUtil.spellOnlyParams());
        return params;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        // When a bound spell takes over the cast, none of the blade logic runs.
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) {
            return;
        }
        Vec3 look = caster.m_20154_();
        // Dropping the vertical component keeps both blades level whatever the pitch; only the
        // horizontal facing steers them.
        Vec3 flat = new Vec3(look.f_82479_, 0, look.f_82481_);
        // Looking nearly straight up or down leaves almost no horizontal part (squared length
        // under 1e-4), so the frame falls back to +Z instead of normalizing a near-zero vector.
        flat = flat.m_82556_() < 1e-4 ? new Vec3(0, 0, 1) : flat.m_82541_();
        // Perpendicular "right" direction horizontally.
        Vec3 right = new Vec3(-flat.f_82481_, 0, flat.f_82479_);

        Vec3 eye = caster.m_146892_();
        float startOffset = values.getFloat("startOffset", 1.2f);
        float crossDistance = values.getFloat("crossDistance", 5.0f);
        float crossSpread = values.getFloat("crossSpread", 3.0f);
        float range = values.getFloat("range", 16.0f);
        // Thickness is floored at 0.1, so a zero or negative setting still gives a sweep width of
        // 0.1.
        float thickness = Math.max(0.1f, values.getFloat("collisionThickness", 0.6f));

        // Start points sit startOffset to each side of the eye, the left one on the negative side
        // of the right vector.
        Vec3 leftStart = eye.m_82546_(right.m_82490_(startOffset));
        Vec3 rightStart = eye.m_82549_(right.m_82490_(startOffset));
        // Each aim point is crossDistance ahead and crossSpread past the centre line on the
        // opposite side. With defaults (1.2, 5, 3) the left blade moves 4.2 sideways per 5
        // forward, crossing the centre line about 5 × 1.2 / 4.2 ≈ 1.43 blocks ahead, and the two
        // aim points end 6 blocks apart.
        Vec3 leftAim = eye.m_82549_(flat.m_82490_(crossDistance)).m_82549_(right.m_82490_(crossSpread));
        Vec3 rightAim = eye.m_82549_(flat.m_82490_(crossDistance)).m_82546_(right.m_82490_(crossSpread));
        // Start and aim points share eye height, so both directions come out as horizontal unit
        // vectors.
        Vec3 leftDir = leftAim.m_82546_(leftStart).m_82541_();
        Vec3 rightDir = rightAim.m_82546_(rightStart).m_82541_();

        // The fallback literals passed here match the left-side defaults declared in params().
        fireBlade(level, caster, values, leftStart, leftDir, range, thickness,
                "leftSchool", "irons_spellbooks:fire",
                "leftDamage", 9.0f,
                "leftParticle", "minecraft:flame",
                "leftBlockVisual", "minecraft:magma_block");
        fireBlade(level, caster, values, rightStart, rightDir, range, thickness,
                "rightSchool", "irons_spellbooks:ice",
                "rightDamage", 9.0f,
                "rightParticle", "minecraft:snowflake",
                "rightBlockVisual", "minecraft:packed_ice");
    }

    /**
     * Handles one side: the caller passes that side's parameter keys with their fallbacks, while
     * range, thickness and bladeSpeed are shared by both sides.
     */
    private void fireBlade(ServerLevel level, LivingEntity caster, ParamValues values,
                           Vec3 from, Vec3 dir, float range, float thickness,
                           String schoolKey, String schoolDefault,
                           String damageKey, float damageDefault,
                           String particleKey, String particleDefault,
                           String blockVisualKey, String blockVisualDefault) {
        // The end point is range blocks from this blade's own start along its direction, so range
        // is measured from the start point.
        Vec3 to = from.m_82549_(dir.m_82490_(range));
        String school = values.getString(schoolKey, schoolDefault);
        float damage = values.getFloat(damageKey, damageDefault);

        // A null particle skips the line drawn here and is also what gets passed as the trail
        // below.
        ParticleOptions particle = SpellMakerUtil.resolveParticle(
                values.getResourceLocation(particleKey, particleDefault));
        if (particle != null) {
            SpellMakerUtil.spawnParticleLine(level, particle, from, to, 14);
        }
        // Damage lands this tick on every entity the sweep returns, before the visual blade has
        // moved at all.
        for (LivingEntity target : SpellMakerUtil.gatherAlongLine(level, from, to, caster, thickness)) {
            SpellMakerUtil.applyDamage(level, caster, caster, target, damage, school, values);
        }

        // Cosmetic flying blade: no impact damage, no gravity, removed
        // after roughly the time it takes to cover the range.
        float bladeSpeed = Math.max(0.05f, values.getFloat("bladeSpeed", 2.0f));
        // Lifetime is travel time plus two ticks: range 16 at speed 2 gives 8 + 2 = 10 ticks. The
        // 0.05 speed floor caps it, e.g. range 16 gives at most 320 + 2 = 322 ticks.
        int lifeTicks = Math.max(1, Math.round(range / bladeSpeed) + 2);
        CraftedBlockBoltProjectile blade = new CraftedBlockBoltProjectile(level, caster);
        // The block shown comes from this side's visual key, falling back to the side's default
        // block.
        blade.configure(values, blockVisualKey, blockVisualDefault);
        blade.setImpactStats(0.0f, 0.0f, null);
        blade.m_20242_(true);
        blade.setTrailParticle(particle);
        blade.m_6034_(from.f_82479_, from.f_82480_, from.f_82481_);
        // The projectile travels along the damage line's direction at bladeSpeed, so the visual
        // follows where damage was already dealt.
        blade.m_6686_(dir.f_82479_, dir.f_82480_, dir.f_82481_, bladeSpeed, 0f);
        level.m_7967_(blade);
        // Removal runs lifeTicks later through the scheduler, guarded by a check on the blade's
        // state before it is discarded.
        DelayedTaskScheduler.schedule(() -> {
            if (!blade.m_213877_()) {
                blade.m_146870_();
            }
        }, lifeTicks);
    }
}
