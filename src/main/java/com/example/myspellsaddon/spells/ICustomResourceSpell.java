package com.example.myspellsaddon.spells;

import net.minecraft.world.entity.player.Player;

/**
 * Implemented by spells (of this or other mods) that charge their own resource when cast from a
 * class core slot set to {@link com.example.myspellsaddon.item.ClassCoreResource#CUSTOM}.
 */
public interface ICustomResourceSpell {

    /**
     * Takes the same spell level as payCustomCost, so the check and the charge can work from one
     * cost.
     */
    boolean canAffordCustomCost(Player player, int spellLevel);

    void payCustomCost(Player player, int spellLevel);
}
