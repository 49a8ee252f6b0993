/*
 * Builds a cube of horizontal particle beams centred horizontally on the aimed point and redraws
 * it every tick for the lifetime. cast fixes the origin and duration and starts tick at age 0.
 * tick re-reads the layout parameters and draws, through beam, a grid of X- and Z-running beams on
 * each layer. It then reschedules itself one tick later until age reaches duration or the caster
 * check fails. Damage is dealt only on pulse ticks.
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
 * Laser Lattice -- a cage of light where you aim: stacked horizontal layers of crossing beams (lines along X and
 * along Z on each layer) that last for the configured lifetime, flashing damage to anything caught along a beam.
 */
public class LaserLatticeSpellTemplate implements SpellMakerTemplate {

    /**
     * Grid lines per axis are clamped to 2..MAX_LINES; the minimum of 2 keeps lines - 1 nonzero in
     * the offset formula.
     */
    private static final int MAX_LINES = 7;
    /**
     * Layers are clamped to 1..MAX_LEVELS; a single layer is handled as its own case in tick.
     */
    private static final int MAX_LEVELS = 6;

    @Override
    public String id() {
        return "laser_lattice";
    }

    @Override
    public TemplateCategory category() {
        return TemplateCategory.LASER;
    }

    @Override
    public String displayName() {
        return "Laser Lattice";
    }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> p = new ArrayList<>(List.of(
                ParamDef.particleParam("particle", "minecraft:electric_spark", "Beam Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:evocation", "School"),
                ParamDef.floatParam("aimRange", 18.0f, "Aim Range"),
                ParamDef.floatParam("gridSize", 6.0f, "Cube Side Length"),
                ParamDef.intParam("gridLines", 4, "Grid Lines Per Axis (capped at " + MAX_LINES + ")"),
                ParamDef.intParam("levels", 3, "Height Layers (capped at " + MAX_LEVELS + ")"),
                ParamDef.floatParam("beamThickness", 0.4f, "Beam Collision Thickness"),
                ParamDef.intParam("durationTicks", 80, "Lattice Lifetime (ticks)"),
                ParamDef.intParam("pulseIntervalTicks", 8, "Ticks Between Damage Flashes"),
                ParamDef.floatParam("pulseDamage", 4.0f, "Damage Per Flash Per Beam Contact"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")
        ));
        p.addAll(SpellMakerUtil.spellOnlyParams());
        return p;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) {
            return;
        }

        // Named min, but tick treats it as the bottom centre: the grid extends size/2 each way in
        // x and z and upward from here.
        Vec3 min = SpellMakerUtil.getTargetedPoint(level, caster, values.getFloat("aimRange", 18.0f))
                .m_82520_(0, 0.2, 0);
        // Lifetime has a floor of 1 tick and no upper cap.
        int duration = Math.max(1, values.getInt("durationTicks", 80));
        // The first frame runs immediately; only later frames go through the scheduler.
        tick(level, caster, values, min, 0, duration);
    }

    private void tick(ServerLevel level, LivingEntity caster, ParamValues values, Vec3 origin, int age, int duration) {
        if (!caster.m_6084_() || age >= duration) {
            return;
        }
        float size = values.getFloat("gridSize", 6.0f);
        int lines = Math.min(MAX_LINES, Math.max(2, values.getInt("gridLines", 4)));
        int levels = Math.min(MAX_LEVELS, Math.max(1, values.getInt("levels", 3)));
        float thickness = values.getFloat("beamThickness", 0.4f);
        float damage = values.getFloat("pulseDamage", 4.0f);
        String school = values.getString("school", "irons_spellbooks:evocation");
        ParticleOptions particle = SpellMakerUtil.resolveParticle(
                values.getResourceLocation("particle", "minecraft:electric_spark"));
        // Damage fires when age is a multiple of the interval; with duration 80 and interval 8
        // that is ages 0, 8, ..., 72, ten flashes, while particles are drawn on every tick.
        boolean damageThisTick = age % Math.max(1, values.getInt("pulseIntervalTicks", 8)) == 0;

        // Dedup per pulse so a mob standing in a crossing isn't taken twice.
        Set<LivingEntity> hit = new HashSet<>();
        Vec3 corner = origin.m_82520_(-size / 2.0f, 0, -size / 2.0f);
        for (int ly = 0; ly < levels; ly++) {
            // Layers span origin.y to origin.y + size evenly, e.g. size 6 with 3 levels gives
            // heights +0, +3 and +6; a single level sits at mid-height, +3, which also avoids
            // dividing by zero.
            double y = origin.f_82480_ + (levels == 1 ? size / 2.0f : size * ly / (levels - 1));
            for (int g = 0; g < lines; g++) {
                // Offsets run from 0 to size, so 4 lines on a 6-wide grid sit at 0, 2, 4 and 6,
                // putting the outer lines on the cube's faces.
                double off = size * g / (lines - 1);
                // One beam along X and one along Z on this layer.
                Vec3 xa = new Vec3(corner.f_82479_, y, corner.f_82481_ + off);
                Vec3 xb = new Vec3(corner.f_82479_ + size, y, corner.f_82481_ + off);
                // Each layer draws 2 * lines beams, so the defaults give 2 * 4 * 3 = 24 beams per
                // tick.
                beam(level, caster, values, xa, xb, particle, thickness, damage, school, hit, damageThisTick);
                Vec3 za = new Vec3(corner.f_82479_ + off, y, corner.f_82481_);
                Vec3 zb = new Vec3(corner.f_82479_ + off, y, corner.f_82481_ + size);
                beam(level, caster, values, za, zb, particle, thickness, damage, school, hit, damageThisTick);
            }
        }

        DelayedTaskScheduler.schedule(() -> tick(level, caster, values, origin, age + 1, duration), 1);
    }

    private void beam(ServerLevel level, LivingEntity caster, ParamValues values, Vec3 a, Vec3 b,
                      ParticleOptions particle, float thickness, float damage, String school,
                      Set<LivingEntity> hit, boolean doDamage) {
        if (particle != null) {
            // At least six particles, otherwise twice a.m_82554_(b) truncated to an int.
            SpellMakerUtil.spawnParticleLine(level, particle, a, b, Math.max(6, (int) (a.m_82554_(b) * 2)));
        }
        // Off-pulse ticks return here after drawing, so the beams stay visible between flashes.
        if (!doDamage) {
            return;
        }
        for (LivingEntity t : SpellMakerUtil.gatherAlongLine(level, a, b, caster, thickness)) {
            // hit is shared by every beam of the tick, so a creature touching several beams takes
            // pulseDamage only once per flash.
            if (hit.add(t)) {
                SpellMakerUtil.applyDamage(level, caster, caster, t, damage, school, values);
            }
        }
    }
}
