/*
 * Keeps a hexagonal particle rim floating a fixed distance ahead of the caster's eyes and
 * periodically damages living entities around its center. cast runs the bound-spell check once,
 * then hands off to follow. follow re-schedules itself one tick later through
 * DelayedTaskScheduler, and each run recomputes the center and orientation from the caster's
 * current eye position and look, so the ward tracks the caster. The loop ends once the tick
 * counter reaches durationTicks or caster.m_6084_() returns false. Every run re-reads its settings
 * from the same ParamValues.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;
import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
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
 * Defensive cast in front of the caster. Maintains an energy-disc shield (a
 * flat hexagon of particles) perpendicular to the caster's facing that follows
 * them, and pulses damage to all entities within the disc each interval.
 */
public class AegisWardSpellTemplate implements SpellMakerTemplate {

    @Override
    public String id() {
        return "aegis_ward";
    }

    @Override
    public TemplateCategory category() {
        return TemplateCategory.ADVANCED;
    }

    @Override
    public String displayName() {
        return "Aegis Ward";
    }

    @Override
    public List<ParamDef> params() {
        // The List.of result is copied into an ArrayList because spellOnlyParams must be appended
        // after the template-specific entries.
        List<ParamDef> p = new ArrayList<>(List.of(
            ParamDef.particleParam("discParticle", "minecraft:end_rod", "Disc Rim Particle"),
            ParamDef.particleParam("pulseParticle", "minecraft:electric_spark", "Pulse Particle"),
            ParamDef.schoolParam("school", "irons_spellbooks:evocation", "School"),
            ParamDef.floatParam("shieldDistance", 2.5f, "Distance From Caster's Eyes"),
            ParamDef.floatParam("shieldRadius", 1.8f, "Shield Disc Radius"),
            ParamDef.intParam("durationTicks", 100, "How Long The Ward Stays Up (ticks)"),
            ParamDef.intParam("pulseIntervalTicks", 10, "Damage Pulse Interval"),
            ParamDef.floatParam("pulseDamage", 4f, "Damage Per Pulse To Anything Touching The Disc"),
            ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
            ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
            ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")));
        p.addAll(SpellMakerUtil.spellOnlyParams());
        return p;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        // When the override handles the cast, no ward is started at all.
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) {
            return;
        }
        // Starting at tick 0 means the first damage pulse fires immediately, since 0 % interval is
        // always 0.
        follow(level, caster, values, 0);
    }

    private void follow(ServerLevel level, LivingEntity caster, ParamValues values, int tick) {
        if (!caster.m_6084_()) {
            return;
        }
        // Clamped to at least 1, so a zero or negative duration still runs one frame. With the
        // default of 100, ticks 0 through 99 run and tick 100 stops.
        int duration = Math.max(1, values.getInt("durationTicks", 100));
        if (tick >= duration) {
            return;
        }
        double distance = values.getFloat("shieldDistance", 2.5f);
        double radius = values.getFloat("shieldRadius", 1.8f);
        Vec3 eyePos = caster.m_146892_();
        Vec3 look = caster.m_20154_();
        Vec3 center = eyePos.m_82549_(look.m_82490_(distance));
        // Disc orthonormal basis perpendicular to look.
        Vec3 worldUp = new Vec3(0, 1, 0);
        // If the look vector's f_82480_ component exceeds 0.98 in magnitude, (1, 0, 0) is taken as
        // the right axis instead of deriving it from look and worldUp, which is (0, 1, 0).
        Vec3 right = Math.abs(look.f_82480_) > 0.98 ? new Vec3(1, 0, 0) : look.m_82537_(worldUp).m_82541_();
        Vec3 up = right.m_82537_(look).m_82541_();
        // Draw hexagonal rim using particle lines.
        ParticleOptions disc = SpellMakerUtil.resolveParticle(values.getResourceLocation("discParticle", "minecraft:end_rod"));
        if (disc != null) {
            int sides = 6;
            for (int i = 0; i < sides; i++) {
                // Vertices sit 60 degrees apart. For i = 5, a2 is 2π, which lands on the same
                // point as a1 for i = 0 and closes the hexagon.
                double a1 = (i * Math.PI * 2.0) / sides;
                double a2 = ((i + 1) * Math.PI * 2.0) / sides;
                Vec3 p1 = center.m_82549_(right.m_82490_(Math.cos(a1) * radius)).m_82549_(up.m_82490_(Math.sin(a1) * radius));
                Vec3 p2 = center.m_82549_(right.m_82490_(Math.cos(a2) * radius)).m_82549_(up.m_82490_(Math.sin(a2) * radius));
                SpellMakerUtil.spawnParticleLine(level, disc, p1, p2, 3);
            }
        }
        // Pulse damage every interval ticks.
        int interval = Math.max(1, values.getInt("pulseIntervalTicks", 10));
        // With the defaults (interval 10, duration 100), pulses fire on ticks 0, 10, …, 90, which
        // is ten pulses in total.
        if (tick % interval == 0) {
            ParticleOptions pulse = SpellMakerUtil.resolveParticle(values.getResourceLocation("pulseParticle", "minecraft:electric_spark"));
            if (pulse != null) {
                // The particle spread scales with the disc: radius * 0.3 gives 0.54 per axis at
                // the default radius of 1.8.
                level.m_8767_(pulse, center.f_82479_, center.f_82480_, center.f_82481_, 14, radius * 0.3, radius * 0.3, radius * 0.3, 0.02);
            }
            for (LivingEntity target : SpellMakerUtil.gatherInRadius(level, center, radius, caster)) {
                SpellMakerUtil.applyDamage(level, caster, caster, target, values.getFloat("pulseDamage", 4f),
                    values.getString("school", "irons_spellbooks:evocation"), values);
            }
        }
        // The lambda captures tick + 1, so each frame advances the counter that the duration and
        // pulse checks use.
        DelayedTaskScheduler.schedule(() -> follow(level, caster, values, tick + 1), 1);
    }
}
