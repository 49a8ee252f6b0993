/*
 * Raises, in one pass, two parallel rows of particle pillars along the caster's horizontal facing
 * to form an aisle. It damages living entities near the pillar bases or along the beams that join
 * the pillars. cast works out a forward and a sideways unit vector, then places and ground-snaps
 * every pillar base. It draws each pillar as a stack of wireframe cubes, then runs strike at every
 * base and connect for the optional rungs and rails. Every damage call in one cast goes through a
 * single hit set. Unlike the cage and tether templates, nothing is scheduled for later ticks.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public class RadiantPillarSpellTemplate implements SpellMakerTemplate {

    /**
     * Cap on pillars in each row: cast clamps pillarsPerRow into 1..6.
     */
    private static final int MAX_PILLARS_PER_ROW = 6;
    /**
     * Cap on cubes stacked in one pillar: cast clamps cubesPerPillar into 1..8.
     */
    private static final int MAX_CUBES_PER_PILLAR = 8;

    @Override public String id() { return "radiant_pillar"; }
    @Override public String displayName() { return "Radiant Pillar"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> list = new ArrayList<>(List.of(
                ParamDef.particleParam("particle", "minecraft:end_rod", "Pillar Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:holy", "School"),
                ParamDef.floatParam("startDistance", 2f, "Distance Ahead the Aisle Starts"),
                ParamDef.intParam("pillarsPerRow", 4, "Pillars Per Row (capped at " + MAX_PILLARS_PER_ROW + ")"),
                ParamDef.floatParam("pillarSpacing", 3f, "Distance Between Pillars Down the Aisle"),
                ParamDef.floatParam("aisleWidth", 2.5f, "Half-Width From Center to Each Row"),
                ParamDef.floatParam("pillarHeight", 4f, "Pillar Height"),
                ParamDef.intParam("cubesPerPillar", 4, "Stacked Cubes Per Pillar (capped at " + MAX_CUBES_PER_PILLAR + ")"),
                ParamDef.floatParam("cubeSize", 0.5f, "Size of Each Stacked Cube"),
                ParamDef.boolParam("connectRungs", true, "Connect Each Pillar to Its Opposite Partner"),
                ParamDef.boolParam("connectRails", true, "Connect Each Pillar to the Next One Down Its Row"),
                ParamDef.floatParam("collisionThickness", 1.3f, "Aisle Contact Thickness"),
                ParamDef.floatParam("damage", 8f, "Damage to Anything Caught in the Aisle"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")));
        list.addAll(SpellMakerUtil.spellOnlyParams());
        return list;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        // When the bound-spell override handles the cast, no pillars are drawn and no damage is
        // dealt.
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) return;

        // Aim direction projected onto the horizontal plane so the aisle stays upright
        Vec3 look = caster.m_20154_();
        Vec3 flat = new Vec3(look.f_82479_, 0, look.f_82481_);
        // Looking almost straight up or down leaves flat close to zero (squared length below
        // 1e-4). The aisle then faces +Z instead of normalizing that tiny vector.
        Vec3 along = flat.m_82556_() < 1.0e-4 ? new Vec3(0, 0, 1) : flat.m_82541_();
        // This rotates along by 90° in the horizontal plane: along (1,0,0) gives right (0,0,1).
        // The left row is placed at minus this vector and the right row at plus it.
        Vec3 right = new Vec3(-along.f_82481_, 0, along.f_82479_);

        // The aisle starts startDistance ahead of the caster along the flattened facing and is
        // then snapped to the ground.
        Vec3 start = groundSnap(level, caster, caster.m_20182_().m_82549_(along.m_82490_(values.getFloat("startDistance", 2f))));

        // Clamped to 1..6 pillars per row.
        int count = Math.min(MAX_PILLARS_PER_ROW, Math.max(1, values.getInt("pillarsPerRow", 4)));
        double spacing = values.getFloat("pillarSpacing", 3f);
        double aisleWidth = values.getFloat("aisleWidth", 2.5f);
        float pillarHeight = values.getFloat("pillarHeight", 4f);
        // Clamped to 1..8. The lower bound also keeps height / cubes in drawPillar from dividing
        // by zero.
        int cubes = Math.min(MAX_CUBES_PER_PILLAR, Math.max(1, values.getInt("cubesPerPillar", 4)));
        float cubeSize = values.getFloat("cubeSize", .5f);
        ParticleOptions particle = SpellMakerUtil.resolveParticle(values.getResourceLocation("particle", "minecraft:end_rod"));

        List<Vec3> leftBases = new ArrayList<>();
        List<Vec3> rightBases = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            // With startDistance 2 and spacing 3, a row of four pillars stands at 2, 5, 8 and 11
            // blocks ahead of the caster, with each row aisleWidth to its side.
            Vec3 alongPoint = start.m_82549_(along.m_82490_(i * spacing));
            // Each base is snapped on its own, so pillars follow uneven ground, and left and right
            // partners can sit at different heights.
            leftBases.add(groundSnap(level, caster, alongPoint.m_82546_(right.m_82490_(aisleWidth))));
            rightBases.add(groundSnap(level, caster, alongPoint.m_82549_(right.m_82490_(aisleWidth))));
        }

        for (Vec3 base : leftBases) drawPillar(level, particle, base, pillarHeight, cubes, cubeSize);
        for (Vec3 base : rightBases) drawPillar(level, particle, base, pillarHeight, cubes, cubeSize);

        // The thickness never drops below 0.1, even if a smaller or negative value is configured.
        float thickness = Math.max(.1f, values.getFloat("collisionThickness", 1.3f));
        float damage = values.getFloat("damage", 8f);
        String school = values.getString("school", "irons_spellbooks:holy");
        // One set covers every strike and connection below. Each depth does its bases first, then
        // its rung, then its rails, so an entity hit at a base is skipped by every later beam.
        Set<LivingEntity> hit = new HashSet<>();

        for (int i = 0; i < count; i++) {
            // Rungs and rails attach at 60% of the pillar height, not at the top.
            Vec3 lTop = leftBases.get(i).m_82520_(0, pillarHeight * .6, 0);
            Vec3 rTop = rightBases.get(i).m_82520_(0, pillarHeight * .6, 0);

            // Damage anything standing at each pillar's base
            strike(level, caster, values, leftBases.get(i), thickness, damage, school, hit);
            strike(level, caster, values, rightBases.get(i), thickness, damage, school, hit);

            // Rung connecting opposite pillars at this depth
            if (values.getBoolean("connectRungs", true)) {
                connect(level, caster, values, particle, lTop, rTop, thickness, damage, school, hit);
            }
            // Rail connecting this pillar to the next one down in the same row
            if (values.getBoolean("connectRails", true) && i + 1 < count) {
                Vec3 lNext = leftBases.get(i + 1).m_82520_(0, pillarHeight * .6, 0);
                Vec3 rNext = rightBases.get(i + 1).m_82520_(0, pillarHeight * .6, 0);
                connect(level, caster, values, particle, lTop, lNext, thickness, damage, school, hit);
                connect(level, caster, values, particle, rTop, rNext, thickness, damage, school, hit);
            }
        }
    }

    private void drawPillar(ServerLevel level, ParticleOptions particle, Vec3 base,
                            float height, int cubes, float cubeSize) {
        if (particle == null) return;
        // For example, height 4 with 4 cubes gives a step of 1, so the cube centers sit 0.5, 1.5,
        // 2.5 and 3.5 above the base.
        double step = height / cubes;
        for (int c = 0; c < cubes; c++) {
            Vec3 center = base.m_82520_(0, step * c + step * .5, 0);
            drawCube(level, particle, center, cubeSize);
        }
    }

    private void drawCube(ServerLevel level, ParticleOptions particle, Vec3 center, float size) {
        double h = size * .5;
        // Corners 0 to 3 form the bottom face and 4 to 7 the top face in the same order, so corner
        // i sits directly below corner i + 4.
        Vec3[] c = {
                center.m_82520_(-h, -h, -h), center.m_82520_(+h, -h, -h),
                center.m_82520_(+h, -h, +h), center.m_82520_(-h, -h, +h),
                center.m_82520_(-h, +h, -h), center.m_82520_(+h, +h, -h),
                center.m_82520_(+h, +h, +h), center.m_82520_(-h, +h, +h)
        };
        // The first four pairs trace the bottom square, the next four the top square, and the last
        // four the vertical edges.
        int[][] edges = {
                {0, 1}, {1, 2}, {2, 3}, {3, 0},
                {4, 5}, {5, 6}, {6, 7}, {7, 4},
                {0, 4}, {1, 5}, {2, 6}, {3, 7}
        };
        for (int[] e : edges) {
            // Each of the 12 edges gets 2 particles, so one cube spawns 24.
            SpellMakerUtil.spawnParticleLine(level, particle, c[e[0]], c[e[1]], 2);
        }
    }

    private void strike(ServerLevel level, LivingEntity caster, ParamValues values, Vec3 base,
                        float thickness, float damage, String school, Set<LivingEntity> hit) {
        // Targets are gathered within a radius of thickness around a point 0.5 above the base.
        for (LivingEntity target : SpellMakerUtil.gatherInRadius(level, base.m_82520_(0, .5, 0), thickness, caster)) {
            if (hit.add(target)) SpellMakerUtil.applyDamage(level, caster, caster, target, damage, school, values);
        }
    }

    private void connect(ServerLevel level, LivingEntity caster, ParamValues values, ParticleOptions particle,
                         Vec3 a, Vec3 b, float thickness, float damage, String school, Set<LivingEntity> hit) {
        if (particle != null) {
            // Each connecting beam uses a fixed 8 particles, whatever its length.
            SpellMakerUtil.spawnParticleLine(level, particle, a, b, 8);
        }
        for (LivingEntity target : SpellMakerUtil.gatherAlongLine(level, a, b, caster, thickness)) {
            if (hit.add(target)) SpellMakerUtil.applyDamage(level, caster, caster, target, damage, school, values);
        }
    }

    private static Vec3 groundSnap(ServerLevel level, LivingEntity caster, Vec3 point) {
        // The trace runs from 2 blocks above the point to 8 below, against block colliders and
        // ignoring fluids.
        HitResult hr = level.m_45547_(new ClipContext(point.m_82520_(0, 2, 0), point.m_82520_(0, -8, 0),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster));
        // When the trace misses, the unsnapped point is returned, so a pillar can stand in the air
        // over a drop deeper than 8 blocks.
        return hr.m_6662_() != HitResult.Type.MISS ? hr.m_82450_() : point;
    }
}
