/*
 * Implements a continuous, hold-to-cast drain beam. The metadata methods register it as
 * hold-to-cast with a 200-tick hold cap, and params() lists the beam settings followed by the
 * shared spell-only ones. cast() runs once per pulse and reads each value with the same default
 * that params() advertises. It draws the beam, damages every entity gathered along it, and heals
 * the caster from the summed health loss. When the bound-spell override reports success, it
 * replaces the whole pulse.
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
 * LIFE DRAIN (hold to cast). Each pulse fires a beam from just ahead of the
 * caster's eyes, damages everything along it, and heals the caster by the
 * configured share of the health actually removed.
 */
public class LifeDrainHoldSpellTemplate implements SpellMakerTemplate {

    /** Longest the spell can be held, in ticks. */
    private static final int MAX_HOLD_TICKS = 200;

    @Override public String id() { return "life_drain_hold"; }
    @Override public TemplateCategory category() { return TemplateCategory.HOLD_TO_CAST; }
    @Override public String displayName() { return "Life Drain (Hold to Cast)"; }
    @Override public CastType castType() { return CastType.CONTINUOUS; }
    @Override public int maxHoldTicks() { return MAX_HOLD_TICKS; }

    @Override
    public List<ParamDef> params() {
        // The list is a mutable ArrayList because List.of is immutable and addAll below appends
        // the shared parameters; every key here must match the strings cast() reads.
        List<ParamDef> params = new ArrayList<>(List.of(
                ParamDef.particleParam("beamParticle", "minecraft:soul", "Beam Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:eldritch", "School"),
                ParamDef.floatParam("range", 12.0f, "Beam Range"),
                ParamDef.floatParam("thickness", 0.5f, "Beam Collision Thickness"),
                ParamDef.floatParam("spawnOffset", 0.6f, "Blocks Ahead of the Caster's Eyes the Beam Starts"),
                ParamDef.floatParam("damagePerPulse", 2.5f, "Damage Per Pulse (fired roughly every 10 ticks while held)"),
                ParamDef.floatParam("healPercent", 0.5f, "Percent of Damage Dealt Returned to the Caster as Healing")
        ));
        params.addAll(SpellMakerUtil.spellOnlyParams());
        return params;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) return;

        Vec3 look = caster.m_20154_();
        float beamSpawnOffset = values.getFloat("spawnOffset", 0.6f);
        Vec3 from = caster.m_146892_().m_82549_(look.m_82490_(beamSpawnOffset));
        float range = values.getFloat("range", 12.0f);
        // `to` is measured from the already offset start, not from the eyes, so spawnOffset shifts
        // the whole beam forward rather than shortening it.
        Vec3 to = from.m_82549_(look.m_82490_(range));
        // Thickness is floored at 0.1, so a zero or negative setting is never passed to
        // gatherAlongLine.
        float thickness = Math.max(0.1f, values.getFloat("thickness", 0.5f));
        String school = values.getString("school", "irons_spellbooks:eldritch");
        float damage = values.getFloat("damagePerPulse", 2.5f);
        float healPercent = values.getFloat("healPercent", 0.5f);

        ParticleOptions beamParticle = SpellMakerUtil.resolveParticle(values.getResourceLocation("beamParticle", "minecraft:soul"));
        // resolveParticle can yield null; the beam is then not drawn, but damage and healing still
        // run.
        if (beamParticle != null) {
            SpellMakerUtil.spawnParticleLine(level, beamParticle, from, to, 8);
        }

        List<LivingEntity> targets = SpellMakerUtil.gatherAlongLine(level, from, to, caster, thickness);
        float totalDealt = 0.0f;
        for (LivingEntity target : targets) {
            // Health is read before and after each hit because the requested damage can differ
            // from what is removed; e.g. if a target drops from 1.0 to 0.0, only 1.0 counts even
            // though 2.5 was requested.
            float hpBefore = target.m_21223_();
            SpellMakerUtil.applyDamage(level, caster, caster, target, damage, school, values);
            // Heal only from the health actually removed.
            totalDealt += Math.max(0.0f, hpBefore - target.m_21223_());
        }
        // With the default healPercent of 0.5, removing 2.5 from each of two targets gives
        // totalDealt 5.0 and heals 2.5; no heal call is made when nothing was removed.
        if (totalDealt > 0.0f) {
            caster.m_5634_(totalDealt * healPercent);
        }
    }
}
