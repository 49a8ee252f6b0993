/*
 * Runs a timed laser sweep. cast works out the run length, which is one sweep or two when pingPong
 * is on, and starts tick at age 0. Each tick draws a fan of beams around a centre angle that moves
 * across sweepDegrees, damages entities on damage ticks, then schedules itself again for age + 1.
 * Parameters are re-read from values on every tick, and the chain ends once age reaches the total
 * or the caster is no longer alive. Each tick uses a fresh hit set, so an entity crossed by
 * several beams is damaged once per damage tick.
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

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Sweeping Laser Fan — a wall of beams fanned out across an arc that
 * sweeps over time. {@code beamCount} is capped at 16.
 *
 * <p>The sweep re-schedules itself every tick through
 * {@link DelayedTaskScheduler}, so the beams rotate smoothly; with
 * {@code pingPong} on it sweeps back again after reaching the end.
 */
public class SweepingLaserFanSpellTemplate implements SpellMakerTemplate {

    private static final int MAX_BEAMS = 16;

    @Override public String id() { return "sweeping_laser_fan"; }
    @Override public TemplateCategory category() { return TemplateCategory.LASER; }
    @Override public String displayName() { return "Sweeping Laser Fan"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> p = new ArrayList<>(List.of(
                ParamDef.particleParam("particle", "minecraft:end_rod", "Beam Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:evocation", "School"),
                ParamDef.floatParam("beamRange", 22.0f, "Beam Length"),
                ParamDef.intParam("beamCount", 7, "Beams in the Wall (capped at 16)"),
                ParamDef.floatParam("beamSpacingDegrees", 6.0f, "Angular Gap Between Beams"),
                ParamDef.floatParam("sweepDegrees", 120f, "Total Sweep Arc"),
                ParamDef.intParam("sweepTicks", 30, "Ticks for One Sweep"),
                ParamDef.boolParam("pingPong", true, "Sweep Back Again After Reaching the End"),
                ParamDef.floatParam("beamThickness", 0.5f, "Beam Collision Thickness"),
                ParamDef.floatParam("damage", 3.0f, "Damage Per Beam Contact"),
                ParamDef.intParam("damageIntervalTicks", 3, "Damage Interval"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")
        ));
        p.addAll(SpellMakerUtil.spellOnlyParams());
        return p;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) return;
        int sweepTicks = Math.max(1, values.getInt("sweepTicks", 30));
        boolean pingPong = values.getBoolean("pingPong", true);
        // With pingPong the run covers two sweeps, outward then back: the default 30 gives 60
        // ticks.
        int totalTicks = pingPong ? sweepTicks * 2 : sweepTicks;
        tick(level, caster, values, 0, totalTicks, sweepTicks);
    }

    private void tick(ServerLevel level, LivingEntity caster, ParamValues values, int age, int totalTicks, int sweepTicks) {
        if (!caster.m_6084_()) return;
        // Not rescheduling here is what ends the chain.
        if (age >= totalTicks) return;

        float beamRange = values.getFloat("beamRange", 22.0f);
        // Clamped to 1..16, but the loop below runs from -beamCount/2 to +beamCount/2, so an odd
        // count is exact while an even count gets one extra beam: 7 gives 7, 8 gives 9 and 16
        // gives 17.
        int beamCount = Math.min(MAX_BEAMS, Math.max(1, values.getInt("beamCount", 7)));
        double beamSpacing = Math.toRadians(values.getFloat("beamSpacingDegrees", 6.0f));
        double sweep = Math.toRadians(values.getFloat("sweepDegrees", 120f));
        float thickness = values.getFloat("beamThickness", 0.5f);
        float damage = values.getFloat("damage", 3.0f);
        String school = values.getString("school", "irons_spellbooks:evocation");
        ParticleOptions particle = SpellMakerUtil.resolveParticle(
                values.getResourceLocation("particle", "minecraft:end_rod"));
        // Damage lands only when age is a multiple of the interval (the default 3 means ages 0, 3,
        // 6 and so on), while particles draw every tick; the interval is floored at 1 to avoid a
        // modulo by zero.
        boolean dmgTick = age % Math.max(1, values.getInt("damageIntervalTicks", 3)) == 0;

        // Sweep position 0→1, then 1→0 on the return pass.
        int withinSweep = age % sweepTicks;
        // frac runs from 0 to 1 inclusive within a sweep: with 30 ticks, age 29 gives 29/29 = 1. A
        // one-tick sweep would divide by zero, so frac is pinned to 0 in that case.
        double frac = sweepTicks <= 1 ? 0 : (double) withinSweep / (sweepTicks - 1);
        // Odd-numbered sweeps run backwards; without pingPong the run ends after sweep 0, so this
        // is never true.
        boolean returning = (age / sweepTicks) % 2 == 1;
        double sweepPos = returning ? (1.0 - frac) : frac;
        // The centre angle spans -sweep/2 to +sweep/2 around the look heading: 120 degrees goes
        // from -60 at the start to +60 at the end.
        double centreYaw = (sweepPos * sweep) - (sweep / 2.0);

        Vec3 axis = caster.m_20154_().m_82541_();
        // Horizontal aim basis.
        Vec3 flat = new Vec3(axis.f_82479_, 0.0, axis.f_82481_);
        // Looking straight up or down leaves no horizontal heading, so a fixed +Z heading is used
        // rather than normalising a near-zero vector.
        flat = flat.m_82556_() < 0.0001 ? new Vec3(0, 0, 1) : flat.m_82541_();
        // right is flat turned 90 degrees in the horizontal plane, so the cos and sin of yaw blend
        // forward and sideways.
        Vec3 right = new Vec3(-flat.f_82481_, 0, flat.f_82479_);
        Vec3 up = new Vec3(0, 1, 0);

        Vec3 eye = caster.m_146892_();
        Set<LivingEntity> hit = new HashSet<>();
        int half = beamCount / 2;
        for (int i = -half; i <= half; i++) {
            double yaw = centreYaw + i * beamSpacing;
            // The caster's vertical look component is added after the horizontal rotation and the
            // result is normalised, so the whole fan tilts with the caster's pitch.
            Vec3 dir = flat.m_82490_(Math.cos(yaw)).m_82549_(right.m_82490_(Math.sin(yaw))).m_82549_(up.m_82490_(axis.f_82480_)).m_82541_();
            Vec3 end = eye.m_82549_(dir.m_82490_(beamRange));
            if (particle != null) {
                // The particle count grows with beam length and is at least 10: a 22-block beam
                // gives 44.
                SpellMakerUtil.spawnParticleLine(level, particle, eye, end, Math.max(10, (int) (beamRange * 2)));
            }
            if (dmgTick) {
                for (LivingEntity t : SpellMakerUtil.gatherAlongLine(level, eye, end, caster, thickness)) {
                    // add returns false for an entity already struck by another beam this tick, so
                    // overlapping beams deal their damage only once.
                    if (hit.add(t)) {
                        SpellMakerUtil.applyDamage(level, caster, caster, t, damage, school, values);
                    }
                }
            }
        }

        // Rescheduled one tick later with the same totals; the next tick reads the caster's eye
        // and look again, so the fan follows the caster as it turns.
        DelayedTaskScheduler.schedule(() -> tick(level, caster, values, age + 1, totalTicks, sweepTicks), 1);
    }
}
