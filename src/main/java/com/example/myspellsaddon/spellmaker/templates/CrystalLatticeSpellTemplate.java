/*
 * Builds a lattice of particle struts around an aimed point, one shell per scheduled step, then
 * holds it as a pulsing damage zone. cast clamps the shell count to 1..8 and starts buildShell at
 * shell 1; each call draws and sweeps that shell's struts through strutLine, then either schedules
 * the next shell after shellIntervalTicks or, at the last shell, starts pulse at age 0. pulse
 * reschedules itself every tick until holdTicks is reached. Both chains stop when the caster check
 * at their top fails, and nothing further is scheduled after that.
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
 * Crystal Lattice &mdash; summon template. Builds a nested octahedral
 * frame around the targeted point, one shell at a time. Each shell's
 * radius is {@code shellIndex * shellSize}; its struts join the tips of
 * adjacent axis directions, plus radial struts linking it to the
 * previous shell. Every strut is line-swept for collision as it forms;
 * the open space between struts does nothing.
 *
 * After the final shell is built, the lattice lingers for
 * {@code holdTicks}, pulsing a radius AoE around its center every
 * {@code pulseIntervalTicks}.
 */
public class CrystalLatticeSpellTemplate implements SpellMakerTemplate {

    /**
     * Upper bound on shells; with the default shellSize of 2 the outermost radius is at most 16.
     */
    private static final int MAX_SHELLS = 8;
    // Six axis directions; the lattice's struts connect their tips.
    private static final Vec3[] AXES = new Vec3[]{
            new Vec3(1, 0, 0), new Vec3(-1, 0, 0),
            new Vec3(0, 1, 0), new Vec3(0, -1, 0),
            new Vec3(0, 0, 1), new Vec3(0, 0, -1)
    };

    @Override
    public String id() {
        return "crystal_lattice";
    }

    @Override
    public TemplateCategory category() {
        return TemplateCategory.SUMMON;
    }

