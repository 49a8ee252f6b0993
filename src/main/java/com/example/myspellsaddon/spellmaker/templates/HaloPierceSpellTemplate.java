/*
 * Locks onto the living entity nearest a point two units out along m_20154_ from the caster's
 * m_146892_, then redraws a particle ring around that target each tick through telegraph calls
 * that reschedule themselves. Each call reads the ring's position from the target again, so the
 * ring follows it, and the particle density grows as age nears charge. When age reaches charge,
 * fire sends spokes from evenly spaced ring points to the target's mid-height and damages what
 * they cross, each entity once per cast. Either entity failing m_6084_ ends the chain before any
 * beam fires.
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

/** LASER: telegraph a halo ring above a locked target's feet, then fire its spokes inward as instant
 *  collision beams. No projectile travel time. */
public class HaloPierceSpellTemplate implements SpellMakerTemplate {
    /**
     * Upper clamp for spokeCount in fire; the lower clamp there is 2, so a configured 0 or 1 still
     * gives two spokes.
     */
    private static final int MAX_SPOKES = 16;

    @Override public String id() { return "halo_pierce"; }
    @Override public TemplateCategory category() { return TemplateCategory.LASER; }
    @Override public String displayName() { return "Halo Pierce"; }

    @Override
    public List<ParamDef> params() {
        // Wrapped in an ArrayList because List.of is fixed-size and the shared spell-only params
        // are appended next.
        List<ParamDef> p = new ArrayList<>(List.of(
                ParamDef.particleParam("haloParticle", "minecraft:glow", "Halo Ring Particle"),
                ParamDef.particleParam("beamParticle", "minecraft:end_rod", "Inward Beam Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:holy", "School"),
                ParamDef.floatParam("acquireRange", 18.0f, "Range to Lock a Target"),
                ParamDef.floatParam("haloRadius", 3.0f, "Halo Ring Radius"),
                ParamDef.floatParam("haloHeight", 1.0f, "Halo Height Above the Target's Feet"),
                ParamDef.intParam("chargeTicks", 14, "Telegraph Time Before the Beams Fire"),
                ParamDef.intParam("spokeCount", 10, "Number of Inward Beams (capped at 16)"),
                ParamDef.floatParam("beamThickness", 0.5f, "Inward Beam Collision Thickness"),
                ParamDef.floatParam("damage", 14.0f, "Damage Per Inward Beam"), ParamDef.boolParam("damageOverTime", false, "Damage Over Time"), ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"), ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")
        ));
        p.addAll(SpellMakerUtil.spellOnlyParams());
        return p;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        // When this returns true the cast ends here, before any target search or telegraph.
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) return;
        LivingEntity target = SpellMakerUtil.findNearestLiving(level, caster.m_146892_().m_82549_(caster.m_20154_().m_82490_(2.0)),
                values.getFloat("acquireRange", 18.0f), caster);
        // No target within acquireRange means nothing is drawn or scheduled.
        if (target == null) return;
        // Floored at 1 because telegraph divides by charge; with charge 1 the ring draws at ages 0
        // and 1 and fires on the second call.
        int charge = Math.max(1, values.getInt("chargeTicks", 14));
        telegraph(level, caster, values, target, 0, charge);
    }

    private void telegraph(ServerLevel level, LivingEntity caster, ParamValues values, LivingEntity target, int age, int charge) {
        // A target that dies during the charge never takes beam damage, since fire is only reached
        // through this method.
        if (!caster.m_6084_() || !target.m_6084_()) return;
        float haloRadius = values.getFloat("haloRadius", 3.0f);
        float haloHeight = values.getFloat("haloHeight", 1.0f);
        ParticleOptions halo = SpellMakerUtil.resolveParticle(values.getResourceLocation("haloParticle", "minecraft:glow"));
        // Taken from the target's current m_20182_ on every call, so the ring tracks a moving
        // target.
        Vec3 center = target.m_20182_().m_82520_(0, haloHeight, 0);
        if (halo != null) {
            // At least 16 points, otherwise 8 per unit of radius: radius 3 gives 24, radius 1
            // gives 16.
            int pts = Math.max(16, (int) (haloRadius * 8.0f));
            // Rises from 1.0 at age 0 to 3.0 when age equals charge; with charge 14, age 7 gives
            // 2.0, so each segment gets 3 particles, against 2 at the start and 4 on the last
            // tick.
            double brighten = 1.0 + 2.0 * age / charge;
            Vec3 prev = null;
            // Runs to i == pts inclusive so the final point returns to angle 2π and closes the
            // ring; the null prev skips a segment for the first point.
            for (int i = 0; i <= pts; i++) {
                double angle = (Math.PI * 2.0) * i / pts;
                Vec3 pt = center.m_82520_(Math.cos(angle) * haloRadius, 0, Math.sin(angle) * haloRadius);
                if (prev != null) SpellMakerUtil.spawnParticleLine(level, halo, prev, pt, (int) brighten + 1);
                prev = pt;
            }
        }
        // The ring is still drawn on the tick that fires.
        if (age >= charge) { fire(level, caster, values, target); return; }
        DelayedTaskScheduler.schedule(() -> telegraph(level, caster, values, target, age + 1, charge), 1);
    }

    private void fire(ServerLevel level, LivingEntity caster, ParamValues values, LivingEntity target) {
        // With the default 10 spokes the ring points are 36 degrees apart.
        int spokes = Math.min(MAX_SPOKES, Math.max(2, values.getInt("spokeCount", 10)));
        float haloRadius = values.getFloat("haloRadius", 3.0f);
        float haloHeight = values.getFloat("haloHeight", 1.0f);
        float thickness = values.getFloat("beamThickness", 0.5f);
        float damage = values.getFloat("damage", 14.0f);
        String school = values.getString("school", "irons_spellbooks:holy");
        ParticleOptions beam = SpellMakerUtil.resolveParticle(values.getResourceLocation("beamParticle", "minecraft:end_rod"));
        // Beams meet half of m_20206_ above the target's m_20182_, not at the ring centre.
        Vec3 core = target.m_20182_().m_82520_(0, target.m_20206_() * 0.5, 0);
        Vec3 ringCentre = target.m_20182_().m_82520_(0, haloHeight, 0);
        // Shared by all spokes so an entity crossed by several beams is damaged once; add returns
        // false for repeats.
        Set<LivingEntity> hit = new HashSet<>();
        for (int i = 0; i < spokes; i++) {
            double angle = (Math.PI * 2.0) * i / spokes;
            Vec3 ringPt = ringCentre.m_82520_(Math.cos(angle) * haloRadius, 0, Math.sin(angle) * haloRadius);
            // Particles per beam scale with radius, 12 at radius 3, never fewer than 6.
            if (beam != null) SpellMakerUtil.spawnParticleLine(level, beam, ringPt, core, Math.max(6, (int) (haloRadius * 4.0f)));
            for (LivingEntity t : SpellMakerUtil.gatherAlongLine(level, ringPt, core, caster, thickness)) {
                if (hit.add(t)) SpellMakerUtil.applyDamage(level, caster, caster, t, damage, school, values);
            }
        }
    }
}
