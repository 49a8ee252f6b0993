/*
 * Fixed set of categories a spell template reports through category(), each constant pairing
 * itself with a human-readable label that displayName() hands back unchanged.
 */
package com.example.myspellsaddon.spellmaker;

public enum TemplateCategory {
    MOVEMENT("Movement Skills"),
    ATTACK("Attack / Offense"),
    TARGET_REQUIRED("Target Required"),
    INSTANT_CAST("Instant Cast"),
    UTILITY("Utility (Buffs & Debuffs)"),
    CONSTELLATION("Constellations"),
    GEOMETRY("Geometry / Shapes"),
    LASER("Lasers / Beams"),
    SUMMON("Summons / Constructs"),
    MYTHIC("Mythic / Ultimate"),
    COMBO("Combos / Sequences"),
    TRICK_SHOT("Trick Shots (Boomerang, Bounce, Curve)"),
    UNIQUE("Unique / Gimmick"),
    ADVANCED("Advanced"),
    GROUND_EFFECTS("Ground Effects (Floor Traps & Hazards)"),
    BORDERLANDS("Borderlands-Inspired"),
    MELEE("Melee / Close Quarters"),
    CHANNELING("Channeling / Sustained"),
    HOLD_TO_CAST("Hold to Cast (Release to Stop)");

    /**
     * Label given by each constant; it differs from name(), so code that needs a stable key should
     * use the constant rather than this text.
     */
    private final String displayName;

    TemplateCategory(String displayName) {
        this.displayName = displayName;
    }

    public String displayName() {
        return displayName;
    }
}
