/*
 * Runs a two-phase area spell. cast fixes a ground point from the caster's aim and an orb point
 * offset from it by orbHeight, then starts charge. charge re-schedules itself through
 * DelayedTaskScheduler with an age one higher on each call, pulling nearby living entities toward
 * the orb each time. When age reaches the charge count, discharge damages entities along a line
 * beneath the orb and then entities within impactRadius of that line's lower end. Each scheduled
 * lambda captures the same orb, ground and values, while the spell's settings are re-read from
 * values on every call.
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
 * Black Sun (LASER). Casting creates a sphere of energy above the
 * crosshair target point and, over {@code chargeTicks}, continuously draws
 * nearby creatures toward it. Once charged it discharges a column of rays
 * straight down through that point, damaging creatures caught in the line,
 * then detonates a crater on the ground directly under the orb.
 */
public class BlackSunSpellTemplate implements SpellMakerTemplate {

    @Override
    public String id() {
        return "black_sun";
    }

    @Override
    public TemplateCategory category() {
        return TemplateCategory.LASER;
    }

    @Override
    public String displayName() {
        return "Black Sun";
    }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> p = new ArrayList<>(List.of(
                ParamDef.particleParam("coronaParticle", "minecraft:large_smoke", "Corona Particle"),
                ParamDef.particleParam("beamParticle", "minecraft:soul_fire_flame", "Beam Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:ender", "School"),
                ParamDef.floatParam("aimRange", 20f, "Aim Range"),
                ParamDef.floatParam("orbHeight", 8f, "Orb Height Above the Aim Point"),
                ParamDef.intParam("chargeTicks", 24, "Pull-In / Charge Time Before Discharge"),
                ParamDef.floatParam("pullRadius", 7f, "Pull Radius"),
                ParamDef.floatParam("pullStrength", 0.3f, "Pull Force Per Tick"),
                ParamDef.floatParam("beamThickness", 1.0f, "Down-Beam Collision Thickness"),
                ParamDef.floatParam("beamDamage", 18f, "Down-Beam Damage"),
                ParamDef.floatParam("impactRadius", 4f, "Ground Crater Radius"),
                ParamDef.floatParam("impactDamage", 12f, "Ground Crater Damage"),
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
        Vec3 ground = SpellMakerUtil.getTargetedPoint(level, caster, values.getFloat("aimRange", 20f));
        Vec3 orb = ground.m_82520_(0, values.getFloat("orbHeight", 8f), 0);
        // Clamping to at least 1 keeps the corona radius in charge from becoming NaN at age 0 and
        // guarantees a pull before discharge; chargeTicks 24 yields calls at ages 0 through 24, 25
        // in all, with discharge on the last.
        int charge = Math.max(1, values.getInt("chargeTicks", 24));
        charge(level, caster, values, orb, ground, 0, charge);
    }

    private void charge(ServerLevel level, LivingEntity caster, ParamValues values, Vec3 orb, Vec3 ground,
                        int age, int charge) {
        // A false m_6084_ ends the chain here, so neither further pulls nor the discharge happen.
        if (!caster.m_6084_()) return;
        float pullRadius = values.getFloat("pullRadius", 7f);
        float pull = values.getFloat("pullStrength", 0.3f);
        ParticleOptions corona = SpellMakerUtil.resolveParticle(values.getResourceLocation("coronaParticle",
                "minecraft:large_smoke"));
        if (corona != null) {
            // Grows linearly with age: with charge 24, r is 1.0 at age 0, 2.0 at age 12 and 3.0 at
            // age 24; the 2.0 makes the division floating point.
            double r = 1.0 + 2.0 * age / charge;
            level.m_8767_(corona, orb.f_82479_, orb.f_82480_, orb.f_82481_, 24, r, r, r, 0.01);
        }
        for (LivingEntity t : SpellMakerUtil.gatherInRadius(level, orb, pullRadius, caster)) {
            Vec3 toOrb = orb.m_82546_(t.m_20182_());
            if (toOrb.m_82556_() > 1.0) {
                Vec3 dir = toOrb.m_82541_().m_82490_(pull);
                // The second component of the push is floored at 0.05, so even a target whose
                // direction to the orb has a lower second component gets at least 0.05 in it on
                // every pull.
                t.m_20256_(t.m_20184_().m_82520_(dir.f_82479_, Math.max(dir.f_82480_, 0.05), dir.f_82481_));
                t.f_19789_ = 0;
                t.f_19864_ = true;
            }
        }
        // This check follows the pull loop, so the final tick pulls once more before discharging.
        if (age >= charge) {
            discharge(level, caster, values, orb, ground);
            return;
        }
        DelayedTaskScheduler.schedule(() -> charge(level, caster, values, orb, ground, age + 1, charge), 1);
    }

    private void discharge(ServerLevel level, LivingEntity caster, ParamValues values, Vec3 orb, Vec3 ground) {
        float thickness = values.getFloat("beamThickness", 1.0f);
        float beamDamage = values.getFloat("beamDamage", 18f);
        float impactRadius = values.getFloat("impactRadius", 4f);
        float impactDamage = values.getFloat("impactDamage", 12f);
        String school = values.getString("school", "irons_spellbooks:ender");
        ParticleOptions beam = SpellMakerUtil.resolveParticle(
                values.getResourceLocation("beamParticle", "minecraft:soul_fire_flame"));
        // Takes its first and third components from orb and its second from ground, so the beam
        // line starts at the orb and ends at ground's height.
        Vec3 down = new Vec3(orb.f_82479_, ground.f_82480_, orb.f_82481_);
        if (beam != null) {
            // The cast to int applies before the multiplication, with a floor of 12: a height
            // difference of 8 gives 24 points, while 2.9 gives 2 × 3 = 6, raised to 12.
            SpellMakerUtil.spawnParticleLine(level, beam, orb, down,
                    Math.max(12, (int) (orb.f_82480_ - ground.f_82480_) * 3));
        }
        // Beam targets are kept in this set so the crater loop below can skip them.
        Set<LivingEntity> hit = new HashSet<>(SpellMakerUtil.gatherAlongLine(level, orb, down, caster, thickness));
        for (LivingEntity t : hit) {
            SpellMakerUtil.applyDamage(level, caster, caster, t, beamDamage, school, values);
        }
        if (beam != null) {
            level.m_8767_(beam, down.f_82479_, down.f_82480_ + 0.5, down.f_82481_, 40,
                    impactRadius * 0.3, 0.3, impactRadius * 0.3, 0.06);
        }
        for (LivingEntity t : SpellMakerUtil.gatherInRadius(level, down, impactRadius, caster)) {
            // hit.add is false for anyone the beam already struck, so such an entity takes only
            // beamDamage; with defaults a creature in both areas takes 18, not 30.
            if (hit.add(t)) SpellMakerUtil.applyDamage(level, caster, caster, t, impactDamage, school, values);
        }
    }
}
