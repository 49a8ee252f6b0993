/*
 * Grows a branching particle structure from the aimed point and then pulses area damage around it,
 * with each stage driven by delayed calls that schedule themselves. cast draws the vertical stalk,
 * seeds one tip pointing straight up, and calls grow for generation 1 at once. Each grow call
 * splits every tip into two or three tilted children, damages entities along each new segment, and
 * schedules the next generation with the new tips. After the last generation, grow hands off to
 * pulse, which repeats on its own interval until the pulse count is reached, and every stage stops
 * when the caster fails the m_6084_ check.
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
 * Motif: Coral Bloom — a branching coral grows from the targeted point, damaging entities
 * along each new branch as it forms. After full growth it emits a series of AoE pulses
 * around the coral.
 */
public class CoralBloomSpellTemplate implements SpellMakerTemplate {

    /** Hard ceiling on fractal generations and per-generation tip count to bound memory. */
    private static final int MAX_GENERATIONS = 6;
    /**
     * Caps the tips produced in one generation: with splitPerTip 3 and 6 generations the count
     * would reach 729, but growth stops adding children at 64.
     */
    private static final int MAX_TIPS = 64;

    @Override public String id() { return "coral_bloom"; }
    @Override public TemplateCategory category() { return TemplateCategory.SUMMON; }
    @Override public String displayName() { return "Coral Bloom"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> list = new ArrayList<>(List.of(
            ParamDef.particleParam("branchParticle", "minecraft:end_rod", "Branch Particle"),
            ParamDef.particleParam("pulseParticle", "minecraft:glow", "Pulse Particle"),
            ParamDef.schoolParam("school", "irons_spellbooks:ice", "School"),
            ParamDef.floatParam("aimRange", 16.0f, "Aim Range"),
            ParamDef.floatParam("branchLength", 1.6f, "Length of Each Branch Segment"),
            ParamDef.floatParam("branchAngle", 32.0f, "Angle New Branches Fan Out (degrees)"),
            ParamDef.intParam("splitPerTip", 2, "Branches Per Tip Each Generation (2-3)"),
            ParamDef.intParam("generations", 4, "Growth Generations (capped at 6)"),
            ParamDef.intParam("growIntervalTicks", 7, "Ticks Between Generations"),
            ParamDef.floatParam("branchThickness", 0.4f, "Branch Collision Thickness"),
            ParamDef.floatParam("branchDamage", 4.0f, "Damage as a Branch Forms"),
            ParamDef.intParam("pulseCount", 4, "AoE Pulses After Full Growth"),
            ParamDef.intParam("pulseIntervalTicks", 12, "Pulse Interval"),
            ParamDef.floatParam("pulseDamage", 4.0f, "AoE Pulse Damage"),
            ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
            ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
            ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")));
        list.addAll(SpellMakerUtil.spellOnlyParams());
        return list;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) return;

        // The root taken from the targeted point within aimRange is captured by every later grow
        // and pulse call as their fixed anchor.
        Vec3 root = SpellMakerUtil.getTargetedPoint(level, caster, values.getFloat("aimRange", 16.0f));
        // Anchor the trunk at the ground — it sprouts upward from the landing point.
        root = root.m_82520_(0, 0.1, 0);

        float branchLength = values.getFloat("branchLength", 1.6f);
        List<Vec3[]> tips = new ArrayList<>();
        Vec3 stalkTop = root.m_82520_(0, branchLength, 0);
        // Each tip is a pair of position and unit direction; the first tip sits at the stalk top
        // and points straight up, so generation 1 branches from there.
        tips.add(new Vec3[]{stalkTop, new Vec3(0, 1, 0)});

        // Render the initial trunk segment immediately for instant feedback.
        if (SpellMakerUtil.resolveParticle(values.getResourceLocation("branchParticle", "minecraft:end_rod")) != null) {
            SpellMakerUtil.spawnParticleLine(level,
                SpellMakerUtil.resolveParticle(values.getResourceLocation("branchParticle", "minecraft:end_rod")),
                root, stalkTop, 6);
        }

        // Clamped to the range 1 to 6; generation numbering starts at 1, so this value equals the
        // number of grow calls.
        int generations = Math.min(MAX_GENERATIONS, Math.max(1, values.getInt("generations", 4)));
        grow(level, caster, values, root, tips, 1, generations);
    }

    private void grow(ServerLevel level, LivingEntity caster, ParamValues values,
                      Vec3 root, List<Vec3[]> tips, int generation, int maxGenerations) {
        if (!caster.m_6084_()) return;

        float branchLength = values.getFloat("branchLength", 1.6f);
        double angle = Math.toRadians(values.getFloat("branchAngle", 32.0f));
        // Clamped to the range 2 to 3, so 1 becomes 2 and 5 becomes 3.
        int splitPerTip = Math.max(2, Math.min(3, values.getInt("splitPerTip", 2)));
        float thickness = values.getFloat("branchThickness", 0.4f);
        float damage = values.getFloat("branchDamage", 4.0f);
        String school = values.getString("school", "irons_spellbooks:ice");
        ParticleOptions branchParticle = SpellMakerUtil.resolveParticle(values.getResourceLocation("branchParticle", "minecraft:end_rod"));

        List<Vec3[]> newTips = new ArrayList<>();
        // The hit set lives for one generation only: an entity crossed by several new branches is
        // damaged once per generation, but the next generation can damage it again.
        Set<LivingEntity> hit = new HashSet<>();

        for (Vec3[] tip : tips) {
            Vec3 base = tip[0];
            Vec3 dir  = tip[1];
            // Build a frame around the tip so children fan in 3D (not just a flat fan).
            Vec3 perp = Math.abs(dir.f_82480_) < 0.99 ? dir.m_82537_(new Vec3(0, 1, 0)).m_82541_() : new Vec3(1, 0, 0);
            // The size check runs for each child, so once 64 children exist, the remaining tips of
            // this generation add and draw nothing.
            for (int s = 0; s < splitPerTip && newTips.size() < MAX_TIPS; s++) {
                // Children are spaced evenly around the parent, two at 0 and 180 degrees or three
                // at 120-degree steps, and the set turns by 0.6 radians per generation so
                // successive generations do not fan out in the same plane.
                double az = (2 * Math.PI * s) / splitPerTip + generation * 0.6;
                Vec3 axis = perp.m_82490_(Math.cos(az)).m_82549_(dir.m_82537_(perp).m_82490_(Math.sin(az)));
                // Tilts the child away from the parent by branchAngle: at 32 degrees it is 0.848
                // parts parent direction plus 0.530 parts sideways axis, then normalized so the
                // segment is exactly branchLength long.
                Vec3 childDir = dir.m_82490_(Math.cos(angle)).m_82549_(axis.m_82490_(Math.sin(angle))).m_82541_();
                Vec3 end = base.m_82549_(childDir.m_82490_(branchLength));

                if (branchParticle != null) SpellMakerUtil.spawnParticleLine(level, branchParticle, base, end, 5);
                for (LivingEntity target : SpellMakerUtil.gatherAlongLine(level, base, end, caster, thickness)) {
                    if (hit.add(target)) SpellMakerUtil.applyDamage(level, caster, caster, target, damage, school, values);
                }
                newTips.add(new Vec3[]{end, childDir});
            }
        }

        // The first pulse runs in the same tick as the final generation, with index 0, instead of
        // waiting another growIntervalTicks.
        if (generation >= maxGenerations) {
            pulse(level, caster, values, root, 0);
        } else {
            int interval = Math.max(1, values.getInt("growIntervalTicks", 7));
            // newTips is handed to the next call and not used again here; the next call reads
            // every parameter again from the same values.
            DelayedTaskScheduler.schedule(
                () -> grow(level, caster, values, root, newTips, generation + 1, maxGenerations),
                interval);
        }
    }

    private void pulse(ServerLevel level, LivingEntity caster, ParamValues values, Vec3 root, int pulseIndex) {
        // A pulseCount of 0 or less ends the spell right after growth with no pulse.
        int pulseCount = Math.max(0, values.getInt("pulseCount", 4));
        if (!caster.m_6084_() || pulseIndex >= pulseCount) return;

        // With branchLength 1.6 and generations 4 the radius is 1.6 x 5 = 8, and the particle
        // burst and damage sphere are centered 4 above the root.
        float radius = values.getFloat("branchLength", 1.6f) * (values.getInt("generations", 4) + 1);
        ParticleOptions pulseParticle = SpellMakerUtil.resolveParticle(values.getResourceLocation("pulseParticle", "minecraft:glow"));
        if (pulseParticle != null) {
            level.m_8767_(pulseParticle, root.f_82479_, root.f_82480_ + radius * 0.5, root.f_82481_, 14,
                radius * 0.4, radius * 0.4, radius * 0.4, 0.02);
        }
        // There is no hit set here, so each pulse damages every gathered target and a target that
        // stays in range takes pulseDamage once per pulse.
        for (LivingEntity target : SpellMakerUtil.gatherInRadius(level, root.m_82520_(0, radius * 0.5, 0), radius, caster)) {
            SpellMakerUtil.applyDamage(level, caster, caster, target,
                values.getFloat("pulseDamage", 4.0f),
                values.getString("school", "irons_spellbooks:ice"),
                values);
        }

        int interval = Math.max(1, values.getInt("pulseIntervalTicks", 12));
        // The next pulse follows after pulseIntervalTicks, at least 1; with the defaults, 4 pulses
        // land at ticks 0, 12, 24 and 36 after full growth.
        DelayedTaskScheduler.schedule(() -> pulse(level, caster, values, root, pulseIndex + 1), interval);
    }
}
