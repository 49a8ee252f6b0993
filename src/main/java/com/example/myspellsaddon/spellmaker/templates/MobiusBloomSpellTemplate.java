/*
 * Draws a damaging flower of closed ribbons around a point at the caster. params() declares the
 * ribbon settings and appends the shared spell-only params, and cast() reads them back with the
 * same defaults. For each ribbon, cast() walks 48 points on a wobbling, twisting loop. It joins
 * each point to the one before it with ParticleGeometryUtil.damageLine, so both the visuals and
 * the damage come from those segments.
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

public class MobiusBloomSpellTemplate implements SpellMakerTemplate {

    /**
     * Used both as the cap on the ribbon count and as the fixed number of segments in every
     * ribbon.
     */
    private static final int MAX_LOOPS = 48;

    @Override public String id() { return "mobius_bloom"; }
    @Override public TemplateCategory category() { return TemplateCategory.UNIQUE; }
    @Override public String displayName() { return "Mobius Bloom"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> p = new ArrayList<>(List.of(
                ParamDef.particleParam("particle", "minecraft:firework", "Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:evocation", "School"),
                ParamDef.floatParam("radius", 4f, "Radius"),
                ParamDef.intParam("loops", 4, "Ribbon Count"),
                ParamDef.floatParam("twist", 3f, "Twist"),
                ParamDef.floatParam("thickness", 1.2f, "Ribbon Thickness"),
                ParamDef.floatParam("damage", 7f, "Damage"),
                ParamDef.floatParam("collisionRadius", 0.3f, "Ribbon Collision Thickness")
        ));
        p.addAll(SpellMakerUtil.spellOnlyParams());
        return p;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        // When the bound-spell override handles the cast, no ribbons are drawn.
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) return;
        Vec3 center = caster.m_20182_().m_82520_(0.0, caster.m_20206_() * 0.5, 0.0);
        ParticleOptions particle = SpellMakerUtil.resolveParticle(values.getResourceLocation("particle", "minecraft:firework"));
        String school = values.getString("school", "irons_spellbooks:evocation");
        double radius = values.getFloat("radius", 4f);
        // Clamped to 1..48, so 0 becomes 1 and 100 becomes 48. The lower bound also keeps the
        // phase division below from dividing by zero.
        int loops = Math.min(MAX_LOOPS, Math.max(1, values.getInt("loops", 4)));
        double twist = values.getFloat("twist", 3f);
        double thickness = values.getFloat("thickness", 1.2f);
        float damage = values.getFloat("damage", 7f);
        float collisionRadius = values.getFloat("collisionRadius", 0.3f);

        for (int ribbon = 0; ribbon < loops; ribbon++) {
            // Spaces the ribbons evenly around the circle: with 4 ribbons the phases are 0, π/2, π
            // and 3π/2.
            double phase = ribbon * Math.PI * 2.0 / loops;
            // Each ribbon's first segment starts at the center, so every ribbon also gets a spoke
            // from the center to its first point.
            Vec3 previous = center;
            // i runs from 1 to 48, so t goes from 1/48 up to exactly 1 and the last point lands
            // one full turn past the phase.
            for (int i = 1; i <= MAX_LOOPS; i++) {
                double t = i / (double) MAX_LOOPS;
                double a = t * Math.PI * 2.0 + phase;
                // The distance from the center swings by ±thickness twice per turn: radius 4 and
                // thickness 1.2 give 2.8 to 5.2.
                double r = radius + Math.sin(a * 2.0) * thickness;
                // Height follows sin(a·twist) scaled by 0.55·radius, so the default twist of 3
                // rises and falls three times per turn with an amplitude of 2.2 at radius 4.
                Vec3 point = center.m_82520_(Math.cos(a) * r,
                        Math.sin(a * twist) * radius * 0.55,
                        Math.sin(a) * r);
                // Called once per segment, so the defaults make 4 × 48 = 192 damage lines per
                // cast.
                ParticleGeometryUtil.damageLine(level, caster, previous, point, damage, school, particle, collisionRadius);
                previous = point;
            }
        }
    }
}
