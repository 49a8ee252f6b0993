/*
 * Raises a cone of particle beams that run from a ring around a point taken from the caster up to
 * an apex straight above it. A once-per-tick loop on DelayedTaskScheduler keeps it going. cast
 * fixes the ring points and apex only once, so the shape stays put. tick redraws the beams, runs
 * applyZoneDamage every interiorTickInterval ticks, and ends either when the caster check fails or
 * when the duration runs out; in the second case collapse may deal a final burst at the apex.
 * applyZoneDamage uses closestDistanceToSegment to choose between touch and interior damage.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;
import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Erects a pyramid of beams anchored at the caster's feet rising up into an apex.
 * Beams are tick-driven. Each beam damages any entity whose position is within
 * beamHitboxThickness of the beam's line segment.
 */
public class PrismPyramidSpellTemplate implements SpellMakerTemplate {

    @Override
    public String id()              { return "prism_pyramid"; }

    @Override
    public TemplateCategory category() { return TemplateCategory.GEOMETRY; }

    @Override
    public String displayName()     { return "Prism Pyramid"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> p = new ArrayList<>(List.of(
                ParamDef.itemParam("mainVisual", "minecraft:blaze_rod", "Visual"),
                ParamDef.particleParam("beamParticle", "minecraft:flame", "Beam Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:fire", "School"),
                ParamDef.intParam("beamCount", 14, "Number of Beams (ring density)"),
                ParamDef.floatParam("baseRadius", 5f, "Base Ring Radius"),
                ParamDef.floatParam("apexHeight", 10f, "Apex Height Above Base"),
                ParamDef.intParam("pyramidDurationTicks", 100, "How Long Pyramid Persists (ticks)"),
                ParamDef.floatParam("beamTouchDamage", 5f, "Instant Damage on Beam Contact"),
                ParamDef.floatParam("interiorTickDamage", 1.5f, "Damage for Standing Inside Pyramid"),
                ParamDef.intParam("interiorTickInterval", 10, "Interior Damage Tick Rate"),
                ParamDef.floatParam("beamHitboxThickness", 0.3f, "Beam Collision Thickness"),
                ParamDef.boolParam("collapseOnExpire", true, "Pyramid Implodes to Apex on Expiry"),
                ParamDef.floatParam("collapseDamage", 8f, "Damage on Final Implosion"),
                ParamDef.floatParam("collapseRadius", 4f, "Implosion AoE Radius"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")));
        p.addAll(SpellMakerUtil.spellOnlyParams());
        return p;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues v) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, v)) return;

        // beamCount is floored at 3, height at 0.5 (which keeps the division in applyZoneDamage
        // nonzero) and duration at 1 tick; baseRadius is used as given.
        int    beamCount = Math.max(3, v.getInt("beamCount", 14));
        float  baseR     = v.getFloat("baseRadius", 5f);
        float  height    = Math.max(0.5f, v.getFloat("apexHeight", 10f));
        int    durTicks  = Math.max(1, v.getInt("pyramidDurationTicks", 100));

        // Captured once, so the pyramid does not follow the caster afterwards.
        Vec3 base = caster.m_20182_();
        Vec3 apex = base.m_82520_(0, height, 0);

        // Pre-compute beam base positions around the ring
        List<Vec3> beamBases = new ArrayList<>(beamCount);
        for (int i = 0; i < beamCount; i++) {
            // Bases are spaced evenly and all share the base y. With 14 beams each step is 2π/14 ≈
            // 0.449 rad, about 25.7°.
            double angle = (2 * Math.PI / beamCount) * i;
            beamBases.add(new Vec3(
                    base.f_82479_ + Math.cos(angle) * baseR,
                    base.f_82480_,
                    base.f_82481_ + Math.sin(angle) * baseR));
        }

        tick(level, caster, v, beamBases, base, apex, baseR, height, durTicks, 0);
    }

    private void tick(ServerLevel level, LivingEntity caster, ParamValues v,
                      List<Vec3> beamBases, Vec3 base, Vec3 apex,
                      float baseR, float height, int durTicks, int elapsed) {
        // If the caster check fails the loop simply ends, and no collapse happens.
        if (!caster.m_6084_()) return;

        // Reached after durTicks scheduled ticks; 100 by default.
        if (elapsed >= durTicks) {
            if (v.getBoolean("collapseOnExpire", true)) collapse(level, caster, v, apex);
            return;
        }

        // Draw beams
        ParticleOptions bp = SpellMakerUtil.resolveParticle(
                v.getResourceLocation("beamParticle", "minecraft:flame"));
        if (bp != null) {
            // Each beam is redrawn every tick as a line of 10 particles.
            for (Vec3 b : beamBases) SpellMakerUtil.spawnParticleLine(level, bp, b, apex, 10);
        }

        // Interior damage check
        int ti = Math.max(1, v.getInt("interiorTickInterval", 10));
        // With interval 10 and a 100-tick duration, zone damage runs at elapsed 0, 10, …, 90: ten
        // times. Beam-touch damage is also dealt only on these ticks.
        if (elapsed % ti == 0) {
            applyZoneDamage(level, caster, v, beamBases, base, apex, baseR, height);
        }

        DelayedTaskScheduler.schedule(() ->
                tick(level, caster, v, beamBases, base, apex, baseR, height, durTicks, elapsed + 1), 1);
    }

