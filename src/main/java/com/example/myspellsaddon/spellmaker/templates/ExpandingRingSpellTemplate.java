/*
 * Sends out a series of ring pulses centred on the targeted point, each wider than the last, one
 * every waveIntervalTicks. cast clamps the ring count and starts ring at startRadius with index
 * zero and an empty UUID set. Each ring call draws a particle circle, damages entities in its band
 * that have not been hit yet, and schedules the next call with a larger radius and the next index.
 * The UUID set is shared by all rings of one cast, so an entity is damaged at most once however
 * many bands it stands in.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;
import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Expanding Ring — a shockwave that grows outward from the targeted point over time:
 * successive rings of increasing radius, scheduled via {@link DelayedTaskScheduler}, each
 * damaging entities inside its band. An entity is hit at most once per cast.
 */
public class ExpandingRingSpellTemplate implements SpellMakerTemplate {
    /**
     * Cap on waveCount, so one cast has at most 16 scheduled ring calls.
     */
    private static final int MAX_WAVES = 16;

    @Override
    public String id() {
        return "expanding_ring";
    }

    @Override
    public TemplateCategory category() {
        return TemplateCategory.UNIQUE;
    }

    @Override
    public String displayName() {
        return "Expanding Ring";
    }

    @Override
    public List<ParamDef> params() {
        var params = new ArrayList<>(List.of(
                ParamDef.particleParam("particle", "minecraft:electric_spark", "Ring Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:evocation", "School"),
                ParamDef.floatParam("aimRange", 18f, "Aim Range"),
                ParamDef.floatParam("startRadius", 2f, "First Ring Radius"),
                ParamDef.floatParam("radiusStep", 1.5f, "Radius Added Per Ring"),
                ParamDef.floatParam("ringThickness", 1f, "Ring Damage Band Thickness"),
                ParamDef.intParam("waveCount", 5, "Number of Rings (capped at 16)"),
                ParamDef.intParam("waveIntervalTicks", 8, "Ticks Between Rings"),
                ParamDef.floatParam("damage", 6f, "Damage Per Ring"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")));
        params.addAll(SpellMakerUtil.spellOnlyParams());
        return params;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) return;

        Vec3 center = SpellMakerUtil.getTargetedPoint(level, caster, values.getFloat("aimRange", 18f));
        // Clamped into 1 to 16, so at least one ring always fires while the caster check passes.
        int waveCount = Math.min(MAX_WAVES, Math.max(1, values.getInt("waveCount", 5)));

        ring(level, caster, values, center, values.getFloat("startRadius", 2f), 0, waveCount, new HashSet<>());
    }

    private void ring(ServerLevel level, LivingEntity caster, ParamValues values,
                      Vec3 center, float radius, int waveIndex, int waveCount, Set<UUID> hit) {
        // The loop stops when m_6084_ on the caster is false or when the index reaches the count;
        // a waveCount of 5 runs indices 0 through 4.
        if (!caster.m_6084_() || waveIndex >= waveCount) return;

        float band = values.getFloat("ringThickness", 1f);
        float damage = values.getFloat("damage", 6f);
        String school = values.getString("school", "irons_spellbooks:evocation");

        ParticleOptions particle = SpellMakerUtil.resolveParticle(values.getResourceLocation("particle", "minecraft:electric_spark"));
        // The point count scales with the circumference so spacing stays about the same: radius 2
        // gives 12 points and radius 5 gives 30, with a minimum of 8.
        int points = Math.max(8, (int) (radius * 6));
        if (particle != null) {
            for (int i = 0; i < points; i++) {
                double angle = i * Math.PI * 2.0 / points;
                level.m_8767_(particle,
                        center.f_82479_ + Math.cos(angle) * radius, center.f_82480_ + 0.2, center.f_82481_ + Math.sin(angle) * radius,
                        1, 0, 0, 0, 0);
            }
        }

        // The search radius is widened by the band so that entities on the outer part of the band
        // are gathered before the inner-edge test below.
        for (LivingEntity target : SpellMakerUtil.gatherInRadius(level, center, radius + band, caster)) {
            // Distance is horizontal only, because the centre is moved to the target's own height
            // before measuring.
            double distance = target.m_20182_().m_82554_(new Vec3(center.f_82479_, target.m_20186_(), center.f_82481_));
            // Entities inside the inner edge are skipped and not added to the hit set, so a later,
            // larger ring can still hit them. With radius 5 and band 1, targets from 4 outward are
            // kept among those gathered within 6.
            if (distance < radius - band) {
                continue;
            }
            // A UUID already in the set means an earlier ring has hit that entity, so it takes no
            // damage now.
            if (hit.add(target.m_20148_())) {
                SpellMakerUtil.applyDamage(level, caster, caster, target, damage, school, values);
            }
        }

        int interval = Math.max(1, values.getInt("waveIntervalTicks", 8));
        // With the defaults the radii are 2, 3.5, 5, 6.5 and 8, spaced 8 ticks apart, so the last
        // ring fires 32 ticks after the first.
        float nextRadius = radius + values.getFloat("radiusStep", 1.5f);
        DelayedTaskScheduler.schedule(() ->
                ring(level, caster, values, center, nextRadius, waveIndex + 1, waveCount, hit), interval);
    }
}
