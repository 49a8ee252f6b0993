// Stand-in for JOML's Quaternionf (host stub): the rotation Minecraft's Axis hands to PoseStack.
package org.joml;

public class Quaternionf {
    public float x;
    public float y;
    public float z;
    public float w = 1f;

    public Quaternionf() {}

    /** The rotation by {@code angle} radians around the unit axis (ax, ay, az). */
    public Quaternionf rotationAxis(float angle, float ax, float ay, float az) {
        float s = (float) Math.sin(angle * 0.5);
        x = ax * s;
        y = ay * s;
        z = az * s;
        w = (float) Math.cos(angle * 0.5);
        return this;
    }
}
