/*
 * Deals a volley of hits scattered around an aimed point. cast clamps its settings, then for each
 * arrow it picks a random landing point near the target, draws a particle line down onto it, and
 * damages every living entity within the contact radius there. If
 * SpellMakerUtil.tryBoundSpellOverride returns true, cast stops before any of this.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

public class RainOfArrowsSpellTemplate implements SpellMakerTemplate {

    /**
     * Upper bound on arrows per cast; cast clamps arrowCount into 1..MAX_ARROWS.
     */
    private static final int MAX_ARROWS = 16;

    @Override public String id() { return "rain_of_arrows"; }
    @Override public String displayName() { return "Rain of Arrows"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> p = new ArrayList<>(List.of(
            ParamDef.particleParam("particle", "minecraft:crit", "Arrow Particle"),
            ParamDef.schoolParam("school", "irons_spellbooks:evocation", "School"),
            ParamDef.floatParam("aimRange", 20f, "Aim Range"),
            ParamDef.floatParam("spreadRadius", 1.5f, "How Tightly the Arrows Cluster"),
            ParamDef.intParam("arrowCount", 8, "Number of Arrows (capped at 16)"),
            ParamDef.floatParam("fallHeight", 8f, "Height the Arrow Lines Draw From"),
            ParamDef.floatParam("collisionThickness", 1.3f, "Impact Contact Radius"),
            ParamDef.floatParam("perArrowDamage", 2.5f, "Damage Per Arrow That Lands on a Target"),
            ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
            ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
            ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")
        ));
        // The shared spell settings are appended after this template's eleven entries.
        p.addAll(SpellMakerUtil.spellOnlyParams());
        return p;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) return;

        Vec3 center = SpellMakerUtil.getTargetedPoint(level, caster, values.getFloat("aimRange", 20f));
        // The count is clamped to 1..16, so an arrowCount of 0 or below still fires one arrow and
        // 40 fires 16.
        int count = Math.min(MAX_ARROWS, Math.max(1, values.getInt("arrowCount", 8)));
        float spread = values.getFloat("spreadRadius", 1.5f);
        float fallHeight = values.getFloat("fallHeight", 8f);
        // The contact radius is floored at 0.1, so a zero or negative setting still hits entities
        // right at the landing point.
        float thickness = Math.max(0.1f, values.getFloat("collisionThickness", 1.3f));
        float perArrowDamage = values.getFloat("perArrowDamage", 2.5f);
        String school = values.getString("school", "irons_spellbooks:evocation");
        ParticleOptions particle = SpellMakerUtil.resolveParticle(values.getResourceLocation("particle", "minecraft:crit"));

        for (int i = 0; i < count; i++) {
            // Random landing point within the spread disc around the aimed point.
            double angle = level.f_46441_.m_188500_() * Math.PI * 2;
            // The angle and the distance come from two separate draws. A first draw of 0.25 gives
            // an angle of π/2, and with spread 1.5 a second draw of 0.5 puts the landing point
            // 0.75 out along +Z.
            double dist = level.f_46441_.m_188500_() * spread;
            Vec3 landing = center.m_82520_(Math.cos(angle) * dist, 0, Math.sin(angle) * dist);
            // The line starts fallHeight straight above the landing point (8 blocks by default),
            // but only the landing point counts for hits.
            Vec3 skyPoint = landing.m_82520_(0, fallHeight, 0);

            if (particle != null) {
                SpellMakerUtil.spawnParticleLine(level, particle, skyPoint, landing, 6);
            }

            // The set is built fresh for each arrow, so a target under several arrows' landing
            // points is damaged once per arrow.
            Set<LivingEntity> hit = new HashSet<>(
                SpellMakerUtil.gatherInRadius(level, landing, thickness, caster));
            for (LivingEntity target : hit) {
                SpellMakerUtil.applyDamage(level, caster, caster, target, perArrowDamage, school, values);
            }
        }
    }
}
