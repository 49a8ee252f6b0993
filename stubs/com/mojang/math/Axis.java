// Stand-in for Mojang's Axis (host stub): the unit axes and rotations around them.
package com.mojang.math;

import org.joml.Quaternionf;

/**
 * Only XP and YP are defined here; the game's Axis also has XN, YN, ZP and ZN.
 */
@FunctionalInterface
public interface Axis {
    /** XP */
    Axis f_252529_ = radians -> new Quaternionf().rotationAxis(radians, 1f, 0f, 0f);
    /** YP */
    Axis f_252436_ = radians -> new Quaternionf().rotationAxis(radians, 0f, 1f, 0f);

    /** rotation (radians) */
    Quaternionf m_252961_(float radians);

    /** rotationDegrees */
    default Quaternionf m_252977_(float degrees) {
        return m_252961_((float) Math.toRadians(degrees));
    }
}
