/*
 * Grows a six-armed lattice of particle lines from an aimed point, damaging and applying an effect
 * to entities the new lines cross. cast seeds six tips at the centre, 60 degrees apart in the
 * horizontal plane, and runs the first generation at once. grow then reschedules itself through
 * DelayedTaskScheduler for each later generation. Each generation extends every tip by armSegment
 * and draws that line plus two side branches from 60% along it. Only the extended endpoints become
 * the next tips; branch ends are never extended. drawLine handles both the visuals and the hits
 * for one line, sharing a hit set that lives for a single generation.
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
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/** A six-armed lattice line structure that grows generation by generation, damaging whatever its new lines touch. */
public class SnowflakeLatticeSpellTemplate implements SpellMakerTemplate {
    private static final int MAX_GENERATIONS = 6;
    private static final int MAX_TIPS = 96;

    @Override public String id() { return "snowflake_lattice"; }
    @Override public TemplateCategory category() { return TemplateCategory.GEOMETRY; }
    @Override public String displayName() { return "Snowflake Lattice"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> p = new ArrayList<>(List.of(
            ParamDef.particleParam("particle", "minecraft:snowflake", "Lattice Particle"),
            ParamDef.schoolParam("school", "irons_spellbooks:ice", "School"),
            ParamDef.floatParam("aimRange", 16f, "Aim Range"),
            ParamDef.floatParam("armSegment", 1.6f, "Length Added Per Growth Step"),
            ParamDef.floatParam("branchAngle", 60f, "Side-Branch Angle (degrees)"),
            ParamDef.floatParam("branchLength", 1.2f, "Side-Branch Length"),
            ParamDef.intParam("generations", 4, "Growth Generations (capped at " + MAX_GENERATIONS + ")"),
            ParamDef.intParam("growIntervalTicks", 6, "Ticks Between Generations"),
            ParamDef.floatParam("latticeThickness", 0.5f, "Lattice Line Collision Thickness"),
            ParamDef.floatParam("damage", 4f, "Damage as a Line Forms"),
            ParamDef.intParam("slowTicks", 40, "Slowness Applied on Contact"),
            ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
            ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
            ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")
        ));
        p.addAll(SpellMakerUtil.spellOnlyParams());
        return p;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues v) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, v)) return;
        // Lifted 0.12 above the targeted point so the lines sit just over the surface.
        Vec3 centre = SpellMakerUtil.getTargetedPoint(level, caster, v.getFloat("aimRange", 16f))
            .m_82520_(0, 0.12, 0);
        // tips = the structure's current outer endpoints, as (position, direction) pairs.
        List<Vec3[]> tips = new ArrayList<>();
        // Angles 0, 60, …, 300 degrees; for example i = 1 gives the direction (0.5, 0, 0.866).
        for (int i = 0; i < 6; i++) {
            double a = i * Math.PI / 3.0;
            tips.add(new Vec3[]{centre, new Vec3(Math.cos(a), 0, Math.sin(a))});
        }
        // Clamped to 1..MAX_GENERATIONS; generation 1 is drawn within this cast call.
        int generations = Math.min(MAX_GENERATIONS, Math.max(1, v.getInt("generations", 4)));
        grow(level, caster, v, tips, 1, generations);
    }

    private void grow(ServerLevel level, LivingEntity caster, ParamValues v, List<Vec3[]> tips, int gen, int maxGen) {
        // When caster.m_6084_() is false the chain stops, and no later generation is drawn or
        // scheduled.
        if (!caster.m_6084_()) return;
        float armSegment = v.getFloat("armSegment", 1.6f);
        double branchAngle = Math.toRadians(v.getFloat("branchAngle", 60f));
        float branchLength = v.getFloat("branchLength", 1.2f);
        float thickness = v.getFloat("latticeThickness", 0.5f);
        float damage = v.getFloat("damage", 4f);
        int slowTicks = Math.max(1, v.getInt("slowTicks", 40));
        String school = v.getString("school", "irons_spellbooks:ice");
        ParticleOptions particle = SpellMakerUtil.resolveParticle(
            v.getResourceLocation("particle", "minecraft:snowflake"));
        // One set per generation, so an entity crossed by several lines in the same generation is
        // hit once, but can be hit again by later generations.
        Set<LivingEntity> hit = new HashSet<>();

        List<Vec3[]> newTips = new ArrayList<>();
        for (Vec3[] tip : tips) {
            Vec3 base = tip[0];
            Vec3 dir = tip[1];
            // With dir (1,0,0) and armSegment 1.6, an arm from the centre ends 1.6 out along X.
            // The next generation starts there and reaches 3.2.
            Vec3 end = base.m_82549_(dir.m_82490_(armSegment));
            drawLine(level, caster, v, base, end, particle, thickness, damage, school, slowTicks, hit);
            newTips.add(new Vec3[]{end, dir});
            // branch 60% along each segment, off to either side.
            Vec3 branchOrigin = base.m_82549_(dir.m_82490_(armSegment * 0.6));
            // sign takes -1 then +1, giving one branch on each side of the arm.
            for (int sign = -1; sign <= 1 && newTips.size() < MAX_TIPS; sign += 2) {
                double t = branchAngle * sign;
                // Rotates dir within the XZ plane by the signed angle. dir (1,0,0) at +60 degrees
                // gives (0.5, 0, 0.866) before normalising.
                Vec3 bdir = new Vec3(
                    dir.f_82479_ * Math.cos(t) - dir.f_82481_ * Math.sin(t), 0,
                    dir.f_82479_ * Math.sin(t) + dir.f_82481_ * Math.cos(t)).m_82541_();
                Vec3 bend = branchOrigin.m_82549_(bdir.m_82490_(branchLength));
                drawLine(level, caster, v, branchOrigin, bend, particle, thickness, damage, school, slowTicks, hit);
            }
        }
        // The final generation draws its lines but schedules nothing further.
        if (gen >= maxGen) return;
        int interval = Math.max(1, v.getInt("growIntervalTicks", 6));
        // newTips is captured by the lambda and becomes the next generation's tips.
        DelayedTaskScheduler.schedule(() -> grow(level, caster, v, newTips, gen + 1, maxGen), interval);
    }

    private void drawLine(ServerLevel level, LivingEntity caster, ParamValues v, Vec3 a, Vec3 b,
            ParticleOptions particle, float thickness, float damage, String school, int slowTicks,
            Set<LivingEntity> hit) {
        if (particle != null) {
            // Four particles per unit of length, with a minimum of 4. A 1.6 arm gets 6, and a 0.5
            // line gets 4.
            SpellMakerUtil.spawnParticleLine(level, particle, a, b, Math.max(4, (int) (a.m_82554_(b) * 4)));
        }
        for (LivingEntity t : SpellMakerUtil.gatherAlongLine(level, a, b, caster, thickness)) {
            if (hit.add(t)) {
                SpellMakerUtil.applyDamage(level, caster, caster, t, damage, school, v);
                // Applied only on an entity's first hit in the generation: MobEffects.f_19597_ for
                // slowTicks at amplifier 1, not ambient, with particles visible.
                t.m_7292_(new MobEffectInstance(MobEffects.f_19597_, slowTicks, 1, false, true));
            }
        }
    }
}
