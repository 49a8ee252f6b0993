/*
 * Builds a radial burst of curling particle arms from one block above the caster, where every arm
 * damages what lies along it and then splits into three shorter, less curled child arms until the
 * branch depth is reached. cast clamps the arm count and depth, spaces the top-level arms evenly
 * by angle, and then runs a caster-centred area hit. One HashSet of struck entities is shared by
 * every arm at every depth and by that area hit, so each entity takes damage at most once per
 * cast.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.spellmaker.BranchingParticleUtil;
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

/** Bending coral arms of particles that strike along their full length, plus a guaranteed AoE around the caster. */
public class VoidCoralSpellTemplate implements SpellMakerTemplate {

    /**
     * Upper bound for the "arms" parameter; with MAX_DEPTH 4 one cast can build up to 24 ×
     * (1+3+9+27+81) = 2904 arms.
     */
    private static final int MAX_ARMS = 24;
    /**
     * Upper bound for the "branches" parameter; each extra level triples the arms added below
     * every top-level arm.
     */
    private static final int MAX_DEPTH = 4;
    /**
     * Number of straight segments used to sample each arm's curve for hits; it is independent of
     * the 20 samples used for drawing.
     */
    private static final int DAMAGE_SAMPLES_PER_ARM = 8;

    @Override public String id() { return "void_coral"; }
    @Override public TemplateCategory category() { return TemplateCategory.SUMMON; }
    @Override public String displayName() { return "Void Coral"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> p = new ArrayList<>(List.of(
                ParamDef.particleParam("particle", "minecraft:end_rod", "Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:evocation", "School"),
                ParamDef.floatParam("radius", 6.5f, "Radius"),
                ParamDef.intParam("arms", 11, "Coral Arms"),
                ParamDef.intParam("branches", 3, "Branch Depth"),
                ParamDef.floatParam("curl", 2.2f, "Curl"),
                ParamDef.floatParam("collisionThickness", 1.2f, "Coral Arm Contact Thickness (raise to catch mobs on slabs / a block up)"),
                ParamDef.floatParam("damage", 8f, "Damage"),
                ParamDef.floatParam("aoeRadius", 6.5f, "Guaranteed AoE Radius Around the Caster"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")));
        p.addAll(SpellMakerUtil.spellOnlyParams());
        return p;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) return;

        Vec3 origin = caster.m_20182_().m_82520_(0, 1.0, 0);
        ParticleOptions particle = SpellMakerUtil.resolveParticle(values.getResourceLocation("particle", "minecraft:end_rod"));
        String school = values.getString("school", "irons_spellbooks:evocation");
        // Clamps the arm count to 1..24, so zero or negative input still gives one arm and a value
        // of 50 gives 24.
        int arms = Math.min(MAX_ARMS, Math.max(1, values.getInt("arms", 11)));
        // Clamps depth to 0..4; at 0 only the top-level arms are built and none branch.
        int depth = Math.min(MAX_DEPTH, Math.max(0, values.getInt("branches", 3)));
        double radius = values.getFloat("radius", 6.5f);
        // Keeps the line-hit thickness at 0.1 or more, even when the input is zero or negative.
        float thickness = Math.max(0.1f, values.getFloat("collisionThickness", 1.2f));
        float damage = values.getFloat("damage", 8f);

        Set<LivingEntity> struck = new HashSet<>();
        for (int i = 0; i < arms; i++) {
            // Spreads the arms evenly around a full turn; with 11 arms the step is 2π/11 ≈ 0.571
            // rad.
            double phase = (Math.PI * 2.0 * i) / arms;
            coralArm(level, caster, values, struck, origin, phase, radius, 0, depth, values.getFloat("curl", 2.2f), particle, thickness, damage, school);
        }
        // Guaranteed AoE damage around the caster, so anyone adjacent is always caught.
        for (LivingEntity target : SpellMakerUtil.gatherInRadius(level, origin, values.getFloat("aoeRadius", 6.5f), caster)) {
            // add returns false for anything an arm already hit, so the area pass only damages
            // entities the arms missed.
            if (struck.add(target)) {
                SpellMakerUtil.applyDamage(level, caster, caster, target, damage, school, values);
            }
        }
    }

    /**
     * Draws one arm, damages along it, then recurses into three children from its end until depth
     * reaches maxDepth. phase sets the arm's horizontal heading; length and curl shrink by 0.48
     * and 0.72 per level, so with defaults 6.5 and 2.2 the first children have 3.12 and 1.584.
     */
    private void coralArm(ServerLevel level, LivingEntity caster, ParamValues values, Set<LivingEntity> struck, Vec3 start, double phase, double length, int depth, int maxDepth, double curl, ParticleOptions particle, float thickness, float damage, String school) {
        // The horizontal part of the heading follows phase; the vertical part is a random offset,
        // so arms at the same phase still tilt differently.
        Vec3 dir = new Vec3(Math.cos(phase), -0.25 + level.f_46441_.m_188500_() * 0.7, Math.sin(phase)).m_82541_();
        Vec3 side = BranchingParticleUtil.perpendicular(dir);
        // One random seed per arm shifts both sine waves below, so sibling arms bend out of step
        // with each other.
        double seed = level.f_46441_.m_188500_() * 30.0;
        double armLength = length;
        // t runs 0..1 from start to tip; the sideways bend is scaled by t, so it is zero at the
        // root and largest at the tip.
        BranchingParticleUtil.PointFunction fn = t -> {
            double r = armLength * t;
            double bend = Math.sin(t * 8.0 + seed) * curl * t;
            return start.m_82549_(dir.m_82490_(r)).m_82549_(side.m_82490_(bend)).m_82549_(new Vec3(0, Math.sin(t * 6.0 + seed) * curl * 0.4, 0));
        };
        BranchingParticleUtil.drawPath(level, particle, fn, 20);

        // Sweep the drawn path so mobs along the whole arm are struck, not just at its tip.
        Vec3 prev = fn.point(0.0);
        // Checks the 8 chords between consecutive samples of fn (t = 0, 0.125, …, 1), so the hit
        // path follows the drawn curve.
        for (int i = 1; i <= DAMAGE_SAMPLES_PER_ARM; i++) {
            Vec3 cur = fn.point(i / (double) DAMAGE_SAMPLES_PER_ARM);
            for (LivingEntity target : SpellMakerUtil.gatherAlongLine(level, prev, cur, caster, thickness)) {
                if (struck.add(target)) {
                    SpellMakerUtil.applyDamage(level, caster, caster, target, damage, school, values);
                }
            }
            prev = cur;
        }

        if (depth >= maxDepth) return;
        // end matches fn(1) without its vertical sine term, so children start at the tip's
        // sideways bend but without its vertical wobble.
        Vec3 end = start.m_82549_(dir.m_82490_(length)).m_82549_(side.m_82490_(Math.sin(8.0 + seed) * curl));
        for (int i = 0; i < 3; i++) {
            // Children aim at phase −0.9, +0 and +0.9 rad, each jittered by up to ±0.25 rad, and
            // share the same struck set and caster.
            coralArm(level, caster, values, struck, end, phase + ((i - 1) * 0.9) + (level.f_46441_.m_188500_() - 0.5) * 0.5, length * 0.48, depth + 1, maxDepth, curl * 0.72, particle, thickness, damage, school);
        }
    }
}
