package com.example.myspellsaddon.entity;

import net.minecraft.world.phys.Vec3;

/**
 * Vector helpers shared by the mod's weaving projectiles.
 */
public final class GrenadeMath {

    private GrenadeMath() {}

    /**
     * Two unit vectors at right angles to {@code direction} and to each other: {@code [0]} is the
     * horizontal side axis (direction × world up) and {@code [1]} the axis that completes the
     * frame ([0] × direction), which points upward for a level direction. A vertical direction,
     * whose cross product with world up is near zero, takes world X as the reference instead.
     */
    public static Vec3[] perpendicularBasis(Vec3 direction) {
        // Every result is normalized, so the input's length does not matter. For direction (0, 0,
        // 5), side is (-1, 0, 0) and up is (0, 1, 0).
        Vec3 dir = direction.m_82541_();
        Vec3 side = dir.m_82537_(new Vec3(0, 1, 0));
        if (side.m_82556_() < 1.0e-4) side = dir.m_82537_(new Vec3(1, 0, 0));
        side = side.m_82541_();
        Vec3 up = side.m_82537_(dir).m_82541_();
        return new Vec3[]{side, up};
    }
}
