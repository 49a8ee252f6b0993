/*
 * Casts a set of particle rings of one radius around the caster's mid-height, each lying in a
 * different plane. For each ring, cast derives a plane normal from an angle and builds two unit
 * axes spanning that plane. It then splits the circle into 24 chords, each handed to
 * ParticleGeometryUtil.damageLine for drawing and damage. The ring count is clamped before use,
 * and nothing is kept between casts.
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
 * Draws great-circle rings around the caster, each tilted on a different axis, as particle
 * lines; every ring segment damages entities within Ring Collision Thickness of it.
 */
public class HyperplanePulseSpellTemplate implements SpellMakerTemplate {

    @Override public String id()            { return "hyperplane_pulse"; }
    @Override public TemplateCategory category() { return TemplateCategory.GEOMETRY; }
    @Override public String displayName()   { return "Hyperplane Pulse"; }

    /**
     * Upper bound on rings; at 24 chords each, 64 rings means 1536 damageLine calls in one cast.
     */
    private static final int MAX_RINGS = 64;

    @Override
    public List<ParamDef> params() {
        List<ParamDef> p = new ArrayList<>(List.of(
                ParamDef.particleParam("particle", "minecraft:portal", "Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:ender", "School"),
                ParamDef.floatParam("radius", 6f, "Radius"),
                ParamDef.intParam("rings", 8, "Plane Rings"),
                ParamDef.floatParam("damage", 9f, "Damage"),
                ParamDef.floatParam("collisionRadius", 0.3f, "Ring Collision Thickness")
        ));
        p.addAll(SpellMakerUtil.spellOnlyParams());
        return p;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) return;

        Vec3 center = caster.m_20182_().m_82520_(0, caster.m_20206_() * 0.5, 0);
        float radius = values.getFloat("radius", 6f);
        // Clamped to 2..64: a requested 1 becomes 2 and 100 becomes 64.
        int rings = Math.min(MAX_RINGS, Math.max(2, values.getInt("rings", 8)));
        float damage = values.getFloat("damage", 9f);
        float collisionRadius = values.getFloat("collisionRadius", 0.3f);
        String school = values.getString("school", "irons_spellbooks:ender");
        var particleType = SpellMakerUtil.resolveParticle(values.getResourceLocation("particle", "minecraft:portal"));

        for (int r = 0; r < rings; r++) {
            // Angles cover only [0, π) because a normal and its negation define the same plane;
            // with 8 rings they step by π/8.
            double angle = Math.PI * r / rings;
            // The third component uses twice the angle so the normals also tilt out of the x-y
            // plane; ring 0 gets normal (1, 0, 0).
            Vec3 normal = new Vec3(
                    Math.cos(angle),
                    Math.sin(angle),
                    Math.sin(angle * 2.0)
            ).m_82541_();

            // u is the cross of the normal with up. With an even ring count the middle ring (r =
            // rings/2, angle π/2) has a normal pointing straight up, making that cross nearly
            // zero, so the x axis is used instead.
            Vec3 u = normal.m_82537_(new Vec3(0, 1, 0));
            if (u.m_82556_() < 0.01) u = normal.m_82537_(new Vec3(1, 0, 0));
            u = u.m_82541_();
            // v lies in the plane, perpendicular to u, so cos/sin combinations of u and v trace a
            // true circle of the given radius.
            Vec3 v = normal.m_82537_(u).m_82541_();

            // Each ring is approximated by 24 straight chords of 15° each; at radius 6 a chord is
            // about 1.57 blocks long.
            int segments = 24;
            for (int i = 0; i < segments; i++) {
                double a1 = Math.PI * 2 * i / segments;
                double a2 = Math.PI * 2 * (i + 1) / segments;
                Vec3 p1 = center.m_82549_(u.m_82490_(Math.cos(a1) * radius)).m_82549_(v.m_82490_(Math.sin(a1) * radius));
                Vec3 p2 = center.m_82549_(u.m_82490_(Math.cos(a2) * radius)).m_82549_(v.m_82490_(Math.sin(a2) * radius));
                // Every chord is a separate call with no shared record of hits, so any limit on
                // repeat damage across chords and rings depends on damageLine itself.
                ParticleGeometryUtil.damageLine(level, caster, p1, p2, damage, school, particleType, collisionRadius);
            }
        }
    }
}
