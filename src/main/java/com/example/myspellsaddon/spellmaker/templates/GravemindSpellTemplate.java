/*
 * Builds the Gravemind summon spell: cast hands the caster, a fixed centre, the radius and the
 * tuned spirit settings to GravemindTracker.arm, which owns everything that happens over the
 * field's lifetime. Afterwards cast draws a single ring of particles at the field's edge as an
 * outline.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.ai.GravemindTracker;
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
 * Gravemind. Arms a harvest field around the caster through {@link GravemindTracker}, which
 * produces homing "vengeful spirits" that damage enemies, and outlines the field with particles.
 */
public class GravemindSpellTemplate implements SpellMakerTemplate {

    @Override public String id() { return "gravemind"; }
    @Override public TemplateCategory category() { return TemplateCategory.SUMMON; }
    @Override public String displayName() { return "Gravemind"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> p = new ArrayList<>(List.of(
            ParamDef.particleParam("particle", "minecraft:soul", "Field Particle"),
            ParamDef.schoolParam("school", "irons_spellbooks:ender", "Spirit School"),
            ParamDef.floatParam("radius", 8f, "Harvest Field Radius"),
            ParamDef.intParam("durationTicks", 200, "Field Lifetime (ticks)"),
            ParamDef.floatParam("spiritDamage", 6f, "Damage a Vengeful Spirit Deals"),
            ParamDef.floatParam("spiritSpeed", 1.0f, "Spirit Homing Speed (blocks/tick)"),
            ParamDef.floatParam("spiritTurnStrength", 0.4f, "Spirit Turn Strength (0-1)")
        ));
        // Spell-only parameters are appended after the template's own, onto a mutable copy.
        p.addAll(SpellMakerUtil.spellOnlyParams());
        return p;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) return;

        // The centre is captured once at cast, so the field stays put when the caster moves.
        Vec3 centre = caster.m_20182_();
        float radius = values.getFloat("radius", 8f);

        // Duration is clamped to at least 1 tick and speed to at least 0.05; damage, turn strength
        // and radius pass through unclamped.
        GravemindTracker.arm(caster, centre, radius,
            Math.max(1, values.getInt("durationTicks", 200)),
            values.getFloat("spiritDamage", 6f),
            Math.max(0.05f, values.getFloat("spiritSpeed", 1.0f)),
            values.getFloat("spiritTurnStrength", 0.4f),
            values.getString("school", "irons_spellbooks:ender"));

        ParticleOptions particle = SpellMakerUtil.resolveParticle(
            values.getResourceLocation("particle", "minecraft:soul"));
        if (particle != null) {
            // The point count grows with the radius but never drops below 16: radius 8 gives 48
            // points, while radius 2 gives 12, which is raised to 16.
            int pts = Math.max(16, (int) (radius * 6));
            for (int i = 0; i < pts; i++) {
                // Evenly spaced angles around a full circle, so the points trace the field
                // boundary.
                double angle = (i * Math.PI * 2) / pts;
                // One particle per point, 0.2 above the centre height, with no spread or speed;
                // the ring is drawn once here and not redrawn for the field's lifetime.
                level.m_8767_(particle,
                    centre.f_82479_ + Math.cos(angle) * radius,
                    centre.f_82480_ + 0.2,
                    centre.f_82481_ + Math.sin(angle) * radius,
                    1, 0, 0, 0, 0);
            }
        }
    }
}
