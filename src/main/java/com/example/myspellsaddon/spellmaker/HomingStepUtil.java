package com.example.myspellsaddon.spellmaker;

import net.minecraft.world.phys.Vec3;

/**
 * One step of a homing flight that exists only as scheduled steps: turn toward the target, then
 * move.
 */
public final class HomingStepUtil {

    /** Where a step ends, the heading it ends with, and whether it reached the target. */
    public static final class Step {
        public final Vec3 position;
        public final Vec3 heading;
        public final boolean arrived;

        public Step(Vec3 position, Vec3 heading, boolean arrived) {
            this.position = position;
            this.heading = heading;
            this.arrived = arrived;
        }
    }

    private HomingStepUtil() {}

    /**
     * Steps from {@code position} toward {@code target}. The heading blends toward the direction
     * of the target by {@code turnStrength} (0 keeps it, 1 faces the target at once) and the step
     * moves {@code speed} times the blended heading, so a bolt slows while it turns hard and cannot
     * circle its target for ever. When the target is within this step's reach, the step ends on it
     * and has arrived.
     */
    public static Step step(Vec3 position, Vec3 heading, Vec3 target, double speed, double turnStrength) {
        Vec3 toTarget = target.m_82546_(position);
        double distance = toTarget.m_82553_();
        Vec3 wanted = toTarget.m_82541_();
        // Arrival is checked before turning, so a target within reach is hit even when the heading
        // points away.
        if (distance <= speed) {
            // At almost no distance the direction to the target means nothing, so the old heading
            // is kept.
            return new Step(target, distance > 1.0E-4 ? wanted : heading, true);
        }
        // Out-of-range strengths are clamped: 1.5 acts as 1, and -0.2 acts as 0.
        double turn = Math.max(0.0, Math.min(1.0, turnStrength));
        // Example: heading (1, 0, 0), target along (0, 0, 1), turn 0.5 gives (0.5, 0, 0.5). That
        // is about 0.71 long, so this step covers about 0.71 * speed.
        Vec3 blended = heading.m_82490_(1.0 - turn).m_82549_(wanted.m_82490_(turn));
        // A heading exactly opposite the target cancels out; it then faces the target.
        if (blended.m_82556_() < 1.0E-6) blended = wanted;
        // Never faster than full speed, whatever heading came in.
        if (blended.m_82556_() > 1.0) blended = blended.m_82541_();
        return new Step(position.m_82549_(blended.m_82490_(speed)), blended, false);
    }
}
