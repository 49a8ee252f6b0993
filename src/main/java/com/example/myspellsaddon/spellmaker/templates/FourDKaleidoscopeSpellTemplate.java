/*
 * Draws a single instant ring of damaging particle lines around the caster's mid-body, with
 * nothing left behind after the cast. Each of the evenly spaced arms is a segment joining two
 * points a quarter turn apart. The shared radial distance and each end's height are set by sine
 * and cosine terms of the arm's angle. ParticleGeometryUtil.damageLine draws each segment and
 * applies its damage.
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

/**
 * 4D Kaleidoscope: a ring of damaging particle-line arms around the caster,
 * each arm's length and elevation modulated by the arm's angle.
 */
public class FourDKaleidoscopeSpellTemplate implements SpellMakerTemplate {

    /**
     * Upper bound on arms per cast, which limits how many damage lines a single cast can draw.
     */
    private static final int MAX_ARMS = 64;

    @Override
    public String id() {
        return "four_d_kaleidoscope";
    }

    @Override
    public TemplateCategory category() {
        return TemplateCategory.GEOMETRY;
    }

    @Override
    public String displayName() {
        return "4D Kaleidoscope";
    }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> params = new ArrayList<>(List.of(
                ParamDef.particleParam("particle", "minecraft:happy_villager", "Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:evocation", "School"),
                ParamDef.floatParam("radius", 5f, "Radius"),
                ParamDef.intParam("arms", 12, "Kaleidoscope Arms"),
                ParamDef.floatParam("damage", 5f, "Damage"),
                ParamDef.floatParam("collisionRadius", 0.3f, "Arm Collision Thickness")));
        params.addAll(SpellMakerUtil.spellOnlyParams());
        return params;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        // When the bound-spell override handles the cast, no lines are drawn.
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) return;

        // The origin is the feet position raised by half the bounding-box height, so the ring is
        // centred on the body.
        Vec3 origin = caster.m_20182_().m_82520_(0, caster.m_20206_() * 0.5, 0);
        float radius = values.getFloat("radius", 5f);
        // Clamped to 3..64: a request for 1 arm draws 3, and a request for 100 draws 64.
        int arms = Math.min(MAX_ARMS, Math.max(3, values.getInt("arms", 12)));
        float damage = values.getFloat("damage", 5f);
        float collisionRadius = values.getFloat("collisionRadius", 0.3f);
        String school = values.getString("school", "irons_spellbooks:evocation");
        // May be null; it is passed unchanged to damageLine for every arm.
        ParticleOptions particle = SpellMakerUtil.resolveParticle(values.getResourceLocation("particle", "minecraft:happy_villager"));

        for (int i = 0; i < arms; i++) {
            // Angles are evenly spaced; the default 12 arms are 30 degrees apart.
            double theta = 2 * Math.PI * i / arms;
            // Two points a quarter turn apart, sharing the same radial scale,
            // joined by a damaging particle line.
            double r1 = radius * (1 + 0.5 * Math.sin(theta * 3));
            // r1 ranges from 0.5 to 1.5 times radius, and the elevation ranges within plus or
            // minus half the radius. At theta 30 degrees with radius 5, sin(90°) = 1 gives r1 =
            // 7.5, and sin(60°) × 2.5 gives elev1 of about 2.17.
            double elev1 = Math.sin(theta * 2) * radius * 0.5;
            Vec3 a = origin.m_82520_(Math.cos(theta) * r1, elev1, Math.sin(theta) * r1);

            double theta2 = theta + Math.PI / 2;
            double r2 = r1;
            // The second endpoint takes its height from cos(3θ), which differs from the first
            // endpoint's sin(2θ), so arms tilt. At theta 30 degrees, cos(90°) = 0 puts b level
            // with the origin.
            double elev2 = Math.cos(theta * 3) * radius * 0.5;
            Vec3 b = origin.m_82520_(Math.cos(theta2) * r2, elev2, Math.sin(theta2) * r2);

            ParticleGeometryUtil.damageLine(level, caster, a, b, damage, school, particle, collisionRadius);
        }
    }
}
