/*
 * Fires one beam pulse per call to cast. It starts the segment spawnOffset blocks ahead of the
 * caster's eyes along the look direction and extends it range blocks further. It then draws
 * particles along the segment and applies damagePerPulse to each living entity gathered along it
 * within thickness. The template keeps no state of its own, so every call is independent, while
 * the CONTINUOUS cast type and the 200-tick cap mark it as hold-to-cast.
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
 * Continuous-cast (hold-to-cast) version of the Sustained Beam: each pulse
 * fires a beam along the caster's look direction and damages everything on it.
 */
public class SustainedBeamHoldSpellTemplate implements SpellMakerTemplate {

    @Override public String id() { return "sustained_beam_hold"; }
    @Override public TemplateCategory category() { return TemplateCategory.HOLD_TO_CAST; }
    @Override public String displayName() { return "Sustained Beam (Hold to Cast)"; }

    @Override public CastType castType() { return CastType.CONTINUOUS; }

    /** 10 seconds max. */
    @Override public int maxHoldTicks() { return 200; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> params = new ArrayList<>(List.of(
                ParamDef.particleParam("beamParticle", "minecraft:electric_spark", "Beam Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:lightning", "School"),
                ParamDef.floatParam("range", 14.0f, "Beam Range"),
                ParamDef.floatParam("thickness", 0.6f, "Beam Collision Thickness"),
                ParamDef.floatParam("spawnOffset", 0.6f,
                        "Blocks Ahead of the Caster's Eyes the Beam Starts (avoids visually starting inside the caster's own head)"),
                ParamDef.floatParam("damagePerPulse", 3.0f, "Damage Per Pulse (fired roughly every 10 ticks while held)"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")
        ));
        params.addAll(SpellMakerUtil.spellOnlyParams());
        return params;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) return;
        Vec3 look = caster.m_20154_();
        float spawnOffset = values.getFloat("spawnOffset", 0.6f);
        // The start is the eye position moved spawnOffset along the look vector, so with the
        // default 0.6 the beam begins 0.6 blocks in front of the eyes.
        Vec3 from = caster.m_146892_().m_82549_(look.m_82490_(spawnOffset));
        float range = values.getFloat("range", 14.0f);
        // The end is measured from the offset start, not from the eyes, so the beam reaches range
        // + spawnOffset from the eyes: 14 + 0.6 = 14.6 by default.
        Vec3 to = from.m_82549_(look.m_82490_(range));
        // Floored at 0.1 so a zero or negative setting still gives the collision test some width.
        float thickness = Math.max(0.1f, values.getFloat("thickness", 0.6f));
        String school = values.getString("school", "irons_spellbooks:lightning");
        float damage = values.getFloat("damagePerPulse", 3.0f);

        ParticleOptions beamParticle = SpellMakerUtil.resolveParticle(
                values.getResourceLocation("beamParticle", "minecraft:electric_spark"));
        if (beamParticle != null) {
            SpellMakerUtil.spawnParticleLine(level, beamParticle, from, to, 8);
        }

        // There is no hit set kept across calls, so an entity that stays in the beam is damaged
        // again on every pulse.
        for (LivingEntity target : SpellMakerUtil.gatherAlongLine(level, from, to, caster, thickness)) {
            SpellMakerUtil.applyDamage(level, caster, caster, target, damage, school, values);
        }
    }
}
