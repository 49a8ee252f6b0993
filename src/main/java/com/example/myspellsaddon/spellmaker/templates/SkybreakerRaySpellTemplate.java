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
 * "Skybreaker Ray" — an instant ray that, in addition to its normal damage, does extra damage
 * to airborne targets and slams them sharply downward when struck.
 */
public class SkybreakerRaySpellTemplate implements SpellMakerTemplate {

    @Override public String id() { return "skybreaker_ray"; }
    @Override public TemplateCategory category() { return TemplateCategory.LASER; }
    @Override public String displayName() { return "Skybreaker Ray"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> params = new ArrayList<>(List.of(
                ParamDef.particleParam("particle", "minecraft:electric_spark", "Beam Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:lightning", "School"),
                ParamDef.floatParam("range", 30f, "Range"),
                ParamDef.floatParam("collisionThickness", 0.6f, "Beam Collision Thickness"),
                ParamDef.floatParam("damage", 6f, "Base Damage"),
                ParamDef.floatParam("airborneBonusDamage", 6f, "Bonus Damage vs Airborne Targets"),
                ParamDef.floatParam("slamStrength", 0.9f, "Downward Slam Strength on Airborne Targets"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")
        ));
        params.addAll(SpellMakerUtil.spellOnlyParams());
        return params;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues p) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, p)) return;

        float range = p.getFloat("range", 30f);
        float thickness = Math.max(0.05f, p.getFloat("collisionThickness", 0.6f));
        float damage = p.getFloat("damage", 6f);
        float airborneBonus = p.getFloat("airborneBonusDamage", 6f);
        float slamStrength = p.getFloat("slamStrength", 0.9f);
        String school = p.getString("school", "irons_spellbooks:lightning");
        ParticleOptions dust = SpellMakerUtil.resolveParticle(
                p.getResourceLocation("particle", "minecraft:electric_spark"));

        Vec3 from = caster.m_146892_();
        Vec3 dir = caster.m_20154_();
        Vec3 to = from.m_82549_(dir.m_82490_(range));

        if (dust != null) SpellMakerUtil.spawnParticleLine(level, dust, from, to, 12);

        for (LivingEntity target : SpellMakerUtil.gatherAlongLine(level, from, to, caster, thickness)) {
            boolean airborne = !target.m_20096_() && !target.m_20069_() && !target.m_6147_();
            float appliedDamage = airborne ? damage + airborneBonus : damage;
            SpellMakerUtil.applyDamage(level, caster, caster, target, appliedDamage, school, p);

            if (airborne) {
                target.m_20334_(target.m_20184_().f_82479_, -Math.abs(slamStrength), target.m_20184_().f_82481_);
                target.f_19864_ = true;
            }
        }
    }
}
