package com.example.myspellsaddon.spellmaker;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * World-level record, in the overworld's saved data, of the exact pool spell ids crafted so far
 * and the template each holds, so every craft claims a pool slot of its own.
 */
public class CraftedSpellStore extends SavedData {

    private static final String DATA_NAME = "myspellsaddon_crafted_spells";

    private final Map<String, String> templateBySpellId = new LinkedHashMap<>();

    /**
     * Putting an id again replaces its template. The values argument is not stored.
     */
    public static void save(ServerPlayer player, String exactSpellId, String templateId, ParamValues values) {
        CraftedSpellStore store = get(player);
        store.templateBySpellId.put(exactSpellId, templateId);
        // Without this call, the new entry is not written out when the world saves.
        store.m_77762_();
    }

    /**
     * The lowest index below {@code max} whose pool id ({@code base}, then {@code base_v1},
     * {@code base_v2} ...) has not been crafted; {@code max} when all are taken.
     */
    public static int nextPoolIndex(ServerPlayer player, String basePoolKey, int max) {
        CraftedSpellStore store = get(player);
        for (int i = 0; i < max; i++) {
            // Index 0 is the bare base key, and index i is base_vi. If base and base_v1 are taken,
            // the result is 2.
            if (!store.templateBySpellId.containsKey(i == 0 ? basePoolKey : basePoolKey + "_v" + i)) return i;
        }
        return max;
    }

    private static CraftedSpellStore get(ServerPlayer player) {
        // The overworld's storage is always used, so every dimension sees the same record.
        return player.f_8924_.m_129783_().m_8895_().m_164861_(CraftedSpellStore::load, CraftedSpellStore::new, DATA_NAME);
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        // Each spell id becomes one string tag holding its template id. The map keeps insertion
        // order.
        templateBySpellId.forEach(tag::m_128359_);
        return tag;
    }

    private static CraftedSpellStore load(CompoundTag tag) {
        CraftedSpellStore store = new CraftedSpellStore();
        for (String id : tag.m_128431_()) store.templateBySpellId.put(id, tag.m_128461_(id));
        return store;
    }
}
