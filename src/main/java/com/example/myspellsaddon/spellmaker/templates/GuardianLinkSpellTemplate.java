/*
 * Ties the caster to one nearby living entity for a set time. cast finds the nearest living entity
 * within linkRange and registers the pair with GuardianLinkTracker, using a clamped fraction and
 * duration. It then draws a particle line between the two. Nothing is scheduled here; all
 * behaviour after the cast rests with the tracker.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.ai.GuardianLinkTracker;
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

/** Links the caster with the nearest living entity so a portion of its damage is redirected to the caster. */
public class GuardianLinkSpellTemplate implements SpellMakerTemplate {

    @Override public String id() { return "guardian_link"; }
    @Override public TemplateCategory category() { return TemplateCategory.UTILITY; }
    @Override public String displayName() { return "Guardian Link"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> params = new ArrayList<>(List.of(
                ParamDef.particleParam("particle", "minecraft:end_rod", "Link Particle"),
                ParamDef.floatParam("linkRange", 12f, "Range to Find an Ally to Link"),
                ParamDef.floatParam("redirectPercent", 0.4f, "Fraction of Their Damage You Take (0-1)"),
                ParamDef.intParam("durationTicks", 200, "Link Duration (ticks)")));
        params.addAll(SpellMakerUtil.spellOnlyParams());
        return params;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) return;

        // If none is found, no link is registered and no particles are drawn.
        LivingEntity ally = SpellMakerUtil.findNearestLiving(level, caster.m_20182_(), values.getFloat("linkRange", 12f), caster);
        if (ally == null) return;

        // Clamped into 0..1: 1.5 becomes 1 and -0.2 becomes 0.
        float redirect = Math.max(0f, Math.min(1f, values.getFloat("redirectPercent", 0.4f)));
        // A floor of 1 means zero or negative input still gives a one-tick link.
        int duration = Math.max(1, values.getInt("durationTicks", 200));

        // The link is registered before the visuals, so a particle id that cannot be resolved
        // still leaves the link in place.
        GuardianLinkTracker.link(ally, caster, redirect, duration);

        ParticleOptions particle = SpellMakerUtil.resolveParticle(values.getResourceLocation("particle", "minecraft:end_rod"));
        if (particle != null) {
            // Draws 12 points between the two entities, each end raised by half of its m_20206_().
            SpellMakerUtil.spawnParticleLine(level, particle,
                    caster.m_20182_().m_82520_(0, caster.m_20206_() * 0.5, 0),
                    ally.m_20182_().m_82520_(0, ally.m_20206_() * 0.5, 0), 12);
        }
    }
}
