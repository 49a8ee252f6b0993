package com.example.myspellsaddon.spellmaker;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;

/**
 * The creative-override mark: a scroll crafted or edited in creative mode is left alone by
 * {@link LockedSpellEnforcer}.
 */
public final class LockedSpellUtil {

    private static final String KEY = "MSA_CreativeOverride";

    private LockedSpellUtil() {}

    public static void markCreativeOverride(ItemStack stack) {
        stack.m_41784_().m_128379_(KEY, true);
    }

    public static boolean hasCreativeOverride(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        // A stack with no tag, or a tag without the key, carries no mark.
        return tag != null && tag.m_128471_(KEY);
    }
}
