/*
 * Builds a projectile spell whose shot falls onto the point the caster is aiming at, instead of
 * flying out from the caster. cast first lets SpellMakerUtil replace the whole behaviour with an
 * entity or bound-spell override. Only when that declines does it read the drop settings, find the
 * impact point, place a CraftedImpactProjectile above it and fire it straight down. params and
 * cast repeat the same keys and defaults, so a default changed in one has to be changed in the
 * other.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.CraftedImpactProjectile;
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
 * Casts a {@link CraftedImpactProjectile} that spawns directly above the targeted impact point
 * and launches *downward* at {@code dropSpeed}, so it comes down on the point you were looking at.
 */
public class DropShotSpellTemplate implements SpellMakerTemplate {

    @Override
    public String id() {
        return "drop_shot";
    }

    @Override
    public TemplateCategory category() {
        return TemplateCategory.UNIQUE;
    }

    @Override
    public String displayName() {
        return "Drop Shot";
    }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> params = new ArrayList<>(List.of(
                ParamDef.itemParam("mainVisual", "minecraft:snowball", "Visual"),
                ParamDef.particleParam("particle", "minecraft:crit", "Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:fire", "School"),
                ParamDef.floatParam("damage", 18.0f, "Damage"),
                ParamDef.floatParam("radius", 3.0f, "Radius"),
                ParamDef.floatParam("aimRange", 20.0f, "Max Aim Range for the Impact Point"),
                ParamDef.floatParam("dropHeight", 12.0f, "Spawn Height Above the Impact Point"),
                ParamDef.floatParam("dropSpeed", 1.6f, "Downward Launch Speed"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")
        ));
        // The shared entity and spell override parameters are appended after the template's own,
        // so they come last in the list.
        params.addAll(SpellMakerUtil.entityAndSpellParams());
        return params;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        float damage = values.getFloat("damage", 18.0f);
        float radius = values.getFloat("radius", 3.0f);
        String school = values.getString("school", "irons_spellbooks:fire");
        ParticleOptions particle = SpellMakerUtil.resolveParticle(
                values.getResourceLocation("particle", "minecraft:crit"));

        // Damage, radius, school and particle are resolved before this check because the override
        // receives them; when it returns true, none of the drop logic runs and no projectile is
        // spawned.
        if (SpellMakerUtil.tryEntityOrSpellOverride(level, caster, values, damage, radius, school, particle)) return;

        float aimRange = values.getFloat("aimRange", 20.0f);
        float dropHeight = values.getFloat("dropHeight", 12.0f);
        // Clamped to at least 0.1, so a zero or negative setting still sends the projectile
        // downward instead of leaving it still or sending it up.
        float dropSpeed = Math.max(0.1f, values.getFloat("dropSpeed", 1.6f));

        Vec3 impactPoint = SpellMakerUtil.getTargetedPoint(level, caster, aimRange);
        // The spawn point is the impact point raised by dropHeight; for an impact at y 64 and the
        // default 12, the projectile starts at y 76.
        Vec3 start = impactPoint.m_82520_(0.0, dropHeight, 0.0);

        CraftedImpactProjectile projectile = new CraftedImpactProjectile(level, caster);
        // Configuration, model and position are all set before the entity is added to the level on
        // the last line, so it enters the world already set up.
        projectile.configure(values);
        projectile.setModelId(values.getString("mainVisualModel", ""));
        projectile.m_6034_(start.f_82479_, start.f_82480_, start.f_82481_);
        // Launch straight down from above the impact point
        projectile.m_6686_(0.0, -1.0, 0.0, dropSpeed, 0.0f);
        level.m_7967_(projectile);
    }
}
