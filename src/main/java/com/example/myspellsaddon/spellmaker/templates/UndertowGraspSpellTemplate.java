/*
 * Casts a line from the caster out to the configured range, picks the closest living entity found
 * along it, pulls that entity toward the caster and damages it. The whole cast runs in one pass. A
 * bound-spell override can end it first; otherwise it selects a target, draws a particle line to
 * it, changes its velocity and deals damage through SpellMakerUtil. Each read from ParamValues
 * repeats the default that params() declares, so a missing value acts like the listed default.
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

/**
 * Undertow Grasp — fire a water-harpoon down a max-range aim line; the nearest
 * living entity on that line is yanked toward the caster. If that entity is
 * already in water it takes bonus damage.
 */
public class UndertowGraspSpellTemplate implements SpellMakerTemplate {

    @Override public String id() { return "undertow_grasp"; }
    @Override public TemplateCategory category() { return TemplateCategory.TARGET_REQUIRED; }
    @Override public String displayName() { return "Undertow Grasp"; }

    @Override
    public List<ParamDef> params() {
        // The list is built mutable because the shared spell-only parameters are appended after
        // this template's own; a bare List.of would reject addAll.
        List<ParamDef> p = new ArrayList<>(List.of(
            ParamDef.particleParam("particle", "minecraft:bubble", "Grasp Particle"),
            ParamDef.schoolParam("school", "irons_spellbooks:ice", "School"),
            ParamDef.floatParam("range", 20.0f, "Range"),
            ParamDef.floatParam("collisionThickness", 0.8f, "Grasp Line Collision Thickness"),
            ParamDef.floatParam("pullStrength", 1.1f, "Pull-Toward-Caster Strength"),
            ParamDef.floatParam("damage", 6.0f, "Base Damage"),
            ParamDef.floatParam("waterBonusDamage", 5.0f, "Bonus Damage if the Target Is in Water"),
            ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
            ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
            ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")));
        p.addAll(SpellMakerUtil.spellOnlyParams());
        return p;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        // When a bound spell takes over, nothing below runs, so no target is picked and nothing is
        // damaged.
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) return;
        Vec3 from = caster.m_146892_();
        Vec3 dir = caster.m_20154_();
        float range = values.getFloat("range", 20.0f);
        // The end point is from plus dir scaled by range, so the line's length is range times
        // dir's length.
        Vec3 to = from.m_82549_(dir.m_82490_(range));

        // Thickness has a floor of 0.1, so a zero or negative setting still gives the line some
        // width: 0.8 stays 0.8, and -1 becomes 0.1.
        float thickness = Math.max(0.1f, values.getFloat("collisionThickness", 0.8f));
        LivingEntity target = null;
        double bestDist = Double.MAX_VALUE;
        // Keeps the candidate with the smallest value d, measured against from. On a tie the first
        // one found wins, and an empty result leaves target null.
        for (LivingEntity candidate : SpellMakerUtil.gatherAlongLine(level, from, to, caster, thickness)) {
            double d = candidate.m_20182_().m_82557_(from);
            if (d < bestDist) {
                bestDist = d;
                target = candidate;
            }
        }
        // With no entity on the line, the cast draws no particles and applies no pull or damage.
        if (target == null) return;

        ParticleOptions particle = SpellMakerUtil.resolveParticle(
            values.getResourceLocation("particle", "minecraft:bubble"));
        // The line is drawn only if the particle id resolves; an unresolved id skips the visuals
        // but not the pull or the damage.
        if (particle != null) SpellMakerUtil.spawnParticleLine(level, particle, from, target.m_20182_(), 10);

        // Yank the target toward the caster
        Vec3 towardCaster = caster.m_20182_().m_82546_(target.m_20182_());
        // The pull applies only when the caster-to-target offset value is above 0.04, so a target
        // almost on top of the caster is left alone.
        if (towardCaster.m_82556_() > 0.04) {
            float pull = values.getFloat("pullStrength", 1.1f);
            Vec3 vel = towardCaster.m_82541_().m_82490_(pull);
            // The vertical part is raised to at least 0.1, so the target is lifted a little even
            // when the caster is below it; the horizontal parts keep the pullStrength scaling.
            target.m_20334_(vel.f_82479_, Math.max(vel.f_82480_, 0.1), vel.f_82481_);
            target.f_19864_ = true;
        }

        boolean inWater = target.m_20069_();
        // The water check runs after the pull. With the defaults the target takes 6 out of water
        // and 6 + 5 = 11 in it.
        float damage = values.getFloat("damage", 6.0f) + (inWater ? values.getFloat("waterBonusDamage", 5.0f) : 0f);
        String school = values.getString("school", "irons_spellbooks:ice");
        // The caster fills both source arguments. Values are passed along, which is the only way
        // damageOverTime and the DoT settings take part, since this class never reads them.
        SpellMakerUtil.applyDamage(level, caster, caster, target, damage, school, values);
    }
}
