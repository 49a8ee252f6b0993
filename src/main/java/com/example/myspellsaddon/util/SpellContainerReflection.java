package com.example.myspellsaddon.util;

import io.redspace.ironsspellbooks.api.spells.AbstractSpell;
import io.redspace.ironsspellbooks.api.spells.ISpellContainer;
import io.redspace.ironsspellbooks.api.spells.SpellData;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.item.ItemStack;

/**
 * Reads a spell container slot by slot.
 */
public final class SpellContainerReflection {

    private SpellContainerReflection() {}

    /** The container's spells by slot index; an empty slot is null. */
    public static List<AbstractSpell> allSpellsInOrder(ItemStack stack) {
        // Empty slots stay in the list as nulls rather than being skipped, so a list index is
        // always the slot index.
        List<AbstractSpell> spells = new ArrayList<>();
        for (SpellData data : ISpellContainer.get(stack).getAllSpells()) {
            spells.add(data == null ? null : data.getSpell());
        }
        return spells;
    }
}