    @Override
    public String displayName() {
        return "Crystal Lattice";
    }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> params = new ArrayList<>(List.of(
                ParamDef.particleParam("strutParticle", "minecraft:end_rod", "Strut Particle"),
                ParamDef.particleParam("pulseParticle", "minecraft:flash", "Pulse Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:ice", "School"),
                ParamDef.floatParam("aimRange", 18.0f, "Aim Range"),
                ParamDef.floatParam("shellSize", 2.0f, "Radius Added Per Shell"),
                ParamDef.intParam("maxShells", 4, "Number of Shells (capped at 8)"),
                ParamDef.intParam("shellIntervalTicks", 8, "Ticks Between Shells Forming"),
                ParamDef.floatParam("strutThickness", 0.5f, "Strut Collision Thickness"),
                ParamDef.floatParam("strutDamage", 5.0f, "Damage as a Strut Forms"),
                ParamDef.intParam("holdTicks", 60, "Lattice Hold Time After Fully Built"),
                ParamDef.intParam("pulseIntervalTicks", 15, "AoE Pulse Interval Once Built"),
                ParamDef.floatParam("pulseDamage", 4.0f, "AoE Pulse Damage"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")
        ));
        params.addAll(SpellMakerUtil.spellOnlyParams());
        return params;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) {
            return;
        }
        // The lattice centre is lifted 1.5 blocks above the targeted point.
        Vec3 center = SpellMakerUtil.getTargetedPoint(level, caster, values.getFloat("aimRange", 18.0f))
                .m_82520_(0, 1.5, 0);
        // A maxShells of 0 or less becomes 1, and anything above 8 becomes 8.
        int maxShells = Math.min(MAX_SHELLS, Math.max(1, values.getInt("maxShells", 4)));
        buildShell(level, caster, values, center, 1, maxShells);
    }

    /**
     * Called once per shell with shellIndex counting up from 1; center, values and maxShells pass
     * unchanged through the chain, while the per-shell settings are re-read from values on every
     * call.
     */
    private void buildShell(ServerLevel level, LivingEntity caster, ParamValues values,
                            Vec3 center, int shellIndex, int maxShells) {
        if (!caster.m_6084_()) {
            return;
        }
        float shellSize = values.getFloat("shellSize", 2.0f);
        float thickness = values.getFloat("strutThickness", 0.5f);
        float damage = values.getFloat("strutDamage", 5.0f);
        String school = values.getString("school", "irons_spellbooks:ice");
        ParticleOptions strut = SpellMakerUtil.resolveParticle(
                values.getResourceLocation("strutParticle", "minecraft:end_rod"));

        // Radii grow linearly: with shellSize 2, shell 3 has outer radius 6 and inner radius 4,
        // while shell 1 has inner radius 0.
        float rOuter = shellSize * shellIndex;
        float rInner = shellSize * (shellIndex - 1);
        // The hit set is fresh for each shell, so a target is damaged at most once per shell even
        // if several struts cross it, but can be hit again by every later shell.
        Set<LivingEntity> hit = new HashSet<>();
        for (int i = 0; i < AXES.length; i++) {
            // Strut line across each axis pair -- 12 of them (one per
            // octahedron edge between adjacent axis directions).
            for (int j = i + 1; j < AXES.length; j++) {
                // Opposite axes sum to zero; of the 15 pairs with i < j, the 3 opposite pairs are
                // skipped, leaving 12 edges.
                if (AXES[i].m_82549_(AXES[j]).m_82556_() < 1e-6) {
                    continue; // axis and its opposite -- no edge, no strut
                }
                // Edge struts join two tips at the outer radius; adjacent tips at radius r are
                // r·√2 apart, about 2.83 blocks for r = 2.
                Vec3 from = center.m_82549_(AXES[i].m_82490_(rOuter));
                Vec3 to = center.m_82549_(AXES[j].m_82490_(rOuter));
                strutLine(level, caster, values, from, to, strut, thickness, damage, school, hit);
            }
            // Radial strut from the previous shell out to this one along
            // the same axis; skipped on the first shell.
            if (rInner > 0.01f) {
                // The radial strut runs along one axis from the inner to the outer radius, a
                // length of shellSize. The 0.01 guard also skips it whenever shellSize is zero or
                // negative.
                Vec3 from = center.m_82549_(AXES[i].m_82490_(rInner));
                Vec3 to = center.m_82549_(AXES[i].m_82490_(rOuter));
                strutLine(level, caster, values, from, to, strut, thickness, damage, school, hit);
            }
        }
        // The last shell hands over to pulse with the final outer radius, e.g. 4 shells of size 2
        // pulse with radius 8, and no further shell is scheduled.
        if (shellIndex >= maxShells) {
            pulse(level, caster, values, center, rOuter, 0);
            return;
        }
        // The interval is floored at 1 tick; with defaults, each shell follows the previous one
        // after 8 ticks.
        int interval = Math.max(1, values.getInt("shellIntervalTicks", 8));
        DelayedTaskScheduler.schedule(
                () -> buildShell(level, caster, values, center, shellIndex + 1, maxShells),
                interval);
    }

    /**
     * Draws one strut and damages only the targets along it that the shell's shared set has not
     * yet recorded.
     */
    private void strutLine(ServerLevel level, LivingEntity caster, ParamValues values,
                           Vec3 a, Vec3 b, ParticleOptions strut, float thickness,
                           float damage, String school, Set<LivingEntity> hit) {
        if (strut != null) {
            // Particle count is three per block with a floor of 4: a 2-block radial strut gets 6
            // particles, a 2.83-block edge gets 8.
            SpellMakerUtil.spawnParticleLine(level, strut, a, b, Math.max(4, (int) (a.m_82554_(b) * 3.0)));
        }
        for (LivingEntity target : SpellMakerUtil.gatherAlongLine(level, a, b, caster, thickness)) {
            // add returns false for a target already hit during this shell, so a second strut
            // through it deals no damage.
            if (hit.add(target)) {
                SpellMakerUtil.applyDamage(level, caster, caster, target, damage, school, values);
            }
        }
    }

    /**
     * Runs once per tick with age counting from 0; holdTicks and pulseIntervalTicks are re-read on
     * each call, and the loop ends at the first age not below holdTicks.
     */
    private void pulse(ServerLevel level, LivingEntity caster, ParamValues values,
                       Vec3 center, float radius, int age) {
        int holdTicks = Math.max(1, values.getInt("holdTicks", 60));
        if (!caster.m_6084_() || age >= holdTicks) {
            return;
        }
        int interval = Math.max(1, values.getInt("pulseIntervalTicks", 15));
        ParticleOptions strut = SpellMakerUtil.resolveParticle(
                values.getResourceLocation("strutParticle", "minecraft:end_rod"));
        // Tip markers appear every fourth tick at the six outer tips: with holdTicks 60 that is
        // ages 0, 4, …, 56.
        if (strut != null && age % 4 == 0) {
            for (Vec3 axis : AXES) {
                Vec3 tip = center.m_82549_(axis.m_82490_(radius));
                level.m_8767_(strut, tip.f_82479_, tip.f_82480_, tip.f_82481_, 2, 0.05, 0.05, 0.05, 0.005);
            }
        }
        // Age 0 counts, so the first pulse fires on the tick the lattice finishes; holdTicks 60
        // with interval 15 gives pulses at ages 0, 15, 30 and 45. Nothing de-duplicates across
        // pulses, so a target inside the radius takes damage from each one.
        if (age % interval == 0) {
            ParticleOptions pulseParticle = SpellMakerUtil.resolveParticle(
                    values.getResourceLocation("pulseParticle", "minecraft:flash"));
            if (pulseParticle != null) {
                level.m_8767_(pulseParticle, center.f_82479_, center.f_82480_, center.f_82481_, 1, 0, 0, 0, 0);
            }
            for (LivingEntity target : SpellMakerUtil.gatherInRadius(level, center, radius, caster)) {
                SpellMakerUtil.applyDamage(level, caster, caster, target,
                        values.getFloat("pulseDamage", 4.0f),
                        values.getString("school", "irons_spellbooks:ice"), values);
            }
        }
        // Rescheduling one tick later keeps the hold going; the return above is the only way the
        // loop ends.
        DelayedTaskScheduler.schedule(
                () -> pulse(level, caster, values, center, radius, age + 1), 1);
    }
}
