/*
 * Fires a snare at the block the caster's line of sight meets within range, or at the far end of
 * that line, and pulls nearby living entities toward that fixed point once per scheduled step.
 * pull is a self-rescheduling chain: each step emits particles, nudges targets, and schedules the
 * next step one delay later. When pullTicks steps have run, or the caster fails m_6084_, control
 * passes to release, which bursts particles and damages everything in the snare radius. The centre
 * is fixed at cast time, but the particle, radius and strength values are reread from values at
 * every step.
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
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** Pulls nearby mobs toward a targeted point for a while, then releases them with a damaging burst. */
public class VoidDropSnareSpellTemplate implements SpellMakerTemplate {

    @Override public String id() { return "void_drop_snare"; }
    @Override public TemplateCategory category() { return TemplateCategory.UNIQUE; }
    @Override public String displayName() { return "Void Drop Snare"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> params = new ArrayList<>(List.of(
                ParamDef.particleParam("particle", "minecraft:portal", "Snare Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:ender", "School"),
                ParamDef.floatParam("range", 24f, "Range"),
                ParamDef.floatParam("collisionThickness", 4f, "Snare Radius"),
                ParamDef.intParam("pullTicks", 30, "Ticks It Pulls Before Releasing"),
                ParamDef.floatParam("pullStrength", 0.18f, "Pull Strength Per Tick"),
                ParamDef.floatParam("releaseDamage", 10f, "Damage on Release"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")));
        params.addAll(SpellMakerUtil.spellOnlyParams());
        return params;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) return;

        Vec3 from = caster.m_146892_();
        Vec3 dir = caster.m_20154_();
        // The ray length is used directly, with no clamp.
        float range = values.getFloat("range", 24f);
        Vec3 farPoint = from.m_82549_(dir.m_82490_(range));
        HitResult blockHit = level.m_45547_(new ClipContext(from, farPoint, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster));
        // When the ray hits no block, the snare sits at the full-range point in mid-air.
        Vec3 center = blockHit.m_6662_() != HitResult.Type.MISS ? blockHit.m_82450_() : farPoint;

        // Pull once per tick for pullTicks ticks, then release.
        int pullTicks = Math.max(1, values.getInt("pullTicks", 30));
        pull(level, caster, values, center, 0, pullTicks);
    }

    /**
     * age counts completed pull steps; with pullTicks 30, ages 0..29 pull and the call at age 30
     * releases.
     */
    private void pull(ServerLevel level, LivingEntity caster, ParamValues values, Vec3 center, int age, int pullTicks) {
        // A caster that fails m_6084_ sends the chain to release early; release checks the same
        // condition and then does nothing.
        if (!caster.m_6084_() || age >= pullTicks) {
            release(level, caster, values, center);
            return;
        }
        ParticleOptions particle = SpellMakerUtil.resolveParticle(values.getResourceLocation("particle", "minecraft:portal"));
        // Particles appear only on every third step; with 30 steps that is ages 0, 3, …, 27, or
        // ten bursts.
        if (particle != null && age % 3 == 0) {
            level.m_8767_(particle, center.f_82479_, center.f_82480_, center.f_82481_, 5, 0.3, 0.3, 0.3, 0.02);
        }
        float radius = values.getFloat("collisionThickness", 4f);
        float pull = values.getFloat("pullStrength", 0.18f);

        for (LivingEntity target : SpellMakerUtil.gatherInRadius(level, center, radius, caster)) {
            // Push the target's velocity toward the center unless it is already there.
            Vec3 diff = center.m_82546_(target.m_20182_());
            if (diff.m_82556_() > 0.04) {
                // The pull is added to the target's current velocity rather than replacing it, so
                // repeated steps add up while the target stays in the radius.
                Vec3 toward = diff.m_82541_().m_82490_(pull);
                target.m_20256_(target.m_20184_().m_82549_(toward));
                target.f_19864_ = true; // sync the changed velocity to the client
            }
        }

        // Each step schedules the next with delay 1; the values are captured, so the centre and
        // pullTicks stay fixed for the whole chain.
        DelayedTaskScheduler.schedule(() -> pull(level, caster, values, center, age + 1, pullTicks), 1);
    }

    /**
     * Runs once at the end of the chain; the burst and the damage both use the same
     * collisionThickness radius as the pull.
     */
    private void release(ServerLevel level, LivingEntity caster, ParamValues values, Vec3 center) {
        if (!caster.m_6084_()) return;
        float radius = values.getFloat("collisionThickness", 4f);
        float damage = values.getFloat("releaseDamage", 10f);
        String school = values.getString("school", "irons_spellbooks:ender");
        ParticleOptions particle = SpellMakerUtil.resolveParticle(values.getResourceLocation("particle", "minecraft:portal"));
        if (particle != null) {
            level.m_8767_(particle, center.f_82479_, center.f_82480_, center.f_82481_, 30, radius * 0.4, radius * 0.4, radius * 0.4, 0.05);
        }
        // Has no struck set, but each target gathered here is damaged once in this single pass.
        for (LivingEntity target : SpellMakerUtil.gatherInRadius(level, center, radius, caster)) {
            SpellMakerUtil.applyDamage(level, caster, caster, target, damage, school, values);
        }
    }
}
