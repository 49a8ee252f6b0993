package com.example.myspellsaddon.spellmaker;

/**
 * The kind of value a template parameter holds; the Spell Maker picks the editor row from it.
 */
public enum ParamType {
    /**
     * Every kind is stored as text in ParamValues. FLOAT, INT and BOOLEAN are read back with its
     * typed getters, which fall back to a default on bad text.
     */
    FLOAT,
    INT,
    BOOLEAN,
    /** A school id, e.g. {@code irons_spellbooks:fire}. */
    SCHOOL,
    /** A particle type id. */
    PARTICLE,
    /** An item id, used as a visual. */
    ITEM,
    /** An entity type id. */
    ENTITY,
    /** A mob effect id. */
    MOB_EFFECT,
    /** A sound event id. */
    SOUND,
    /** A model id from the {@link ModelCatalog}. */
    MODEL,
    /** A spell id to bind. */
    SPELL_ID,
    /** One of {@link SplitPatterns#ALL}. */
    PATTERN,
    /** One of {@link TrajectoryPatterns#ALL}. */
    FLIGHT_PATTERN
}
