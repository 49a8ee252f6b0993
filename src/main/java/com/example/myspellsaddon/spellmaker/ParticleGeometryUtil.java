package com.example.myspellsaddon.spellmaker;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Helpers for templates built from particle lines and points in space that hurt what they touch.
 */
public final class ParticleGeometryUtil {

    /** Particles drawn per block of line length. */
    private static final double PARTICLES_PER_BLOCK = 3.0;

    private ParticleGeometryUtil() {}

    /**
     * Draws a particle line from {@code a} to {@code b} (three particles a block, at least two) and
     * deals {@code damage} through the school's damage source to every living entity within
     * {@code collisionRadius} of it but the caster.
     */
    public static void damageLine(ServerLevel level, LivingEntity caster, Vec3 a, Vec3 b, float damage, String school,
            ParticleOptions particle, double collisionRadius) {
        int count = Math.max(2, (int) Math.ceil(a.m_82554_(b) * PARTICLES_PER_BLOCK));
        SpellMakerUtil.spawnParticleLine(level, particle, a, b, count);
        for (LivingEntity target : SpellMakerUtil.gatherAlongLine(level, a, b, caster, collisionRadius)) {
            // Always one immediate hit, with no damage over time whatever the template's values
            // say. The caster is both the direct source and the attacker.
            SpellMakerUtil.applyDamage(level, caster, caster, target, damage, school, false, 0, 0);
        }
    }

    /**
     * Deals {@code damage} through the school's damage source to every living entity within
     * {@code radius} of {@code point} but the caster.
     */
    public static void damagePoint(ServerLevel level, LivingEntity caster, Vec3 point, double radius, float damage, String school) {
        for (LivingEntity target : SpellMakerUtil.gatherInRadius(level, point, radius, caster)) {
            SpellMakerUtil.applyDamage(level, caster, caster, target, damage, school, false, 0, 0);
        }
    }
}
