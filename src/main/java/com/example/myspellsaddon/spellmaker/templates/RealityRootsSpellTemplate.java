/*
 * Draws a ring of curling particle roots from just above the caster's feet, then deals one area
 * hit centred on the same point. The roots are only visual. Damage comes from a single
 * BranchingParticleUtil.damageArea call whose radius is the separate aoeRadius setting, so the
 * drawn reach and the hit radius can differ.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.spellmaker.BranchingParticleUtil;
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

public class RealityRootsSpellTemplate implements SpellMakerTemplate {

    /**
     * Cap on roots per cast; the roots setting is clamped into 1..48.
     */
    private static final int MAX_ROOTS = 48;

    @Override
    public String id() {
        return "reality_roots";
    }

    @Override
    public TemplateCategory category() {
        return TemplateCategory.SUMMON;
    }

    @Override
    public String displayName() {
        return "Reality Roots";
    }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> p = new ArrayList<>(List.of(
            ParamDef.particleParam("particle", "minecraft:end_rod", "Particle"),
            ParamDef.schoolParam("school", "irons_spellbooks:evocation", "School"),
            ParamDef.floatParam("radius", 8f, "Radius"),
            ParamDef.intParam("roots", 14, "Root Count"),
            ParamDef.floatParam("vertical", 4f, "Vertical Reach"),
            ParamDef.floatParam("damage", 10f, "Damage"),
            ParamDef.floatParam("aoeRadius", 8f, "AoE Radius")
        ));
        // The shared spell settings follow the seven template entries.
        p.addAll(SpellMakerUtil.spellOnlyParams());
        return p;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values))
            return;
        // The origin sits 0.1 above the caster's position, and both the roots and the damage area
        // use it.
        Vec3 origin = caster.m_20182_().m_82520_(0, 0.1, 0);
        ParticleOptions particle = SpellMakerUtil.resolveParticle(values.getResourceLocation("particle", "minecraft:sculk_soul"));
        String school = values.getString("school", "irons_spellbooks:evocation");
        double radius = values.getFloat("radius", 8f);
        int roots = Math.min(MAX_ROOTS, Math.max(1, values.getInt("roots", 14)));
        double vertical = values.getFloat("vertical", 4f);
        for (int i = 0; i < roots; i++) {
            // Roots are spaced evenly around the circle; the default 14 gives a step of 2π/14,
            // about 25.7 degrees.
            double a = Math.PI * 2 * i / roots;
            double phase = level.f_46441_.m_188500_() * Math.PI * 2;
            // Each root's length is radius times 0.65 plus up to 0.55 of a draw. With radius 8, a
            // draw of 0.5 gives 8 × 0.925 = 7.4.
            double length = radius * (0.65 + level.f_46441_.m_188500_() * 0.55);
            // Each root runs outward, curling sideways and dipping below the origin before arching up.
            BranchingParticleUtil.drawPath(level, particle, t -> {
                // a, phase and length are fresh locals on each pass, which lets the lambda capture
                // them. At t = 1 the root reaches its full length along angle a, while curl pushes
                // it sideways along the perpendicular a + π/2.
                double r = length * t;
                double curl = Math.sin(t * Math.PI * 2.5 + phase) * 1.4 * t;
                // Height is a dip of -min(1.5, 2t) plus an arch of sin(πt)·vertical·0.45. With
                // vertical 4 this is 0.8 at t = 0.5 and -1.5 at t = 1, so every root ends below
                // the origin.
                return origin.m_82520_(
                    Math.cos(a) * r + Math.cos(a + Math.PI / 2) * curl,
                    -Math.min(1.5, t * 2.0) + Math.sin(t * Math.PI) * vertical * 0.45,
                    Math.sin(a) * r + Math.sin(a + Math.PI / 2) * curl);
            }, 24);
        }
        BranchingParticleUtil.damageArea(level, caster, origin, values.getFloat("aoeRadius", 8f),
            values.getFloat("damage", 10f), school);
    }
}
