/*
 * Builds a web of damaging nodes and particle strands around the caster. The first loop places
 * every node on a distorted ring, damages around it and stores it. The second loop links each node
 * to three others by index with damageLine strands. Because the second loop reads the list the
 * first one fills, the node pass must run first.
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

public class DimensionalSpiderSpellTemplate implements SpellMakerTemplate {
    /**
     * Caps the node count, so a cast makes at most 48 node hits and 144 strands.
     */
    private static final int MAX_NODES = 48;

    @Override public String id() { return "dimensional_spider"; }
    @Override public TemplateCategory category() { return TemplateCategory.UNIQUE; }
    @Override public String displayName() { return "Dimensional Spider"; }

    @Override public List<ParamDef> params() {
        List<ParamDef> p = new ArrayList<>(List.of(
                ParamDef.particleParam("particle", "minecraft:end_rod", "Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:evocation", "School"),
                ParamDef.floatParam("radius", 6.0F, "Radius"),
                ParamDef.intParam("nodes", 12, "Nodes"),
                ParamDef.floatParam("height", 4.0F, "Vertical Distortion"),
                ParamDef.floatParam("damage", 6.0F, "Damage"),
                ParamDef.floatParam("collisionRadius", 0.7F, "Node Collision Thickness"),
                ParamDef.floatParam("webCollisionRadius", 0.3F, "Web Strand Collision Thickness")));
        p.addAll(SpellMakerUtil.spellOnlyParams()); return p;
    }

    @Override public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) return;
        Vec3 center = caster.m_20182_().m_82520_(0, caster.m_20206_() * 0.5, 0);
        ParticleOptions particle = SpellMakerUtil.resolveParticle(values.getResourceLocation("particle", "minecraft:end_rod"));
        String school = values.getString("school", "irons_spellbooks:evocation");
        // Nodes clamp to 3..48, while radius and height are used as given.
        double radius = values.getFloat("radius", 6.0F); int nodes = Math.min(MAX_NODES, Math.max(3, values.getInt("nodes", 12)));
        double height = values.getFloat("height", 4.0F); float damage = values.getFloat("damage", 6.0F);
        float webCollisionRadius = values.getFloat("webCollisionRadius", 0.3F);
        List<Vec3> points = new ArrayList<>();
        for (int i = 0; i < nodes; i++) {
            // Node distance is radius·(0.65 + 0.35·sin(3.7·i)), between 0.3 and 1.0 of radius.
            // Node 0 with radius 6 sits 3.9 out at angle 0 and height 0, since sin(0) = 0.
            double a = i * Math.PI * 2.0 / nodes; double r = radius * (0.65 + 0.35 * Math.sin(i * 3.7));
            // Height comes from sin(2.31·i)·height, so nodes spread up to ±height in a pattern
            // fixed by their index, identical on every cast.
            Vec3 point = center.m_82520_(Math.cos(a) * r, Math.sin(i * 2.31) * height, Math.sin(a) * r);
            points.add(point);
            // collisionRadius is read from values again for each node, with its own default of
            // 0.7.
            ParticleGeometryUtil.damagePoint(level, caster, point, values.getFloat("collisionRadius", 0.7F), damage, school);
        }
        for (int i = 0; i < nodes; i++) {
            Vec3 a = points.get(i);
            // Offsets wrap with modulo and give 3·nodes strands, 36 by default. With 3 nodes,
            // offset 3 lands on the node itself and offset 5 on the same node as offset 2.
            for (int offset : new int[]{2, 3, 5}) {
                Vec3 b = points.get((i + offset) % nodes);
                ParticleGeometryUtil.damageLine(level, caster, a, b, damage, school, particle, webCollisionRadius);
            }
        }
    }
}
