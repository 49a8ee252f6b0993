/*
 * Draws concentric wavy rings of damaging particle lines around the caster. params() declares the
 * tunable values plus the shared spell-only ones. cast() reads those values back with the same
 * keys and defaults and clamps the counts. It then makes one ParticleGeometryUtil.damageLine call
 * per ring segment, all within the single cast call.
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

public class DimensionalMandalaSpellTemplate implements SpellMakerTemplate {
    /**
     * Caps on the layer and per-layer point counts, so a cast makes at most 32 × 48 = 1536
     * damageLine calls; the defaults make 5 × 12 = 60.
     */
    private static final int MAX_LAYERS = 32;
    private static final int MAX_POINTS = 48;

    @Override public String id() { return "dimensional_mandala"; }
    @Override public TemplateCategory category() { return TemplateCategory.GEOMETRY; }
    @Override public String displayName() { return "Dimensional Mandala"; }

    @Override public List<ParamDef> params() {
        List<ParamDef> params = new ArrayList<>(List.of(
                ParamDef.particleParam("particle", "minecraft:enchant", "Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:evocation", "School"),
                ParamDef.floatParam("radius", 5.0F, "Maximum Radius"),
                ParamDef.intParam("layers", 5, "Mandala Layers"),
                ParamDef.intParam("points", 12, "Points Per Layer"),
                ParamDef.floatParam("damage", 6.0F, "Damage"),
                ParamDef.floatParam("collisionRadius", 0.3F, "Line Collision Thickness")));
        params.addAll(SpellMakerUtil.spellOnlyParams());
        return params;
    }

    @Override public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) return;
        // The center is m_20182_ shifted up on y by half of m_20206_.
        Vec3 center = caster.m_20182_().m_82520_(0, caster.m_20206_() * 0.5, 0);
        // Layers clamp to 1..32 and points (next line) to 3..48, so a zero or negative setting
        // still yields one triangular ring; radius is used as given.
        float radius = values.getFloat("radius", 5.0F); int layers = Math.min(MAX_LAYERS, Math.max(1, values.getInt("layers", 5)));
        int points = Math.min(MAX_POINTS, Math.max(3, values.getInt("points", 12))); float damage = values.getFloat("damage", 6.0F);
        float collisionRadius = values.getFloat("collisionRadius", 0.3F);
        String school = values.getString("school", "irons_spellbooks:evocation");
        ParticleOptions particle = SpellMakerUtil.resolveParticle(values.getResourceLocation("particle", "minecraft:enchant"));
        for (int l = 1; l <= layers; l++) {
            // Layer l of n sits at fraction l/n: its radius and its rotation both grow with that
            // fraction. With radius 5 and 5 layers, layer 1 has r = 1 turned 72°, and layer 5 has
            // r = 5 turned a full 360°.
            double layer = (double)l / layers; double r = radius * layer; double wAngle = layer * Math.PI * 2.0;
            for (int i = 0; i < points; i++) {
                double a1 = Math.PI * 2.0 * i / points + wAngle; double a2 = Math.PI * 2.0 * (i + 1) / points + wAngle;
                // The y term sin(2a)·r·0.35 gives each ring two crests and two dips, reaching
                // 0.35·r above or below the center; segment points-1 ends where segment 0 starts,
                // closing the ring.
                Vec3 start = center.m_82520_(Math.cos(a1) * r, Math.sin(a1 * 2.0) * r * 0.35, Math.sin(a1) * r);
                Vec3 end = center.m_82520_(Math.cos(a2) * r, Math.sin(a2 * 2.0) * r * 0.35, Math.sin(a2) * r);
                ParticleGeometryUtil.damageLine(level, caster, start, end, damage, school, particle, collisionRadius);
            }
        }
    }
}
