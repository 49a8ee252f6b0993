/*
 * Locks onto one living target at cast time, shows a ring of marker particles around where it
 * stood, then fires one shot per marker at fixed intervals. cast resolves the target, computes the
 * marker positions once and hands them to fireNext. fireNext fires the marker at index, damages
 * everything gathered along the line from that marker to the target's current position, and
 * schedules itself for index + 1. Every scheduled step shares the same marker list and target, and
 * the chain stops early when the caster or the target fails m_6084_.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;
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

/**
 * "Volley Countdown".
 *
 * <p>Acquires a target, marks {@code markerCount} points with particles in a
 * ring around their position, then fires one shot per marker in sequence (one
 * marker every {@code fireIntervalTicks}), each striking anything near the
 * line from its marker to the target's current position.</p>
 */
public class VolleyCountdownSpellTemplate implements SpellMakerTemplate {

    /**
     * Upper bound on markerCount, and so on the number of shots per cast.
     */
    private static final int MAX_MARKERS = 12;

    @Override
    public String id() {
        return "volley_countdown";
    }

    @Override
    public String displayName() {
        return "Volley Countdown";
    }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> params = new ArrayList<>(List.of(
                ParamDef.particleParam("markerParticle", "minecraft:end_rod", "Marker Particle"),
                ParamDef.particleParam("boltParticle", "minecraft:crit", "Shot Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:evocation", "School"),

                ParamDef.floatParam("acquireRange", 20f, "Range to Acquire a Target"),
                ParamDef.floatParam("markerRadius", 3.5f, "Ring Radius the Markers Open At"),
                ParamDef.intParam("markerCount", 6, "Number of Markers (capped at 12)"),
                ParamDef.intParam("fireIntervalTicks", 8, "Ticks Between Each Marker Firing"),
                ParamDef.floatParam("collisionThickness", 0.5f, "Shot Collision Thickness"),

                ParamDef.floatParam("shotDamage", 4.0f, "Damage Per Shot"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")
        ));
        params.addAll(SpellMakerUtil.spellOnlyParams());
        return params;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) return;

        float acquireRange = values.getFloat("acquireRange", 20f);
        // The entity nearest the aimed point, within 4.0 of it, is tried first. Failing that, the
        // search covers acquireRange around a point five units along caster.m_20154_() from
        // caster.m_146892_(). With no candidate from either search the cast ends with no markers
        // or shots.
        Vec3 aimed = SpellMakerUtil.getTargetedPoint(level, caster, acquireRange);
        LivingEntity target = SpellMakerUtil.findNearestLiving(level, aimed, 4.0, caster);
        if (target == null) {
            target = SpellMakerUtil.findNearestLiving(level,
                    caster.m_146892_().m_82549_(caster.m_20154_().m_82490_(5.0)), acquireRange, caster);
        }
        if (target == null) return; // nothing aimed at or within acquisition range — fizzle

        // markerCount is clamped to 1..12; with 6 markers they sit every 60 degrees on a ring of
        // markerRadius around the target's position, raised by 1.0.
        int count = Math.min(MAX_MARKERS, Math.max(1, values.getInt("markerCount", 6)));
        float ringRadius = values.getFloat("markerRadius", 3.5f);
        Vec3 targetPos = target.m_20182_();

        List<Vec3> markers = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            double angle = (2 * Math.PI * i) / count;
            markers.add(targetPos.m_82520_(Math.cos(angle) * ringRadius, 1.0, Math.sin(angle) * ringRadius));
        }

        // Markers are drawn once, at cast time, and do not follow the target; a particle id that
        // does not resolve simply skips them.
        ParticleOptions markerParticle = SpellMakerUtil.resolveParticle(
                values.getResourceLocation("markerParticle", "minecraft:end_rod"));
        if (markerParticle != null) {
            for (Vec3 m : markers) {
                level.m_8767_(markerParticle, m.f_82479_, m.f_82480_, m.f_82481_, 6, 0.1, 0.1, 0.1, 0.01);
            }
        }

        // The first shot fires immediately within this call, and later shots come from the
        // scheduler.
        fireNext(level, caster, values, markers, target, 0, count);
    }

    private void fireNext(ServerLevel level, LivingEntity caster, ParamValues values,
                          List<Vec3> markers, LivingEntity target, int index, int count) {
        if (!caster.m_6084_() || !target.m_6084_() || index >= count) return;

        Vec3 markerPos = markers.get(index);
        // The marker stays where it was placed, but the aim point is re-read on every shot and
        // raised by half of target.m_20206_(), so shots track a moving target.
        Vec3 targetPos = target.m_20182_().m_82520_(0, target.m_20206_() * 0.5, 0);

        // Floored at 0.05 and passed to gatherAlongLine as the shot's width.
        float thickness = Math.max(0.05f, values.getFloat("collisionThickness", 0.5f));
        float damage = values.getFloat("shotDamage", 4.0f);
        String school = values.getString("school", "irons_spellbooks:evocation");
        ParticleOptions boltParticle = SpellMakerUtil.resolveParticle(
                values.getResourceLocation("boltParticle", "minecraft:crit"));

        if (boltParticle != null) {
            SpellMakerUtil.spawnParticleLine(level, boltParticle, markerPos, targetPos, 6);
        }

        // Every entity gathered along the segment takes the full shotDamage, so one shot can hit
        // several entities, not only the target.
        List<LivingEntity> hit = SpellMakerUtil.gatherAlongLine(
                level, markerPos, targetPos, caster, thickness);
        for (LivingEntity h : hit) {
            SpellMakerUtil.applyDamage(level, caster, caster, h, damage, school, values);
        }

        // With 6 markers and the default interval of 8, shots land 0, 8, 16, 24, 32 and 40 ticks
        // after the cast; the floor of 1 keeps each later shot on a later tick.
        int interval = Math.max(1, values.getInt("fireIntervalTicks", 8));
        DelayedTaskScheduler.schedule(
                () -> fireNext(level, caster, values, markers, target, index + 1, count), interval);
    }
}
