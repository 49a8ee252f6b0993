// Stand-in for Minecraft's Direction (host stub).
package net.minecraft.core;

public enum Direction {
    DOWN(0, -1, 0), UP(0, 1, 0), NORTH(0, 0, -1), SOUTH(0, 0, 1), WEST(-1, 0, 0), EAST(1, 0, 0);

    private final Vec3i normal;

    Direction(int x, int y, int z) {
        this.normal = new Vec3i(x, y, z);
    }

    /** getNearest */
    public static Direction getNearest(double x, double y, double z) {
        Direction best = NORTH;
        // A zero vector gives DOWN here; Minecraft's start value gives NORTH.
        double bestDot = -Double.MAX_VALUE;
        for (Direction d : values()) {
            double dot = x * d.normal.m_123341_() + y * d.normal.m_123342_() + z * d.normal.m_123343_();
            if (dot > bestDot) { bestDot = dot; best = d; }
        }
        return best;
    }

    /** getNormal */
    public Vec3i m_122436_() {
        return normal;
    }
}
