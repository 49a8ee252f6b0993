/*
 * Picks the closest living entity that passes the airborne checks and lies within a cone around
 * the caster's look, then acts on it once with no follow-up scheduling. The cone test compares a
 * dot product with the cosine of the configured angle. The chosen target gets a particle line from
 * the caster's eyes, loses one mob effect, has its vertical velocity forced downward, gets a
 * slowness-type effect and takes damage, in that order. If no candidate qualifies, nothing
 * happens.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Grounds the nearest airborne entity within a cone in front of the caster
 * (uses eye look direction). The target gets pulled down, slowed, and
 * damaged.
 */
public class AerialSnareSpellTemplate implements SpellMakerTemplate {

    @Override public String id() { return "aerial_snare"; }
    @Override public TemplateCategory category() { return TemplateCategory.TARGET_REQUIRED; }
    @Override public String displayName() { return "Aerial Snare"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> params = new ArrayList<>(List.of(
            ParamDef.particleParam("particle", "minecraft:cloud", "Snare Particle"),
            ParamDef.schoolParam("school", "irons_spellbooks:evocation", "School"),
            ParamDef.floatParam("searchRadius", 30f, "Radius to Search For an Airborne Target"),
            ParamDef.floatParam("coneAngleDegrees", 40f, "How Far Off Your Aim a Target Can Be"),
            ParamDef.floatParam("pullDownStrength", 0.8f, "Downward Pull Strength"),
            ParamDef.intParam("slowTicks", 60, "Slowness Duration Once Pulled Down"),
            ParamDef.floatParam("damage", 7f, "Damage on Snare"),
            ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
            ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
            ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")));
        // spellOnlyParams are appended after the template's own entries, which is why the
        // immutable List.of is copied into an ArrayList first.
        params.addAll(SpellMakerUtil.spellOnlyParams());
        return params;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        // If the bound-spell override handles the cast, the search and snare are skipped entirely.
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) {
            return;
        }
        Vec3 eye = caster.m_146892_();
        Vec3 look = caster.m_20154_();
        float radius = values.getFloat("searchRadius", 30f);
        // The cone is compared in cosine space. The default of 40 degrees gives a threshold of
        // about 0.766, and a candidate whose direction dotted with look falls below that is
        // outside the cone.
        double cosThreshold = Math.cos(Math.toRadians(values.getFloat("coneAngleDegrees", 40f)));

        LivingEntity best = null;
        double bestDistSq = Double.MAX_VALUE;
        for (LivingEntity candidate : SpellMakerUtil.gatherInRadius(level, eye, radius, caster)) {
            // Only airborne entities count.
            if (candidate.m_20096_() || candidate.m_20069_() || candidate.m_6147_()) continue;
            Vec3 toCandidate = candidate.m_20182_().m_82546_(eye);
            double distSq = toCandidate.m_82556_();
            // Candidates within 0.01 blocks of the eye are skipped, because their direction vector
            // would be too short to normalize reliably.
            if (distSq < 1e-4) continue;
            double cos = toCandidate.m_82541_().m_82526_(look);
            if (cos < cosThreshold) continue;
            // The comparison is strict, so when two candidates are equally distant the first one
            // gathered wins.
            if (distSq < bestDistSq) {
                bestDistSq = distSq;
                best = candidate;
            }
        }
        if (best == null) return;
        ParticleOptions particle = SpellMakerUtil.resolveParticle(values.getResourceLocation("particle", "minecraft:cloud"));
        if (particle != null) {
            SpellMakerUtil.spawnParticleLine(level, particle, eye, best.m_20182_(), 10);
        }
        // Clear levitation so the downward pull can take hold.
        best.m_21195_(MobEffects.f_19620_);
        // Yank them down.
        float pull = values.getFloat("pullDownStrength", 0.8f);
        // -Math.abs makes the pull downward whatever sign is configured: 0.8 and -0.8 both give
        // -0.8. The other two velocity components are kept.
        best.m_20334_(best.m_20184_().f_82479_, -Math.abs(pull), best.m_20184_().f_82481_);
        best.f_19864_ = true;
        // The duration is clamped to at least 1 tick, and the effect is applied with amplifier 1.
        int slowTicks = Math.max(1, values.getInt("slowTicks", 60));
        best.m_7292_(new MobEffectInstance(MobEffects.f_19597_, slowTicks, 1, false, true));
        float damage = values.getFloat("damage", 7f);
        String school = values.getString("school", "irons_spellbooks:evocation");
        // Damage is applied last, after the velocity and effect changes are already in place.
        SpellMakerUtil.applyDamage(level, caster, caster, best, damage, school, values);
    }
}
