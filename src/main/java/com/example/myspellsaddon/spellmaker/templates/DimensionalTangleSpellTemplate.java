/*
 * Grows twisted tendrils outward from the caster as chains of damaging particle segments. Tendrils
 * are spread evenly around the center by their phase. Each one starts at the center and takes 32
 * steps, drawing a damageLine from the previous point to the new one. Because each segment starts
 * where the last ended, every tendril forms one continuous curve.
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

public class DimensionalTangleSpellTemplate implements SpellMakerTemplate {
    private static final int MAX_TENDRILS = 48;

    @Override public String id() { return "dimensional_tangle"; }
    @Override public TemplateCategory category() { return TemplateCategory.UNIQUE; }
    @Override public String displayName() { return "Dimensional Tangle"; }

    @Override public List<ParamDef> params() {
        List<ParamDef> p = new ArrayList<>(List.of(ParamDef.particleParam("particle", "minecraft:end_rod", "Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:evocation", "School"),
                ParamDef.floatParam("radius", 5.0F, "Radius"), ParamDef.floatParam("length", 7.0F, "Tendril Length"),
                ParamDef.intParam("tendrils", 9, "Tendril Count"), ParamDef.floatParam("twist", 5.0F, "Twist"),
                ParamDef.floatParam("chaos", 1.5F, "Chaos"), ParamDef.floatParam("damage", 8.0F, "Damage"),
                ParamDef.floatParam("collisionRadius", 0.3F, "Tendril Collision Thickness")));
        p.addAll(SpellMakerUtil.spellOnlyParams()); return p;
    }

    @Override public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) return;
        Vec3 center = caster.m_20182_().m_82520_(0, caster.m_20206_() * 0.5, 0);
        ParticleOptions particle = SpellMakerUtil.resolveParticle(values.getResourceLocation("particle", "minecraft:end_rod"));
        String school = values.getString("school", "irons_spellbooks:evocation");
        float radius = values.getFloat("radius", 5.0F); float length = values.getFloat("length", 7.0F);
        // Tendrils clamp to 1..48. At 32 segments each, the default 9 gives 288 damageLine calls
        // and the cap gives 1536.
        int tendrils = Math.min(MAX_TENDRILS, Math.max(1, values.getInt("tendrils", 9)));
        double twist = values.getFloat("twist", 5.0F); double chaos = values.getFloat("chaos", 1.5F);
        float damage = values.getFloat("damage", 8.0F); float collisionRadius = values.getFloat("collisionRadius", 0.3F);
        for (int branch = 0; branch < tendrils; branch++) {
            double phase = branch * Math.PI * 2.0 / tendrils; Vec3 previous = center;
            for (int i = 1; i <= 32; i++) {
                // The angle is the tendril's phase, plus a twist that grows linearly along it,
                // plus a wobble of amplitude chaos. The wobble's phase is offset by branch, so
                // neighbouring tendrils do not wiggle in step.
                double t = i / 32.0; double angle = phase + t * twist + Math.sin(t * 11.0 + branch) * chaos;
                // Horizontal distance grows linearly with t and reaches radius at the tip.
                double r = radius * t;
                double x = Math.cos(angle) * r; double z = Math.sin(angle) * r;
                // A vertical wave of amplitude 0.35·radius completes one cycle over the tendril,
                // shifted by the tendril's phase.
                double y = Math.sin(t * Math.PI * 2.0 + phase) * radius * 0.35;
                // length only feeds the rise t·length·0.25. At the tip of branch 0 with defaults,
                // t = 1 and sin(2π) = 0, so the tip sits 1.75 above center and 5 out horizontally.
                Vec3 current = center.m_82520_(x, y + t * length * 0.25, z);
                ParticleGeometryUtil.damageLine(level, caster, previous, current, damage, school, particle, collisionRadius);
                previous = current;
            }
        }
    }
}
