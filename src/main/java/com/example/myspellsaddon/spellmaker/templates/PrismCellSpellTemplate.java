/*
 * Builds a cube-shaped trap around the aimed point. cast clamps the size, lifetime and beam count,
 * optionally registers the bounds with PrismCellTracker, then starts two self-rescheduling loops
 * on DelayedTaskScheduler. drawCube redraws the twelve edges every few ticks. stepBeams advances
 * every Beam one step per tick, reflects it off the cube faces and damages living entities along
 * its path. Both loops capture the same min/max corners and ParamValues, and the Beam objects in
 * the shared list carry the only per-beam state, changed in place between ticks.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;
import com.example.myspellsaddon.entity.ai.PrismCellTracker;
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

/**
 * Prism Cell a cube of particle-lined edges hosting a number of small beams
 * that race around inside it, bouncing off the faces like billiard balls.
 *
 * spawnParticleLine draws each of the 12 edges directly, so the wireframe is
 * always complete.
 */
public class PrismCellSpellTemplate implements SpellMakerTemplate {

    // Hard caps exposed in tooltips where relevant.
    private static final int MAX_LASERS = 10;
    /**
     * Upper bound for cubeHalfSize in cast; the lower bound there is 1, so the cube's side runs
     * from 2 to 12 blocks.
     */
    private static final float MAX_HALF_SIZE = 6.0f;
    /**
     * Upper bound for lifeTicks; it limits both loops and the tracker registration.
     */
    private static final int MAX_LIFE_TICKS = 200;

    @Override
    public String id() {
        return "prism_cell";
    }

    @Override
    public TemplateCategory category() {
        return TemplateCategory.LASER;
    }

    @Override
    public String displayName() {
        return "Prism Cell";
    }

