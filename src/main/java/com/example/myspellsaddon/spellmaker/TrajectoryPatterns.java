package com.example.myspellsaddon.spellmaker;

/**
 * The flight paths a projectile can follow, as a FLIGHT_PATTERN parameter names them.
 */
public final class TrajectoryPatterns {

    /**
     * One shared array instance, so any write to an element is seen by every reader.
     */
    public static final String[] ALL = {"straight", "arc", "zigzag", "spiral", "wave"};

    private TrajectoryPatterns() {}
}
