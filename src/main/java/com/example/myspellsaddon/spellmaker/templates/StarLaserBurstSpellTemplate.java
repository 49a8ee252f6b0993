/*
 * Holds a static starburst of beams at the aimed point for holdTicks ticks, redrawing it every
 * tick and dealing damage on interval ticks. Primary rays point in evenly spread directions from
 * the centre, and each primary tip sends out its own smaller set of secondary rays. tick rebuilds
 * all geometry from the captured centre and reschedules itself one tick later. A fresh hit set per
 * tick ensures every creature takes at most one beam's damage per damaging tick.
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
 * Star Laser Burst — a tight cluster of rays radiating from a central point,
 * fanning outward like a starburst. The primary lasers come from the centre;
 * each primary ray's tip spawns a smaller secondary micro-burst.
 */
@SuppressWarnings("null")
public class StarLaserBurstSpellTemplate implements SpellMakerTemplate {

    /**
     * Upper bounds on ray counts, which also cap the beams per tick at 16 + 16 × 10 = 176.
     */
    private static final int MAX_PRIMARY = 16;
    private static final int MAX_SECONDARY = 10;

    @Override public String id() { return "star_laser_burst"; }
    @Override public TemplateCategory category() { return TemplateCategory.LASER; }
    @Override public String displayName() { return "Star Laser Burst"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> p = new ArrayList<>(List.of(
            ParamDef.particleParam("particle", "minecraft:end_rod", "Beam Particle"),
            ParamDef.schoolParam("school", "irons_spellbooks:evocation", "School"),
            ParamDef.floatParam("aimRange", 18.0f, "Aim Range"),
            ParamDef.intParam("primaryRays", 8, "Primary Rays (capped at " + MAX_PRIMARY + ")"),
            ParamDef.floatParam("primaryLength", 5.0f, "Primary Ray Length"),
            ParamDef.floatParam("primaryDamage", 6.0f, "Primary Ray Damage Per Tick"),
            ParamDef.intParam("secondaryRays", 5, "Secondary Rays Per Tip (capped at " + MAX_SECONDARY + ")"),
            ParamDef.floatParam("secondaryLength", 2.5f, "Secondary Ray Length"),
            ParamDef.floatParam("secondaryDamage", 4.0f, "Secondary Ray Damage Per Tick"),
            ParamDef.floatParam("beamThickness", 0.4f, "Beam Collision Thickness"),
            ParamDef.intParam("holdTicks", 12, "How Long the Burst Persists"),
            ParamDef.intParam("damageIntervalTicks", 4, "Damage Interval"),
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
        // The burst centre is raised one block above the targeted point.
        Vec3 centre = SpellMakerUtil.getTargetedPoint(level, caster, values.getFloat("aimRange", 18f))
            .m_82520_(0, 1, 0);
        int hold = Math.max(1, values.getInt("holdTicks", 12));
        // Starts the loop at age 0 straight away, so the first frame and first damage happen on
        // the cast tick.
        tick(level, caster, values, centre, 0, hold);
    }

    private void tick(ServerLevel level, LivingEntity caster, ParamValues values, Vec3 centre, int age, int hold) {
        // Stops when age reaches hold, so hold 12 gives ages 0..11, twelve frames in all.
        if (!caster.m_6084_() || age >= hold) return;
        // At least 2 primaries, at most MAX_PRIMARY; secondaries may be 0, which skips the inner
        // loop.
        int primary = Math.min(MAX_PRIMARY, Math.max(2, values.getInt("primaryRays", 8)));
        float primaryLength = values.getFloat("primaryLength", 5f);
        float primaryDamage = values.getFloat("primaryDamage", 6f);
        int secondary = Math.min(MAX_SECONDARY, Math.max(0, values.getInt("secondaryRays", 5)));
        float secondaryLength = values.getFloat("secondaryLength", 2.5f);
        float secondaryDamage = values.getFloat("secondaryDamage", 4f);
        float thickness = values.getFloat("beamThickness", 0.4f);
        String school = values.getString("school", "irons_spellbooks:evocation");
        ParticleOptions particle = SpellMakerUtil.resolveParticle(values.getResourceLocation("particle", "minecraft:end_rod"));
        // Damage is applied only on ages that are multiples of the interval, e.g. 0, 4 and 8 with
        // defaults.
        boolean dmgTick = age % Math.max(1, values.getInt("damageIntervalTicks", 4)) == 0;

        // Shared across every beam this tick: a creature touching several rays is damaged only by
        // the first beam that reaches it.
        Set<LivingEntity> hit = new HashSet<>();
        // Primaries spiral over the full sphere (Fibonacci) for even all-around coverage,
        // each spawning a smaller spherical burst of secondaries from its tip.
        for (int i = 0; i < primary; i++) {
            Vec3 dir = fibSphere(i, primary);
            Vec3 tip = centre.m_82549_(dir.m_82490_(primaryLength));
            beam(level, caster, values, centre, tip, particle, thickness, primaryDamage, school, hit, dmgTick);
            for (int j = 0; j < secondary; j++) {
                // All tips use the same secondary directions, so the micro-bursts are copies of
                // each other moved to each tip.
                Vec3 sdir = fibSphere(j, secondary);
                Vec3 stip = tip.m_82549_(sdir.m_82490_(secondaryLength));
                beam(level, caster, values, tip, stip, particle, thickness, secondaryDamage, school, hit, dmgTick);
            }
        }

        // Geometry is rebuilt every tick from the same centre, so the burst does not follow the
        // caster.
        DelayedTaskScheduler.schedule(() -> tick(level, caster, values, centre, age + 1, hold), 1);
    }

    /** {@code i}-th of {@code n} near-uniform directions on the unit sphere (Fibonacci lattice). */
    private static Vec3 fibSphere(int i, int n) {
        // Heights step evenly from 1 down to −1 over the n points; with n of 1 or less the single
        // point sits on the equator.
        double y = n <= 1 ? 0 : 1.0 - 2.0 * i / (n - 1.0);
        // Radius of the horizontal ring at height y, clamped so rounding cannot give a negative
        // square root.
        double r = Math.sqrt(Math.max(0, 1.0 - y * y));
        // Each point turns a further π(3 − √5) radians, about 2.4, the golden angle, which keeps
        // neighbours from lining up; i = 0 with n = 8 gives straight up, (0, 1, 0).
        double theta = i * Math.PI * (3.0 - Math.sqrt(5.0));
        return new Vec3(Math.cos(theta) * r, y, Math.sin(theta) * r).m_82541_();
    }

    private void beam(ServerLevel level, LivingEntity caster, ParamValues values, Vec3 a, Vec3 b,
                      ParticleOptions particle, float thickness,
                      float damage, String school, Set<LivingEntity> hit, boolean doDamage) {
        if (particle != null) {
            // About 4 particles per block with a floor of 4, e.g. 20 for a 5-block primary and 10
            // for a 2.5-block secondary.
            SpellMakerUtil.spawnParticleLine(level, particle, a, b, Math.max(4, (int) (a.m_82554_(b) * 4)));
        }
        if (!doDamage) return;
        for (LivingEntity t : SpellMakerUtil.gatherAlongLine(level, a, b, caster, thickness)) {
            // Set.add returns false for a creature already hit this tick, so it is skipped without
            // damage.
            if (hit.add(t)) SpellMakerUtil.applyDamage(level, caster, caster, t, damage, school, values);
        }
    }
}