    @Override
    public List<ParamDef> params() {
        // The caps are concatenated into the labels, so the half-size label shows the float as
        // "6.0".
        List<ParamDef> params = new ArrayList<>(List.of(
                ParamDef.particleParam("edgeParticle", "minecraft:end_rod", "Cube Edge Particle"),
                ParamDef.particleParam("beamParticle", "minecraft:electric_spark", "Beam Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:evocation", "School"),
                ParamDef.floatParam("aimRange", 16f, "Aim Range"),
                ParamDef.floatParam("cubeHalfSize", 3.0f, "Cube Half-Size (capped at " + MAX_HALF_SIZE + ")"),
                ParamDef.intParam("laserCount", 5, "Beams Inside the Cube (capped at " + MAX_LASERS + ")"),
                ParamDef.floatParam("laserSpeed", 0.6f, "Beam Speed (blocks/tick)"),
                ParamDef.floatParam("collisionThickness", 0.5f, "Beam Contact Thickness"),
                ParamDef.floatParam("beamDamage", 4.0f, "Damage Per Beam Hit"),
                ParamDef.boolParam("beamStopsOnHit", true, "Beam Vanishes After Its First Hit"),
                ParamDef.intParam("lifeTicks", 100, "Cell Lifetime Before It Dissipates (capped at " + MAX_LIFE_TICKS + ")"),
                ParamDef.intParam("edgeRefreshTicks", 10, "How Often the Cube Wireframe Redraws"),
                ParamDef.boolParam("deflectForeignProjectiles", true, "Also Bounce Other Projectiles Off the Cube"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")));
        params.addAll(SpellMakerUtil.spellOnlyParams());
        return params;
    }

    /**
     * Mutable per-beam state shared across scheduled ticks: pos and dir are replaced each step,
     * and once spent is set the beam is never stepped again.
     */
    private static final class Beam {
        Vec3 pos;
        Vec3 dir;
        boolean spent;
        Beam(Vec3 pos, Vec3 dir) { this.pos = pos; this.dir = dir; }
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        // When a bound spell override handles the cast, no cell is built at all.
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) return;

        Vec3 point = SpellMakerUtil.getTargetedPoint(level, caster, values.getFloat("aimRange", 16f));

        // Clamped to [1, MAX_HALF_SIZE], so 0.2 becomes 1 and 9 becomes 6; the center then sits
        // 0.6×half above the aimed point, 1.8 for the default 3.
        float half = Math.min(MAX_HALF_SIZE, Math.max(1.0f, values.getFloat("cubeHalfSize", 3.0f)));
        // Lift the center a little above the aimed point.
        Vec3 center = point.m_82520_(0.0, half * 0.6, 0.0);
        // The bounce tests in stepBeams treat min as the lower bound and max as the upper bound on
        // each axis, and the wireframe uses the same two corners.
        Vec3 min = center.m_82492_(half, half, half);
        Vec3 max = center.m_82520_(half, half, half);

        // Clamped to [1, MAX_LIFE_TICKS]; the same value goes to the tracker and to both loops.
        int lifeTicks = Math.min(MAX_LIFE_TICKS, Math.max(1, values.getInt("lifeTicks", 100)));

        // Register the cube bounds so other projectiles bounce off it.
        if (values.getBoolean("deflectForeignProjectiles", true)) {
            PrismCellTracker.register(level, min, max, lifeTicks);
        }

        // Clamped to [1, MAX_LASERS], so the list is never empty.
        int laserCount = Math.min(MAX_LASERS, Math.max(1, values.getInt("laserCount", 5)));
        List<Beam> beams = new ArrayList<>();
        for (int i = 0; i < laserCount; i++) {
            // Every beam starts at the center, and each draws its own random direction.
            Vec3 dir = randomDirection(level);
            beams.add(new Beam(center, dir));
        }

        // Wireframe: particle lines along all 12 edges.
        drawCube(level, values, min, max, 0, lifeTicks);
        // Both loops start at tick 0 in the same call, and neither waits on the other.
        stepBeams(level, caster, values, beams, min, max, 0, lifeTicks);
    }

    /**
     * Draws, then reschedules itself every refresh ticks, with refresh floored at 2. Because the
     * stop test is tick > lifeTicks, lifeTicks 100 with refresh 10 draws at ticks 0, 10, …, 100,
     * eleven times. It never checks the caster, so the wireframe lasts its full lifetime.
     */
    private void drawCube(ServerLevel level, ParamValues v,
                          Vec3 min, Vec3 max, int tick, int lifeTicks) {
        int refresh = Math.max(2, v.getInt("edgeRefreshTicks", 10));
        if (tick > lifeTicks) return;

        ParticleOptions edge = SpellMakerUtil.resolveParticle(
                v.getResourceLocation("edgeParticle", "minecraft:end_rod"));
        // If the particle id does not resolve, this pass draws nothing, but the loop still
        // reschedules.
        if (edge != null) {
            // Corners 0–3 lie on the min-y face and 4–7 on the max-y face, in the same order
            // around each face.
            Vec3[] corners = {
                    new Vec3(min.f_82479_, min.f_82480_, min.f_82481_),
                    new Vec3(max.f_82479_, min.f_82480_, min.f_82481_),
                    new Vec3(max.f_82479_, min.f_82480_, max.f_82481_),
                    new Vec3(min.f_82479_, min.f_82480_, max.f_82481_),
                    new Vec3(min.f_82479_, max.f_82480_, min.f_82481_),
                    new Vec3(max.f_82479_, max.f_82480_, min.f_82481_),
                    new Vec3(max.f_82479_, max.f_82480_, max.f_82481_),
                    new Vec3(min.f_82479_, max.f_82480_, max.f_82481_),
            };
            // Four bottom-face edges, four top-face edges, then four verticals joining corner i to
            // corner i+4.
            int[][] edges = {
                    {0,1},{1,2},{2,3},{3,0}, {4,5},{5,6},{6,7},{7,4}, {0,4},{1,5},{2,6},{3,7}
            };
            for (int[] e : edges) {
                SpellMakerUtil.spawnParticleLine(level, edge, corners[e[0]], corners[e[1]], 6);
            }
        }

        DelayedTaskScheduler.schedule(
                () -> drawCube(level, v, min, max, tick + refresh, lifeTicks), refresh);
    }

    private void stepBeams(ServerLevel level, LivingEntity caster, ParamValues v,
                           List<Beam> beams, Vec3 min, Vec3 max, int tick, int lifeTicks) {
        // Stops when the caster check m_6084_ fails, when tick reaches lifeTicks, or when every
        // beam is spent. The params below are re-read from v on every tick.
        if (!caster.m_6084_() || tick >= lifeTicks || beams.stream().allMatch(b -> b.spent)) {
            return;
        }

        // Speed and thickness are floored at 0.05; damage is not clamped.
        float speed = Math.max(0.05f, v.getFloat("laserSpeed", 0.6f));
        float thickness = Math.max(0.05f, v.getFloat("collisionThickness", 0.5f));
        float damage = v.getFloat("beamDamage", 4.0f);
        boolean stopOnHit = v.getBoolean("beamStopsOnHit", true);
        String school = v.getString("school", "irons_spellbooks:evocation");

        ParticleOptions beamParticle = SpellMakerUtil.resolveParticle(
                v.getResourceLocation("beamParticle", "minecraft:electric_spark"));

        for (Beam b : beams) {
            if (b.spent) continue;
            Vec3 next = b.pos.m_82549_(b.dir.m_82490_(speed));

            double dx = b.dir.f_82479_, dy = b.dir.f_82480_, dz = b.dir.f_82481_;
            // Each axis is tested on its own. A crossing flips that direction component and keeps
            // the current coordinate on that axis for this step, so a beam that starts inside
            // stays inside. For example, with min x at −3, a next x of −3.4 is reset to the
            // current x and dx changes sign. A corner hit flips two or three components in one
            // step.
            if (next.f_82479_ < min.f_82479_ || next.f_82479_ > max.f_82479_) {
                dx = -dx; next = new Vec3(b.pos.f_82479_, next.f_82480_, next.f_82481_);
            }
            if (next.f_82480_ < min.f_82480_ || next.f_82480_ > max.f_82480_) {
                dy = -dy; next = new Vec3(next.f_82479_, b.pos.f_82480_, next.f_82481_);
            }
            if (next.f_82481_ < min.f_82481_ || next.f_82481_ > max.f_82481_) {
                dz = -dz; next = new Vec3(next.f_82479_, next.f_82480_, b.pos.f_82481_);
            }
            // The reflected direction only takes effect from the next step.
            b.dir = new Vec3(dx, dy, dz);

            if (beamParticle != null) {
                SpellMakerUtil.spawnParticleLine(level, beamParticle, b.pos, next, 2);
            }

            // Every entity gathered on this segment is damaged, even after the first hit sets
            // spent, because spent is only read at the start of the next iteration.
            for (LivingEntity target : SpellMakerUtil.gatherAlongLine(
                    level, b.pos, next, caster, thickness)) {
                SpellMakerUtil.applyDamage(level, caster, caster, target, damage, school, v);
                if (stopOnHit) b.spent = true;
            }

            // A spent beam still moves to next here, but it is skipped from then on.
            b.pos = next;
        }

        DelayedTaskScheduler.schedule(
                () -> stepBeams(level, caster, v, beams, min, max, tick + 1, lifeTicks), 1);
    }

    /**
     * Picks a direction from two draws of the level's random source: theta is scaled by 2π and z
     * is mapped by ×2−1. Since r = √(1−z²), the result has length 1 for any z in [−1, 1].
     */
    private static Vec3 randomDirection(ServerLevel level) {
        double theta = level.f_46441_.m_188500_() * Math.PI * 2.0;
        double z = level.f_46441_.m_188500_() * 2.0 - 1.0;
        double r = Math.sqrt(Math.max(0.0, 1.0 - z * z));
        return new Vec3(r * Math.cos(theta), z, r * Math.sin(theta));
    }
}
