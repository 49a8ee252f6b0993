/*
 * Deals damage along spiral strands around the caster. cast clamps the strand count, then for each
 * strand walks 80 points outward from a centre one block above the caster. Each consecutive pair
 * of points goes to ParticleGeometryUtil.damageLine together with the particle, damage and
 * thickness. The default 4 strands make 320 damageLine calls per cast, and the cap of 24 makes
 * 1920.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.ParticleGeometryUtil;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

public class RealitySpiralSpellTemplate implements SpellMakerTemplate {

    /**
     * Strand cap; the strands setting is clamped into 1..24.
     */
    private static final int MAX_STRANDS = 24;

    @Override
    public String id() {
        return "reality_spiral";
    }

    @Override
    public TemplateCategory category() {
        return TemplateCategory.UNIQUE;
    }

    @Override
    public String displayName() {
        return "Reality Spiral";
    }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> p = new ArrayList<>(List.of(
            ParamDef.particleParam("particle", "minecraft:reverse_portal", "Particle"),
            ParamDef.schoolParam("school", "irons_spellbooks:evocation", "School"),
            ParamDef.floatParam("radius", 7f, "Radius"),
            ParamDef.floatParam("height", 5f, "Height"),
            ParamDef.floatParam("turns", 5f, "Turns"),
            ParamDef.intParam("strands", 4, "Strands"),
            ParamDef.floatParam("damage", 7f, "Damage"),
            ParamDef.floatParam("collisionRadius", 0.3f, "Strand Collision Thickness")
        ));
        // The shared spell settings follow the eight template entries.
        p.addAll(SpellMakerUtil.spellOnlyParams());
        return p;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values))
            return;
        Vec3 center = caster.m_20182_().m_82520_(0, 1, 0);
        ParticleOptions particle = SpellMakerUtil.resolveParticle(values.getResourceLocation("particle", "minecraft:reverse_portal"));
        String school = values.getString("school", "irons_spellbooks:evocation");
        double radius = values.getFloat("radius", 7f);
        double height = values.getFloat("height", 5f);
        double turns = values.getFloat("turns", 5f);
        int strands = Math.min(MAX_STRANDS, Math.max(1, values.getInt("strands", 4)));
        float damage = values.getFloat("damage", 7f);
        float collisionRadius = values.getFloat("collisionRadius", 0.3f);
        for (int s = 0; s < strands; s++) {
            // Strands start evenly offset; with 4 strands the phases are 0, π/2, π and 3π/2.
            double phase = Math.PI * 2 * s / strands;
            // A strand's first segment starts at the centre, and each later segment starts where
            // the previous one ended, so every strand is one continuous path.
            Vec3 previous = center;
            // Each strand spirals outward from the center in 80 damaging segments.
            for (int i = 1; i <= 80; i++) {
                // t runs from 1/80 to 1, so r grows linearly to the full radius and a advances
                // exactly turns full revolutions. At i = 40 with defaults, r = 3.5 and a = phase +
                // 5π.
                double t = i / 80.0;
                double a = phase + t * Math.PI * 2 * turns;
                double r = radius * t;
                // Height goes through two full sine cycles over each strand, shifted by phase, so
                // strands rise and fall out of step. It swings up to height above and below the
                // centre, 5 by default.
                Vec3 point = center.m_82520_(Math.cos(a) * r, Math.sin(t * Math.PI * 4 + phase) * height,
                    Math.sin(a) * r);
                ParticleGeometryUtil.damageLine(level, caster, previous, point, damage, school,
                    particle, collisionRadius);
                previous = point;
            }
        }
    }
}
