package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.CraftedBlockBoltProjectile;
import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;
import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * The Flakker - fires {@link #RAY_COUNT} hitscan rays fanned across a horizontal cone in front of the
 * caster. Each entity is damaged at most once per cast, with damage falling off linearly from
 * {@code pointBlankDamage} to {@code maxRangeDamage} by its distance from the caster. Visual-only,
 * gravity-free shrapnel blocks fly along each ray and are removed once they would have covered the range.
 */
public class TheFlakkerSpellTemplate implements SpellMakerTemplate {

    /** Rays fired across the cone, including one dead-center ray. */
    private static final int RAY_COUNT = 9;

    @Override public String id() { return "the_flakker"; }
    @Override public TemplateCategory category() { return TemplateCategory.BORDERLANDS; }
    @Override public String displayName() { return "The Flakker"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> params = new ArrayList<>(List.of(
                ParamDef.itemParam("shrapnelBlockVisual", "minecraft:iron_block", "Shrapnel Block Visual"),
                ParamDef.particleParam("particle", "minecraft:crit", "Shrapnel Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:fire", "School"),
                ParamDef.floatParam("range", 6f, "Cone Range"),
                ParamDef.floatParam("coneAngleDegrees", 55f, "Cone Width (degrees)"),
                ParamDef.floatParam("collisionThickness", 0.6f, "Ray Collision Thickness"),
                ParamDef.floatParam("shrapnelSpeed", 1.2f, "Visual Shrapnel Speed (blocks/tick)"),
                ParamDef.floatParam("pointBlankDamage", 28f, "Damage at Point-Blank Range"),
                ParamDef.floatParam("maxRangeDamage", 2f, "Damage at Full Range (the falloff floor)"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")));
        params.addAll(SpellMakerUtil.spellOnlyParams());
        return params;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) return;

        float range = values.getFloat("range", 6f);
        float angleDeg = values.getFloat("coneAngleDegrees", 55f);
        float thickness = Math.max(0.1f, values.getFloat("collisionThickness", 0.6f));
        float pointBlank = values.getFloat("pointBlankDamage", 28f);
        float maxRangeDamage = values.getFloat("maxRangeDamage", 2f);
        String school = values.getString("school", "irons_spellbooks:fire");
        ParticleOptions particle = SpellMakerUtil.resolveParticle(
                values.getResourceLocation("particle", "minecraft:crit"));

        Vec3 look = caster.m_20154_();
        Vec3 flat = new Vec3(look.f_82479_, 0, look.f_82481_);
        // A caster looking straight up or down falls back to a +Z cone instead of normalizing a
        // near-zero vector.
        flat = flat.m_82556_() < 0.0001 ? new Vec3(0, 0, 1) : flat.m_82541_();
        // The rays start at mid-height of the caster and stay level, so the cone is a flat
        // horizontal fan.
        Vec3 from = caster.m_20182_().m_82520_(0, caster.m_20206_() * 0.5, 0);

        // Shrapnel lives just long enough to cover the cone's range at its speed, plus a small margin.
        float shrapnelSpeed = Math.max(0.05f, values.getFloat("shrapnelSpeed", 1.2f));
        // For example, a range of 6 at 1.2 blocks per tick gives 5 + 2 = 7 ticks. The speed floor
        // of 0.05 keeps this division bounded.
        int shrapnelLifeTicks = Math.max(1, Math.round(range / shrapnelSpeed) + 2);

        // A single set spans all nine rays, so an entity caught by overlapping rays is damaged
        // only once per cast.
        Set<LivingEntity> hit = new HashSet<>();
        for (int i = 0; i < RAY_COUNT; i++) {
            // Spread the rays -angleDeg/2 .. +angleDeg/2 around the caster's horizontal look direction.
            double t = ((double) i / (RAY_COUNT - 1)) - 0.5;
            double angleRad = Math.toRadians(angleDeg * t);
            Vec3 dir = new Vec3(
                    flat.f_82479_ * Math.cos(angleRad) - flat.f_82481_ * Math.sin(angleRad),
                    0,
                    flat.f_82479_ * Math.sin(angleRad) + flat.f_82481_ * Math.cos(angleRad));
            Vec3 to = from.m_82549_(dir.m_82490_(range));

            if (particle != null) SpellMakerUtil.spawnParticleLine(level, particle, from, to, 6);

            // Each entity is damaged once per cast, across all rays, with damage falling off linearly
            // with its distance from the caster.
            for (LivingEntity target : SpellMakerUtil.gatherAlongLine(level, from, to, caster, thickness)) {
                if (!hit.add(target)) continue;
                // Distance is measured to the target's feet from mid-height and clamped to range,
                // so the damage never drops below maxRangeDamage. A range of 0 makes falloffT NaN.
                double dist = Math.min(range, from.m_82554_(target.m_20182_()));
                float falloffT = (float) (dist / range);
                // Damage is interpolated linearly. With the defaults, a target at 3 of 6 blocks
                // takes 28 + (2 - 28) * 0.5 = 15.
                float damage = pointBlank + (maxRangeDamage - pointBlank) * falloffT;
                SpellMakerUtil.applyDamage(level, caster, caster, target, damage, school, values);
            }

            // Visual-only shrapnel along the same ray, with its impact stats zeroed and no on-hit action.
            CraftedBlockBoltProjectile shrapnel = new CraftedBlockBoltProjectile(level, caster);
            shrapnel.configure(values, "shrapnelBlockVisual", "minecraft:iron_block");
            // Zeroed damage and a null action make the bolt cosmetic only; real damage comes from
            // the hitscan above.
            shrapnel.setImpactStats(0f, 0f, null);
            // Gravity is disabled so the shrapnel flies along the level ray it stands for.
            shrapnel.m_20242_(true);
            shrapnel.m_6034_(from.f_82479_, from.f_82480_, from.f_82481_);
            shrapnel.m_6686_(dir.f_82479_, dir.f_82480_, dir.f_82481_, shrapnelSpeed, 0f);
            level.m_7967_(shrapnel);
            DelayedTaskScheduler.schedule(() -> {
                // The removal is skipped when the shrapnel has already gone, for example by
                // despawning or by hitting a block.
                if (!shrapnel.m_213877_()) shrapnel.m_146870_();
            }, shrapnelLifeTicks);
        }
    }
}
