/*
 * A spell template that draws a ring of particles at the outer radius around the caster and then
 * damages and ignites each living entity gathered within that radius, sparing those closer than
 * the inner radius. params() declares the tunable keys with their defaults plus the shared
 * spell-only params, and cast() reads the same keys with the same fallback defaults, so names and
 * defaults must be changed in both places together. When the bound-spell override returns true, it
 * replaces the whole effect.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

public class FireRingSpellTemplate implements SpellMakerTemplate {

    @Override public String id() { return "fire_ring"; }
    @Override public String displayName() { return "Fire Ring"; }

    @Override
    public List<ParamDef> params() {
        // Copied into an ArrayList because List.of is immutable and addAll follows.
        List<ParamDef> p = new ArrayList<>(List.of(
                ParamDef.particleParam("particle", "minecraft:flame", "Ring Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:fire", "School"),
                ParamDef.floatParam("innerRadius", 1.5f, "Inner Radius (Safe Zone)"),
                ParamDef.floatParam("outerRadius", 5.0f, "Outer Radius"),
                ParamDef.floatParam("damage", 8.0f, "Damage"),
                ParamDef.intParam("burnSeconds", 4, "Seconds On Fire"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")
        ));
        p.addAll(SpellMakerUtil.spellOnlyParams());
        return p;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues v) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, v)) return;
        float inner = Math.max(0f, v.getFloat("innerRadius", 1.5f));
        // Outer is forced at least half a block past inner, e.g. inner 3 and outer 2 gives outer
        // 3.5, so the damage radius always extends beyond the safe zone; a negative inner becomes
        // 0, and then no target is spared.
        float outer = Math.max(inner + 0.5f, v.getFloat("outerRadius", 5.0f));
        float damage = v.getFloat("damage", 8.0f);
        int burnSeconds = Math.max(0, v.getInt("burnSeconds", 4));
        String school = v.getString("school", "irons_spellbooks:fire");

        ParticleOptions particle = SpellMakerUtil.resolveParticle(
                v.getResourceLocation("particle", "minecraft:flame"));
        Vec3 center = caster.m_20182_();

        if (particle != null) {
            // 24 evenly spaced points, a step of 2π/24 (15 degrees), placed on the outer circle
            // 0.2 above the m_20182_ vector, so the visual marks only the outer edge and not the
            // safe zone.
            int points = 24;
            for (int i = 0; i < points; i++) {
                double angle = i * Math.PI * 2.0 / points;
                level.m_8767_(particle,
                        center.f_82479_ + Math.cos(angle) * outer, center.f_82480_ + 0.2, center.f_82481_ + Math.sin(angle) * outer,
                        1, 0, 0.1, 0, 0);
            }
        }

        // The m_82557_ result is compared against inner squared, so no square root is needed; a
        // target exactly at the inner radius is not below innerSq and is hit.
        double innerSq = inner * inner;
        for (LivingEntity target : SpellMakerUtil.gatherInRadius(level, center, outer, caster)) {
            double distSq = target.m_20182_().m_82557_(center);
            if (distSq < innerSq) continue;   // safe zone - leave entities in the inner radius untouched
            SpellMakerUtil.applyDamage(level, caster, caster, target, damage, school, v);
            // burnSeconds of 0 skips ignition, but damage still applies.
            if (burnSeconds > 0) target.m_20254_(burnSeconds);
        }
    }
}
