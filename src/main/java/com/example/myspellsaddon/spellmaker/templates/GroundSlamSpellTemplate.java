/*
 * Performs a single instant slam with nothing scheduled afterwards. The slam centres on
 * caster.m_20182_() and shows one particle there. It then damages and knocks upward every living
 * entity that gatherInRadius returns within the configured radius.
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
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/** Instantly slams the ground around the caster, damages everything near and knocks it up. */
public class GroundSlamSpellTemplate implements SpellMakerTemplate {

    @Override public String id() { return "ground_slam"; }
    @Override public TemplateCategory category() { return TemplateCategory.MELEE; }
    @Override public String displayName() { return "Ground Slam"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> params = new ArrayList<>(List.of(
                ParamDef.particleParam("particle", "minecraft:explosion", "Slam Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:evocation", "School"),
                ParamDef.floatParam("collisionThickness", 4f, "Slam Radius"),
                ParamDef.floatParam("damage", 9f, "Damage"),
                ParamDef.floatParam("knockupStrength", 0.7f, "Upward Knock Strength"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")));
        params.addAll(SpellMakerUtil.spellOnlyParams());
        return params;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) return;

        Vec3 center = caster.m_20182_();
        // The parameter key is collisionThickness, but its value serves as the gather radius.
        float radius = values.getFloat("collisionThickness", 4f);
        float damage = values.getFloat("damage", 9f);
        float knockup = values.getFloat("knockupStrength", 0.7f);
        String school = values.getString("school", "irons_spellbooks:evocation");

        ParticleOptions particle = SpellMakerUtil.resolveParticle(values.getResourceLocation("particle", "minecraft:explosion"));
        // One particle with zero spread and zero speed, placed 0.1 above the centre.
        if (particle != null) level.m_8767_(particle, center.f_82479_, center.f_82480_ + 0.1, center.f_82481_, 1, 0.0, 0.0, 0.0, 0.0);

        for (LivingEntity target : SpellMakerUtil.gatherInRadius(level, center, radius, caster)) {
            // Damage is applied before the velocity is set, so the upward knock is written after
            // whatever the damage call leaves.
            SpellMakerUtil.applyDamage(level, caster, caster, target, damage, school, values);
            // Downward vertical speed is raised to 0 before knockup is added, so falling targets
            // still launch. A speed of -0.5 gives 0.7 and a speed of 0.2 gives 0.9 with the
            // default; horizontal speed is kept.
            target.m_20334_(target.m_20184_().f_82479_, Math.max(target.m_20184_().f_82480_, 0.0) + knockup, target.m_20184_().f_82481_);
            target.f_19864_ = true;
        }
    }
}
