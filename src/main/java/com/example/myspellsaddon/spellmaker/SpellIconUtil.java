/*
 * Reads and writes one string key on a stack's tag. setIconItem never stores a blank id, so
 * getIconItem's empty string always means no icon is set.
 */
package com.example.myspellsaddon.spellmaker;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;

/**
 * Stores an optional custom icon item ID on crafted spell scrolls.
 */
public final class SpellIconUtil {

    private static final String KEY_ICON_ITEM = "MSA_IconItem";

    private SpellIconUtil() {}

    public static String getIconItem(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        if (tag != null && tag.m_128441_(KEY_ICON_ITEM)) {
            return tag.m_128461_(KEY_ICON_ITEM);
        }
        return "";
    }

    public static void setIconItem(ItemStack stack, String itemId) {
        // Null or blank clears the key, and a stack whose m_41783_ is null is left untouched.
        if (itemId == null || itemId.isBlank()) {
            CompoundTag tag = stack.m_41783_();
            if (tag != null) {
                tag.m_128473_(KEY_ICON_ITEM);
            }
            return;
        }
        stack.m_41784_().m_128359_(KEY_ICON_ITEM, itemId);
    }
}
