/*
 * Blinds entities near the point the caster aims at. cast checks for a bound-spell override, finds
 * the aimed point and puffs a particle cloud there. It then gives each entity that gatherInRadius
 * returns blindness and, when alsoDarkness is on, darkness for the same duration. It deals no
 * damage and schedules nothing, so its whole effect happens within the single call.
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
 * Applies blindness (and optionally darkness) to every target in a radius around the targeted
 * point, with a shroud of particles.
 */
public class EclipseSpellTemplate implements SpellMakerTemplate {

    @Override
    public String id() {
        return "eclipse";
    }

    @Override
    public TemplateCategory category() {
        return TemplateCategory.UTILITY;
    }

    @Override
    public String displayName() {
        return "Eclipse";
    }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> params = new ArrayList<>(List.of(
                ParamDef.particleParam("particle", "minecraft:large_smoke", "Shroud Particle"),
                ParamDef.floatParam("aimRange", 18.0f, "Aim Range"),
                ParamDef.floatParam("radius", 5.0f, "Effect Radius"),
                ParamDef.intParam("effectDurationTicks", 120, "Blindness / Darkness Duration (ticks)"),
                ParamDef.boolParam("alsoDarkness", true, "Also Apply Darkness (screen-dimming), Not Just Blindness")
        ));
        params.addAll(SpellMakerUtil.spellOnlyParams());
        return params;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) return;

        Vec3 center = SpellMakerUtil.getTargetedPoint(level, caster, values.getFloat("aimRange", 18.0f));
        float radius = values.getFloat("radius", 5.0f);
        // Floored at 1 tick, so a zero or negative setting still applies a brief effect.
        int dur = Math.max(1, values.getInt("effectDurationTicks", 120));
        boolean darkness = values.getBoolean("alsoDarkness", true);

        ParticleOptions particle = SpellMakerUtil.resolveParticle(
                values.getResourceLocation("particle", "minecraft:large_smoke"));
        if (particle != null) {
            // 40 particles are centred half a radius above the point and spread by half the radius
            // on each axis; for a radius of 5 that is 2.5 blocks up and 2.5 blocks of spread.
            level.m_8767_(particle, center.f_82479_, center.f_82480_ + radius * 0.5, center.f_82481_, 40,
                    radius * 0.5, radius * 0.5, radius * 0.5, 0.01);
        }

        for (LivingEntity target : SpellMakerUtil.gatherInRadius(level, center, radius, caster)) {
            // Both effects use amplifier 0, the lowest level, and share the clamped duration.
            target.m_7292_(new MobEffectInstance(MobEffects.f_19610_, dur, 0, false, true));
            if (darkness) {
                target.m_7292_(new MobEffectInstance(MobEffects.f_216964_, dur, 0, false, true));
            }
        }
    }
}
