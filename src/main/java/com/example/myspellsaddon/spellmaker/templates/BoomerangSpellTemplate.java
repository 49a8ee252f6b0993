/*
 * Launches a single CraftedBoomerangProjectile configured from every parameter value and hands it
 * to ImpactSpellTemplate.launch, unless tryEntityOrSpellOverride handles the cast first.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.CraftedBoomerangProjectile;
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

/**
 * A single boomerang: launches one
 * {@link com.example.myspellsaddon.entity.CraftedBoomerangProjectile}
 * configured from this template's parameters, unless an entity or spell
 * override takes the cast instead.
 */
public class BoomerangSpellTemplate implements SpellMakerTemplate {

    @Override
    public String id() {
        return "boomerang";
    }

    @Override
    public TemplateCategory category() {
        return TemplateCategory.TRICK_SHOT;
    }

    @Override
    public String displayName() {
        return "Boomerang";
    }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> params = new ArrayList<>(List.of(
                ParamDef.itemParam("mainVisual", "minecraft:snowball", "Visual"),
                ParamDef.schoolParam("school", "irons_spellbooks:fire", "School"),
                ParamDef.floatParam("damage", 8.0f, "Damage"),
                ParamDef.floatParam("turnStrength", 0.16f, "Turn Strength (0-1)"),
                ParamDef.intParam("maxLifetimeTicks", 60, "Max Lifetime (ticks)"),
                ParamDef.floatParam("arrivalRadius", 1.2f, "Arrival Radius"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")
        ));
        // Appends the shared entity and spell parameters, which match the tryEntityOrSpellOverride
        // call in cast.
        params.addAll(SpellMakerUtil.entityAndSpellParams());
        return params;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        // Damage, school and particle are resolved before the override check because the check
        // takes them as arguments; the particle key is not among this template's own parameters,
        // so the crit default applies when it is absent.
        float damage = values.getFloat("damage", 8.0f);
        String school = values.getString("school", "irons_spellbooks:fire");
        ParticleOptions particle = SpellMakerUtil.resolveParticle(
                values.getResourceLocation("particle", "minecraft:crit"));
        if (SpellMakerUtil.tryEntityOrSpellOverride(level, caster, values, damage, 2.0f, school, particle)) {
            return;
        }
        CraftedBoomerangProjectile projectile = new CraftedBoomerangProjectile(level, caster);
        // The projectile reads its own settings from the full values; the model id comes from
        // mainVisualModel, which defaults to an empty string.
        projectile.configure(values);
        projectile.setModelId(values.getString("mainVisualModel", ""));
        // Positioning and firing are left to ImpactSpellTemplate.launch.
        ImpactSpellTemplate.launch(level, caster, projectile);
    }
}