    private void applyZoneDamage(ServerLevel level, LivingEntity caster, ParamValues v,
                                  List<Vec3> beamBases, Vec3 base, Vec3 apex,
                                  float baseR, float height) {
        float touchDmg    = v.getFloat("beamTouchDamage", 5f);
        float interiorDmg = v.getFloat("interiorTickDamage", 1.5f);
        float hitboxThick = v.getFloat("beamHitboxThickness", 0.3f);
        String school     = v.getString("school", "irons_spellbooks:fire");

        // Interior damage over a volume.
        AABB box = new AABB(
                base.f_82479_ - baseR, base.f_82480_, base.f_82481_ - baseR,
                base.f_82479_ + baseR, apex.f_82480_, base.f_82481_ + baseR);

        // The box is only a broad filter around the cone. The caster is excluded, and only
        // entities passing m_6084_ are kept.
        for (LivingEntity entity : level.m_6443_(LivingEntity.class, box,
                e -> e != caster && e.m_6084_())) {
            Vec3 ep = entity.m_20182_();

            // Is within the pyramid's horizontal circle at this height?
            double heightFraction = (ep.f_82480_ - base.f_82480_) / height;
            // Entities below the base or above the apex are skipped.
            if (heightFraction < 0 || heightFraction > 1) continue;
            // The radius shrinks linearly toward the apex. With baseR 5 and height 10, an entity 4
            // above the base gives a fraction of 0.4 and a radius of 3, and the 0.5 slack lets it
            // count up to 3.5 blocks out horizontally.
            double radiusAtHeight = baseR * (1.0 - heightFraction);
            double horizDist = Math.sqrt(
                    Math.pow(ep.f_82479_ - base.f_82479_, 2) +
                            Math.pow(ep.f_82481_ - base.f_82481_, 2));
            if (horizDist > radiusAtHeight + 0.5) continue;

            // Beam touch: entity within thickness of any beam segment
            boolean touching = false;
            // Distance is measured from the entity's position point, not its bounding box, and the
            // first beam within hitboxThick ends the search.
            for (Vec3 baseBeam : beamBases) {
                double dist = closestDistanceToSegment(ep, baseBeam, apex);
                if (dist <= hitboxThick) { touching = true; break; }
            }
            // On a given tick an entity takes either touch damage or interior damage, never both.
            float dmg = touching ? touchDmg : interiorDmg;
            SpellMakerUtil.applyDamage(level, caster, caster, entity, dmg, school, v);
        }
    }

    /**
     * One burst at the apex: two particle emissions, first 1 particle and then 30 spread by
     * 0.3×radius. Every living entity other than the caster inside a cube of side 2×radius then
     * takes damage, an 8-block cube for radius 4. Unlike applyZoneDamage, there is no alive filter
     * and no exact distance check.
     */
    private void collapse(ServerLevel level, LivingEntity caster, ParamValues v, Vec3 apex) {
        float  dmg    = v.getFloat("collapseDamage", 8f);
        float  radius = v.getFloat("collapseRadius", 4f);
        String school = v.getString("school", "irons_spellbooks:fire");
        level.m_8767_(net.minecraft.core.particles.ParticleTypes.f_123747_,
                apex.f_82479_, apex.f_82480_, apex.f_82481_, 1, 0, 0, 0, 0);
        level.m_8767_(net.minecraft.core.particles.ParticleTypes.f_123797_,
                apex.f_82479_, apex.f_82480_, apex.f_82481_, 30,
                radius * 0.3, radius * 0.3, radius * 0.3, 0.2);
        AABB area = new AABB(
                apex.f_82479_ - radius, apex.f_82480_ - radius, apex.f_82481_ - radius,
                apex.f_82479_ + radius, apex.f_82480_ + radius, apex.f_82481_ + radius);
        for (LivingEntity e : level.m_6443_(LivingEntity.class, area, e -> e != caster)) {
            SpellMakerUtil.applyDamage(level, caster, caster, e, dmg, school, v);
        }
    }

    /**
     * Projects p onto the segment a→b and clamps t to [0, 1], so points beyond either end measure
     * to that end. When the squared length is under 1e-6 it falls back to the distance to a. For
     * example, a=(0,0,0), b=(0,10,0) and p=(1,5,0) give t=0.5 and a distance of 1.
     */
    private static double closestDistanceToSegment(Vec3 p, Vec3 a, Vec3 b) {
        Vec3 ab = b.m_82546_(a);
        double len2 = ab.m_82556_();
        if (len2 < 1e-6) return p.m_82554_(a);
        double t = Mth.m_14008_(p.m_82546_(a).m_82526_(ab) / len2, 0, 1);
        Vec3 closest = a.m_82549_(ab.m_82490_(t));
        return p.m_82554_(closest);
    }
}
