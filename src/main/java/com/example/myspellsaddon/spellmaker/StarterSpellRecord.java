package com.example.myspellsaddon.spellmaker;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Per-server record of which players have already received the starter spells.
 * Stored in the overworld's saved data, so each server keeps its own record.
 */
public class StarterSpellRecord extends SavedData {
    /**
     * Key under which the record is stored in the overworld's saved data; changing it orphans the
     * existing record and every player would be granted again.
     */
    private static final String DATA_NAME = "myspellsaddon_starter_spells_granted";

    private final Set<UUID> granted = new HashSet<>();

    public static boolean hasReceived(ServerPlayer player) {
        // UUIDs are used so a player renaming themselves still counts as already granted.
        return get(player).granted.contains(player.m_20148_());
    }

    /** Records the player as granted and marks the data dirty so it is saved. */
    public static void markReceived(ServerPlayer player) {
        StarterSpellRecord store = get(player);
        store.granted.add(player.m_20148_());
        // Without marking dirty the new entry stays in memory only and is lost on the next
        // restart.
        store.m_77762_();
    }

    private static StarterSpellRecord get(ServerPlayer player) {
        // Always reads from the overworld, whatever dimension the player is in, so there is one
        // record per server; load runs when data exists, otherwise a fresh empty record is
        // created.
        return player.f_8924_.m_129783_().m_8895_().m_164861_(
                StarterSpellRecord::load, StarterSpellRecord::new, DATA_NAME);
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag list = new ListTag();
        for (UUID id : granted) {
            list.add(NbtUtils.m_129226_(id));
        }
        tag.m_128365_("granted", list);
        return tag;
    }

    private static StarterSpellRecord load(CompoundTag tag) {
        StarterSpellRecord store = new StarterSpellRecord();
        // 11 = int array tag type (UUIDs are stored as int arrays)
        ListTag list = tag.m_128437_("granted", 11);
        // A missing or wrongly typed "granted" list reads as empty, so nobody counts as granted.
        for (int i = 0; i < list.size(); i++) {
            store.granted.add(NbtUtils.m_129233_(list.get(i)));
        }
        return store;
    }
}
