package com.example.myspellsaddon.spellmaker;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Helpers for templates that draw curved, branching particle paths and strike areas along them.
 */
public final class BranchingParticleUtil {

    /** A path through space: the point at progress {@code t}, from 0 (start) to 1 (end). */
    @FunctionalInterface
    public interface PointFunction {
        Vec3 point(double t);
    }

    private BranchingParticleUtil() {}

    /**
     * Draws {@code samples} + 1 particles along {@code path}, at t = 0, 1/samples, ... 1. Nothing
     * for a null particle.
     */
    public static void drawPath(ServerLevel level, ParticleOptions particle, PointFunction path, int samples) {
        if (particle == null) return;
        // A samples value of 0 or less is treated as 1, drawing two particles at t = 0 and t = 1.
        // With samples = 4 it draws 5 particles, at 0, 0.25, 0.5, 0.75 and 1.
        int n = Math.max(1, samples);
        for (int i = 0; i <= n; i++) {
            Vec3 p = path.point(i / (double) n);
            level.m_8767_(particle, p.f_82479_, p.f_82480_, p.f_82481_, 1, 0, 0, 0, 0);
        }
    }

    /**
     * Deals {@code damage} through the school's damage source, without damage over time, to every
     * living entity within {@code radius} of {@code center} but the caster.
     */
    public static void damageArea(ServerLevel level, LivingEntity caster, Vec3 center, double radius, float damage, String school) {
        // The caster is passed to the gather so it is left out of the targets.
        for (LivingEntity target : SpellMakerUtil.gatherInRadius(level, center, radius, caster)) {
            SpellMakerUtil.applyDamage(level, caster, caster, target, damage, school, false, 0, 0);
        }
    }

    /**
     * A unit vector at right angles to {@code dir}: horizontal where it can be, and along x when
     * {@code dir} points straight up or down.
     */
    public static Vec3 perpendicular(Vec3 dir) {
        Vec3 side = dir.m_82537_(new Vec3(0, 1, 0));
        // When dir is vertical, its cross with up is too short to normalise. For example, (0, 1,
        // 0) crossed with (0, 0, 1) gives (1, 0, 0), so the result lies along x.
        if (side.m_82556_() < 1.0E-6) side = dir.m_82537_(new Vec3(0, 0, 1));
        return side.m_82541_();
    }
}
