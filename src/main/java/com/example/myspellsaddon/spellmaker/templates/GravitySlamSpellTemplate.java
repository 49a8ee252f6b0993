/*
 * Builds the Gravity Slam spell: cast picks a targeted point and starts phase at age 0. Phase
 * reschedules itself one tick later through DelayedTaskScheduler, each time with the age one
 * higher. Each pull step adds horizontal velocity toward the fixed centre for every entity
 * currently in the radius. Once the age reaches pullTicks, one slam step damages those entities
 * and sets their vertical velocity downward, and the chain ends. Targets are gathered fresh on
 * each step, so entities entering the sphere during the pull are pulled and slammed too.
 */
package com.example.myspellsaddon.spellmaker.templates;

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
 * Gravity Slam. Briefly pulls every entity in a sphere around the targeted point inward
 * toward the centre, then slams them, dealing AoE damage and driving them into the ground.
 */
public class GravitySlamSpellTemplate implements SpellMakerTemplate {

    @Override public String id() { return "gravity_slam"; }
    @Override public TemplateCategory category() { return TemplateCategory.UNIQUE; }
    @Override public String displayName() { return "Gravity Slam"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> p = new ArrayList<>(List.of(
            // Separate particles for the pull (each tick) and the slam (on release).
            ParamDef.particleParam("pullParticle", "minecraft:portal", "Pull Particle"),
            ParamDef.particleParam("slamParticle", "minecraft:explosion", "Slam Particle"),
            ParamDef.schoolParam("school", "irons_spellbooks:evocation", "School"),
            ParamDef.floatParam("aimRange", 20f, "Aim Range"),
            ParamDef.floatParam("radius", 5f, "Effect Radius"),
            ParamDef.intParam("pullTicks", 20, "Pull Duration Before the Slam (ticks)"),
            ParamDef.floatParam("pullStrength", 0.35f, "Inward Pull Per Tick"),
            ParamDef.floatParam("slamDamage", 16f, "Slam Damage"),
            ParamDef.floatParam("slamDownForce", 1.2f, "Downward Velocity on the Slam"),
            // Bonus Parameters — Damage over Time
            ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
            ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
            ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")
        ));
        // Appends the shared spell-only parameters to a mutable copy.
        p.addAll(SpellMakerUtil.spellOnlyParams());
        return p;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) return;

        Vec3 center = SpellMakerUtil.getTargetedPoint(level, caster, values.getFloat("aimRange", 20f));
        // With pullTicks 20, the pull runs at ages 0 to 19 and the slam at age 20; the clamp
        // forces at least one pull step.
        int pullTicks = Math.max(1, values.getInt("pullTicks", 20));
        phase(level, caster, values, center, 0, pullTicks);
    }

    /**
     * Runs once per tick; the first call comes directly from cast.
     */
    private void phase(ServerLevel level, LivingEntity caster, ParamValues values, Vec3 center, int age, int pullTicks) {
        // If the caster dies before the slam, the chain stops and no slam damage is dealt.
        if (!caster.m_6084_()) return;

        // The radius is read on every step from the same ParamValues, so pull and slam cover the
        // same sphere.
        float radius = values.getFloat("radius", 5f);

        if (age >= pullTicks) {
            // ── Slam ────────────────────────────────────────────────────────────
            float damage = values.getFloat("slamDamage", 16f);
            float down = values.getFloat("slamDownForce", 1.2f);
            String school = values.getString("school", "irons_spellbooks:evocation");
            ParticleOptions slam = SpellMakerUtil.resolveParticle(
                values.getResourceLocation("slamParticle", "minecraft:explosion"));

            if (slam != null) {
                // The burst sits 0.5 above the centre, and its horizontal spread scales with the
                // radius: radius 5 gives 1.5.
                level.m_8767_(slam,
                    center.f_82479_, center.f_82480_ + 0.5, center.f_82481_,
                    14, radius * 0.3, 0.3, radius * 0.3, 0.05);
            }
            for (LivingEntity target : SpellMakerUtil.gatherInRadius(level, center, radius, caster)) {
                SpellMakerUtil.applyDamage(level, caster, caster, target, damage, school, values);
                // Horizontal velocity is kept and vertical is replaced: slamDownForce 1.2 sets it
                // to -1.2.
                target.m_20334_(target.m_20184_().f_82479_, -down, target.m_20184_().f_82481_);
                target.f_19864_ = true;
            }
            // The slam is one-shot: returning here means nothing more is scheduled.
            return;
        }

        // ── Pull ────────────────────────────────────────────────────────────────
        float pull = values.getFloat("pullStrength", 0.35f);
        ParticleOptions pullParticle = SpellMakerUtil.resolveParticle(
            values.getResourceLocation("pullParticle", "minecraft:portal"));
        if (pullParticle != null) {
            level.m_8767_(pullParticle,
                center.f_82479_, center.f_82480_ + 1.0, center.f_82481_,
                10, radius * 0.3, 0.5, radius * 0.3, 0.02);
        }
        for (LivingEntity target : SpellMakerUtil.gatherInRadius(level, center, radius, caster)) {
            Vec3 toCenter = center.m_82546_(target.m_20182_());
            // Entities already very close to the centre are skipped, so a near-zero offset is
            // never turned into a direction.
            if (toCenter.m_82556_() > 0.25) {
                Vec3 dir = toCenter.m_82541_().m_82490_(pull);
                // Only the x and z parts are added, and they accumulate on the existing velocity,
                // so repeated pulls build inward speed with no vertical lift.
                target.m_20256_(target.m_20184_().m_82520_(dir.f_82479_, 0, dir.f_82481_));
                target.f_19864_ = true;
            }
        }

        // Queues the next step one tick later with age plus one, until the slam branch returns.
        DelayedTaskScheduler.schedule(
            () -> phase(level, caster, values, center, age + 1, pullTicks), 1);
    }
}
