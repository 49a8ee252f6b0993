package com.example.myspellsaddon.spellmaker;

/**
 * The ways a splitting projectile can scatter its pieces, as a PATTERN parameter names them.
 */
public final class SplitPatterns {

    /**
     * One shared array instance, so any write to an element is seen by every reader.
     */
    public static final String[] ALL = {"ring", "cone", "cross", "star", "random"};

    private SplitPatterns() {}
}
