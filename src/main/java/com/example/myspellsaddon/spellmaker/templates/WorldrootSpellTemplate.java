/*
 * Draws a fan of branching particle roots around the caster, then deals one area hit at the same
 * centre. cast() clamps the root count and fork depth, spaces the roots evenly by angle with a
 * random length each, and passes each one to the recursive root(). root() draws a bent, arched
 * path and forks three shorter, lower children from its end until the depth limit. The drawing is
 * visual only; all damage comes from the single damageArea call after the roots are drawn.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.spellmaker.BranchingParticleUtil;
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

public class WorldrootSpellTemplate implements SpellMakerTemplate {

    private static final int MAX_ROOTS = 24;
    /**
     * Each fork makes three children, so depth 4 means 1+3+9+27+81 = 121 drawPath calls for every
     * top-level root.
     */
    private static final int MAX_FORK_DEPTH = 4;

    @Override public String id() { return "worldroot"; }
    @Override public TemplateCategory category() { return TemplateCategory.SUMMON; }
    @Override public String displayName() { return "Worldroot"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> p = new java.util.ArrayList<>(List.of(
                ParamDef.particleParam("particle", "minecraft:end_rod", "Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:evocation", "School"),
                ParamDef.floatParam("radius", 12f, "Radius"),
                ParamDef.intParam("roots", 18, "World Roots"),
                ParamDef.intParam("forkDepth", 2, "Fork Depth"),
                ParamDef.floatParam("height", 7f, "Height"),
                ParamDef.floatParam("damage", 14f, "Damage"),
                ParamDef.floatParam("aoeRadius", 12f, "AoE Radius")
        ));
        p.addAll(SpellMakerUtil.spellOnlyParams());
        return p;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues v) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, v)) return;

        Vec3 center = caster.m_20182_().m_82520_(0, 0.25, 0);
        ParticleOptions particle = SpellMakerUtil.resolveParticle(
                v.getResourceLocation("particle", "minecraft:spore_blossom_air"));
        String school = v.getString("school", "irons_spellbooks:evocation");
        double radius = v.getFloat("radius", 12f);
        // Clamped to 1..24, so 0 becomes 1 and 40 becomes 24, and the angle division below never
        // divides by zero.
        int roots = Math.min(MAX_ROOTS, Math.max(1, v.getInt("roots", 18)));
        // Clamped to 0..4; 0 draws only the top-level roots with no forks.
        int forkDepth = Math.min(MAX_FORK_DEPTH, Math.max(0, v.getInt("forkDepth", 2)));
        for (int i = 0; i < roots; i++) {
            // Even angular spacing: 18 roots sit 2π/18, i.e. 20 degrees, apart.
            double phase = Math.PI * 2.0 * i / roots;
            // Radius times 0.7 plus 0.6 times a random draw, so radius 12 with a draw of 0.5 gives
            // a length of 12.
            double length = radius * (0.7 + level.f_46441_.m_188500_() * 0.6);
            root(level, center, phase, length, 0, forkDepth, v.getFloat("height", 7f), particle);
        }
        // The hit uses aoeRadius, not the drawn radius, so the visible roots and the damaged area
        // can differ in size.
        BranchingParticleUtil.damageArea(level, caster, center, v.getFloat("aoeRadius", 12f),
                v.getFloat("damage", 14f), school);
    }

    private void root(ServerLevel level, Vec3 start, double phase, double length,
                      int depth, int maxDepth, double height, ParticleOptions particle) {
        // Horizontal vector perpendicular to the heading, used to push the path sideways for the
        // wobble.
        Vec3 side = new Vec3(-Math.sin(phase), 0, Math.cos(phase));
        // Random offset per root so that roots with the same heading still wobble differently.
        double seed = level.f_46441_.m_188500_() * 50.0;
        BranchingParticleUtil.drawPath(level, particle, t -> {
            double r = length * t;
            // The wobble is multiplied by t, so it is zero at t = 0 and the path starts exactly at
            // start.
            double bend = Math.sin(t * 5.0 + seed) * 2.2 * t;
            // With height 7 and t = 0.5 the rise is 7 × 0.45 − 0.75 = 2.4; at t = 1 it is −1.5.
            return start.m_82520_(Math.cos(phase) * r + side.f_82479_ * bend,
                    Math.sin(t * Math.PI) * height * 0.45 - t * 1.5,
                    Math.sin(phase) * r + side.f_82481_ * bend);
        }, 26);
        if (depth >= maxDepth) return;
        // The fork point lies on the straight heading at full length, 1.5 below start, without the
        // sideways wobble.
        Vec3 end = start.m_82520_(Math.cos(phase) * length, -1.5, Math.sin(phase) * length);
        // Child headings are offset by −0.65, 0 and +0.65 radians plus up to ±0.25 jitter; each
        // child is 45% as long and 65% as high.
        for (int i = 0; i < 3; i++) {
            root(level, end, phase + (i - 1) * 0.65 + (level.f_46441_.m_188500_() - 0.5) * 0.5,
                    length * 0.45, depth + 1, maxDepth, height * 0.65, particle);
        }
    }

}
