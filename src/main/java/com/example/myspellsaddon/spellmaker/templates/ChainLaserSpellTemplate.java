/*
 * Draws a chained beam. Starting at the caster's `m_146892_` point, it finds the nearest living
 * entity, damages every entity gathered along the segment, draws particles, then starts the next
 * segment at that target and repeats. A single visited set lives across the whole loop, so no
 * entity is damaged twice or chosen twice. Damage shrinks by the falloff factor after each
 * segment.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * A laser that strikes the nearest enemy, then jumps from each hit point to the
 * next nearest unvisited enemy, damaging everything along each segment and
 * reducing the damage by the falloff factor after every jump.
 */
public class ChainLaserSpellTemplate implements SpellMakerTemplate {

    @Override public String id() { return "chain_laser"; }
    @Override public TemplateCategory category() { return TemplateCategory.LASER; }
    @Override public String displayName() { return "Chain Laser"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> params = new ArrayList<>(List.of(
            ParamDef.particleParam("particle", "minecraft:end_rod", "Beam Particle"),
            ParamDef.schoolParam("school", "irons_spellbooks:lightning", "School"),
            ParamDef.floatParam("damage", 15f, "Damage"),
            ParamDef.intParam("jumpCount", 4, "Jump Count"),
            ParamDef.floatParam("jumpRange", 10f, "Jump Range"),
            ParamDef.floatParam("falloff", 0.75f, "Damage Falloff Per Jump"),
            ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
            ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
            ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")));
        params.addAll(SpellMakerUtil.spellOnlyParams());
        return params;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) return;

        float damage = values.getFloat("damage", 15f);
        String school = values.getString("school", "irons_spellbooks:lightning");
        // At least one segment is always attempted, even if the parameter is 0 or negative.
        int jumpCount = Math.max(1, values.getInt("jumpCount", 4));
        double jumpRange = values.getFloat("jumpRange", 10f);
        float falloff = values.getFloat("falloff", 0.75f);
        boolean damageOverTime = values.getBoolean("damageOverTime", false);
        int dotDurationTicks = values.getInt("dotDurationTicks", 60);
        int dotTickInterval = values.getInt("dotTickInterval", 10);
        ParticleOptions particle = SpellMakerUtil.resolveParticle(values.getResourceLocation("particle", "minecraft:end_rod"));

        Set<LivingEntity> visited = new HashSet<>();
        Vec3 previousPoint = caster.m_146892_();
        LivingEntity current = findNearest(level, previousPoint, caster, visited, jumpRange);
        float currentDamage = damage;

        // Stops after `jumpCount` segments, or earlier when no unvisited entity is within range of
        // the last end point.
        for (int i = 0; i < jumpCount && current != null; i++) {
            visited.add(current);
            Vec3 segmentEnd = current.m_20191_().m_82399_();
            List<LivingEntity> struck = SpellMakerUtil.gatherAlongLine(level, previousPoint, segmentEnd, caster);
            for (LivingEntity target : struck) {
                // The current target was already added to visited above, so it is exempted here.
                // Bystanders damaged on earlier segments are skipped, and newly struck ones are
                // marked so they are neither hit again nor chosen as a later target.
                if (target != current && visited.contains(target)) continue;
                SpellMakerUtil.applyDamage(level, caster, caster, target, currentDamage, school, damageOverTime, dotDurationTicks, dotTickInterval);
                visited.add(target);
            }
            SpellMakerUtil.spawnParticleLine(level, particle, previousPoint, segmentEnd, 10);
            previousPoint = segmentEnd;
            // With the defaults, the four segments deal 15, 11.25, 8.44 and 6.33. A falloff above
            // 1 would make damage grow instead.
            currentDamage *= falloff;
            current = findNearest(level, previousPoint, caster, visited, jumpRange);
        }
    }

    /**
     * Compares squared distances to the candidate's box centre. On a tie the earlier candidate is
     * kept. Returns null when nothing qualifies.
     */
    private LivingEntity findNearest(ServerLevel level, Vec3 point, LivingEntity owner, Set<LivingEntity> visited, double range) {
        AABB area = new AABB(point.f_82479_ - range, point.f_82480_ - range, point.f_82481_ - range, point.f_82479_ + range, point.f_82480_ + range, point.f_82481_ + range);
        List<LivingEntity> candidates = level.m_6443_(LivingEntity.class, area, e -> e != owner && e.m_6084_() && !visited.contains(e));
        LivingEntity nearest = null;
        double nearestDistSqr = Double.MAX_VALUE;
        for (LivingEntity candidate : candidates) {
            double distSqr = candidate.m_20191_().m_82399_().m_82557_(point);
            if (distSqr < nearestDistSqr) {
                nearestDistSqr = distSqr;
                nearest = candidate;
            }
        }
        return nearest;
    }
}
