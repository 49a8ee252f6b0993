package com.example.myspellsaddon.item;

/**
 * What a class core slot charges for each cast of its spell.
 */
public enum ClassCoreResource {
    /** Mana: the slot's amount, or the spell's own mana cost when the amount is -1. */
    MANA,
    /** Health points. */
    HEALTH,
    /** Food points. */
    HUNGER,
    /** Items from the caster's inventory. */
    ITEM,
    /** Nothing but the slot's cooldown. */
    COOLDOWN_ONLY,
    /** Whatever the spell charges itself, through {@link com.example.myspellsaddon.spells.ICustomResourceSpell}. */
    CUSTOM,
    /** The slot's own pool of points. */
    CUSTOM_POOL
}
