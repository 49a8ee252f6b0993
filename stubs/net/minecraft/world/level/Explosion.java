// Stand-in for Minecraft's Explosion (host stub).
package net.minecraft.world.level;

import net.minecraft.world.phys.Vec3;

/**
 * Holds only centre and radius here, because Level's explode does the damage and block breaking,
 * unlike Minecraft's Explosion.
 */
public class Explosion {
    private final Vec3 center;
    private final float radius;

    public Explosion(Vec3 center, float radius) {
        this.center = center;
        this.radius = radius;
    }

    public Vec3 center() { return center; }
    public float radius() { return radius; }
}
