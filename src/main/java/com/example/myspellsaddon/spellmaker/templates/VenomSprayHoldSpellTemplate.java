/*
 * Each call runs one pulse of a held spray. It draws a particle line forward to range, then
 * damages every living entity near the start point that lies within the configured half-angle of
 * the facing direction, and poisons it if the effect resolves. Repetition while held comes from
 * the CONTINUOUS cast type and the hold limit declared here; the class keeps no state between
 * pulses. Amplifier and duration are clamped before they reach the effect instance.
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
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Venom Spray (Hold to Cast) — while held, sprays a venom cone that deals
 * periodic damage and applies a poison mob effect to living targets inside
 * a forward cone, one pulse per cast.
 */
public class VenomSprayHoldSpellTemplate implements SpellMakerTemplate {

    @Override public String id() { return "venom_spray_hold"; }
    @Override public TemplateCategory category() { return TemplateCategory.HOLD_TO_CAST; }
    @Override public String displayName() { return "Venom Spray (Hold to Cast)"; }
    @Override public CastType castType() { return CastType.CONTINUOUS; }
    /**
     * This is the upper bound, in ticks, that this template reports for holding the cast.
     */
    @Override public int maxHoldTicks() { return 200; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> p = new ArrayList<>(List.of(
            ParamDef.particleParam("particle", "minecraft:witch", "Spray Particle"),
            ParamDef.schoolParam("school", "irons_spellbooks:nature", "School"),
            ParamDef.floatParam("range", 8.0f, "Spray Range"),
            ParamDef.floatParam("coneAngleDegrees", 25.0f, "Cone Half-Angle (degrees off center)"),
            ParamDef.floatParam("damagePerPulse", 1.0f, "Damage Per Pulse (fired roughly every 10 ticks while held)"),
            ParamDef.mobEffectParam("poisonEffect", "minecraft:poison", "Poison Effect"),
            ParamDef.intParam("poisonAmplifier", 0, "Poison Effect Amplifier"),
            ParamDef.intParam("poisonDurationTicks", 60, "Poison Effect Duration (ticks)")));
        p.addAll(SpellMakerUtil.spellOnlyParams());
        return p;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) return;

        float range = values.getFloat("range", 8.0f);
        float coneAngleDegrees = values.getFloat("coneAngleDegrees", 25.0f);
        float damage = values.getFloat("damagePerPulse", 1.0f);
        String school = values.getString("school", "irons_spellbooks:nature");
        // The amplifier has a floor of 0 and the duration a floor of 1 tick: -3 becomes 0, and 0
        // ticks becomes 1.
        int amplifier = Math.max(0, values.getInt("poisonAmplifier", 0));
        int durationTicks = Math.max(1, values.getInt("poisonDurationTicks", 60));
        // An unresolved effect id leaves poisonEffect null; targets still take damage but get no
        // effect.
        MobEffect poisonEffect = SpellMakerUtil.resolveMobEffect(
            values.getResourceLocation("poisonEffect", "minecraft:poison"));

        Vec3 origin = caster.m_146892_();
        Vec3 forward = caster.m_20154_();

        ParticleOptions particle = SpellMakerUtil.resolveParticle(
            values.getResourceLocation("particle", "minecraft:witch"));
        if (particle != null) {
            SpellMakerUtil.spawnParticleLine(level, particle, origin,
                origin.m_82549_(forward.m_82490_(range)), 6);
        }

        // The radius gather is only a first pass; the checks below narrow it down to the cone.
        for (LivingEntity target : SpellMakerUtil.gatherInRadius(level, origin, range, caster)) {
            Vec3 toTarget = target.m_20191_().m_82399_().m_82546_(origin);
            double dist = toTarget.m_82553_();
            // Targets beyond range are dropped, as are those almost exactly at origin, whose
            // near-zero offset gives no usable direction.
            if (dist > range || dist < 0.0001) continue;
            // The angle is the arccos of the dot product of the two normalized vectors, in
            // degrees. With a 25° half-angle, a target 30° off center is skipped and one 20° off
            // is hit.
            double angleBetween = Math.toDegrees(Math.acos(forward.m_82541_().m_82526_(toTarget.m_82541_())));
            if (angleBetween > coneAngleDegrees) continue;

            SpellMakerUtil.applyDamage(level, caster, caster, target, damage, school, values);

            if (poisonEffect != null) {
                // A new effect instance is applied on every pulse, so a target that stays in the
                // cone gets poisoned again each time.
                target.m_7292_(new MobEffectInstance(poisonEffect, durationTicks, amplifier, false, true));
            }
        }
    }
}
