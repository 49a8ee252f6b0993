/*
 * Delivers one pulse of a cone-shaped sweep in front of the caster. It draws a particle burst
 * partway along the look direction, then damages, and optionally shoves, each gathered entity
 * within range whose direction falls inside the arc. The template declares a continuous cast type
 * with a 200-tick limit. cast keeps no state between calls, so each call is an independent pulse.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import io.redspace.ironsspellbooks.api.spells.CastType;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Hold-to-cast (CONTINUOUS, up to 200 ticks) whip sweep. Each invocation of {@link #cast}
 * strikes every entity inside a forward arc cone out to {@code range} blocks.
 */
public class ArcWhipHoldSpellTemplate implements SpellMakerTemplate {

    @Override public String id() { return "arc_whip_hold"; }
    @Override public TemplateCategory category() { return TemplateCategory.HOLD_TO_CAST; }
    @Override public String displayName() { return "Arc Whip (Hold to Cast)"; }

    @Override public CastType castType() { return CastType.CONTINUOUS; }
    @Override public int maxHoldTicks() { return 200; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> p = new ArrayList<>(List.of(
                ParamDef.particleParam("particle", "minecraft:sweep_attack", "Arc Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:fire", "School"),
                ParamDef.floatParam("range", 4.0f, "Whip Range"),
                ParamDef.floatParam("arcDegrees", 100f, "Whip Arc Width (degrees)"),
                ParamDef.floatParam("damagePerPulse", 2.5f, "Damage Per Pulse (fired roughly every 10 ticks while held)"),
                ParamDef.floatParam("knockback", 0.6f, "Knockback Strength")
        ));
        p.addAll(SpellMakerUtil.spellOnlyParams());
        return p;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) return;

        float range      = values.getFloat("range", 4.0f);
        float arcDegrees = values.getFloat("arcDegrees", 100f);
        float damage     = values.getFloat("damagePerPulse", 2.5f);
        float knockback  = values.getFloat("knockback", 0.6f);
        String school    = values.getString("school", "irons_spellbooks:fire");

        Vec3 look = caster.m_20154_();
        // Cosine of the half-arc, used as the cone threshold; the default 100 degrees gives cos
        // 50° ≈ 0.643.
        double halfArcCos = Math.cos(Math.toRadians(arcDegrees / 2.0));

        ParticleOptions particle = SpellMakerUtil.resolveParticle(
                values.getResourceLocation("particle", "minecraft:sweep_attack"));
        if (particle != null) {
            // The burst sits at 60% of range along the look vector, raised by half the caster's
            // height; with range 4 that is 2.4 blocks out, with horizontal spread values of 1.2.
            Vec3 tip = caster.m_20182_().m_82549_(look.m_82490_(range * 0.6));
            level.m_8767_(particle, tip.f_82479_, tip.f_82480_ + caster.m_20206_() * 0.5, tip.f_82481_,
                    6, range * 0.3, 0.3, range * 0.3, 0.01);
        }

        // Candidates come from a radius gather around the caster; the dot-product test below trims
        // them to the cone.
        for (LivingEntity target : SpellMakerUtil.gatherInRadius(level, caster.m_20182_(), range, caster)) {
            Vec3 toTarget = target.m_20182_().m_82546_(caster.m_20182_()).m_82541_();
            // A target is skipped when its unit direction from the caster lies more than half the
            // arc off the look vector. With the default arc, a target 60° off-axis has a dot of
            // 0.5 < 0.643 and is spared. look keeps its vertical part, so aiming up or down tilts
            // the cone.
            if (look.m_82526_(toTarget) < halfArcCos) continue;
            SpellMakerUtil.applyDamage(level, caster, caster, target, damage, school, values);
            // Zero turns the shove off; a negative value pushes opposite to the look direction.
            if (knockback != 0) {
                // The push follows look's x and z scaled by knockback, plus a fixed lift of 0.2 ×
                // knockback; for example, 0.6 adds 0.12 upward to the current motion.
                target.m_20256_(target.m_20184_().m_82520_(look.f_82479_ * knockback, 0.2 * knockback, look.f_82481_ * knockback));
                target.f_19864_ = true;
            }
        }
    }
}
