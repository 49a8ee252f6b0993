package com.example.myspellsaddon.spellmaker;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * World-level registry of every custom spell ever crafted, keyed by the spell's exact ID
 * (e.g. {@code myspellsaddon:damage_template_fire_v5}). Persists to the overworld's data
 * storage.
 */
public class GlobalSpellRegistry extends SavedData {

    private static final String DATA_NAME   = "myspellsaddon_global_spells";
    private static final String TEMPLATE_KEY = "template";
    private static final String PARAMS_KEY   = "params";
    // Global custom name so all players see the same display name for a given exact spell id.
    private static final String NAME_KEY     = "customName";
    // Item resource id picked as the spell's icon (e.g. "minecraft:torch"). Empty = no icon.
    private static final String ICON_KEY     = "spellIcon";

    /**
     * One entry per exact spell id; saving the same id again replaces the whole entry, name and
     * icon included.
     */
    private final Map<String, CompoundTag> byExactSpellId = new HashMap<>();

    /** Records a spell → template+params+name+icon mapping. */
    public static void save(ServerLevel contextLevel, String exactSpellId, String templateId, ParamValues values, String customName, String spellIconItemId) {
        GlobalSpellRegistry store = get(contextLevel);
        CompoundTag entry = new CompoundTag();
        entry.m_128359_(TEMPLATE_KEY, templateId);
        entry.m_128365_(PARAMS_KEY, values.write());
        // Null name and icon are stored as empty strings so readers always get a string back and
        // blank means unset.
        entry.m_128359_(NAME_KEY, customName == null ? "" : customName);
        entry.m_128359_(ICON_KEY, spellIconItemId == null ? "" : spellIconItemId);
        store.byExactSpellId.put(exactSpellId, entry);
        // Marks the data dirty; without it the new entry would not be written to disk on the next
        // save.
        store.m_77762_();
    }

    /**
     * Returns the stored params for {@code exactSpellId}, but only if the recorded template
     * matches {@code expectedTemplateId}.
     */
    public static Optional<ParamValues> findParams(ServerLevel contextLevel, String exactSpellId, String expectedTemplateId) {
        GlobalSpellRegistry store = get(contextLevel);
        CompoundTag entry = store.byExactSpellId.get(exactSpellId);
        // A template mismatch yields empty rather than params, so a reused pool id never feeds one
        // template another template's params.
        if (entry == null || !expectedTemplateId.equals(entry.m_128461_(TEMPLATE_KEY))) {
            return Optional.empty();
        }
        return Optional.of(ParamValues.read(entry.m_128469_(PARAMS_KEY)));
    }

    /** Returns the stored global display name for a given exact spell id, or empty string. */
    public static String findCustomName(ServerLevel contextLevel, String exactSpellId) {
        GlobalSpellRegistry store = get(contextLevel);
        CompoundTag entry = store.byExactSpellId.get(exactSpellId);
        // Unknown ids and entries saved without a name both read as the empty string.
        return entry == null ? "" : entry.m_128461_(NAME_KEY);
    }

    /**
     * Snapshot of every stored exact-spell-id → custom-name mapping. Used to sync client
     * caches on login. Entries with blank names are omitted.
     */
    public static java.util.Map<String, String> allCustomNames(ServerLevel contextLevel) {
        GlobalSpellRegistry store = get(contextLevel);
        java.util.Map<String, String> out = new java.util.HashMap<>();
        for (java.util.Map.Entry<String, CompoundTag> e : store.byExactSpellId.entrySet()) {
            String n = e.getValue().m_128461_(NAME_KEY);
            // Blank names are skipped so the login sync does not ship entries that the client
            // cache would only delete.
            if (!n.isBlank()) {
                out.put(e.getKey(), n);
            }
        }
        return out;
    }

    /**
     * Returns the icon item id chosen for this spell (e.g. "minecraft:torch"),
     * or empty string if none was picked. Mirrors {@link #findCustomName}.
     */
    public static String findSpellIcon(ServerLevel contextLevel, String exactSpellId) {
        GlobalSpellRegistry store = get(contextLevel);
        CompoundTag entry = store.byExactSpellId.get(exactSpellId);
        return entry == null ? "" : entry.m_128461_(ICON_KEY);
    }

    /**
     * Snapshot of every stored exact-spell-id → spell-icon-item-id mapping. Used to sync
     * client caches on login. Entries with blank icons are omitted.
     */
    public static java.util.Map<String, String> allSpellIcons(ServerLevel contextLevel) {
        GlobalSpellRegistry store = get(contextLevel);
        java.util.Map<String, String> out = new java.util.HashMap<>();
        for (java.util.Map.Entry<String, CompoundTag> e : store.byExactSpellId.entrySet()) {
            String i = e.getValue().m_128461_(ICON_KEY);
            // Blank icons are skipped for the same reason as blank names in allCustomNames.
            if (!i.isBlank()) {
                out.put(e.getKey(), i);
            }
        }
        return out;
    }

    /**
     * Always resolves through the server's overworld, whatever level is passed, so every dimension
     * shares one registry.
     */
    private static GlobalSpellRegistry get(ServerLevel contextLevel) {
        return contextLevel.m_7654_()
                .m_129783_()
                .m_8895_()
                .m_164861_(GlobalSpellRegistry::load, GlobalSpellRegistry::new, DATA_NAME);
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        // Each entry is written as a compound with "id" and "data" because the map key is not
        // itself an NBT tag.
        ListTag spells = new ListTag();
        for (Map.Entry<String, CompoundTag> entry : byExactSpellId.entrySet()) {
            CompoundTag spellTag = new CompoundTag();
            spellTag.m_128359_("id", entry.getKey());
            spellTag.m_128365_("data", entry.getValue());
            spells.add(spellTag);
        }
        tag.m_128365_("spells", spells);
        return tag;
    }

    private static GlobalSpellRegistry load(CompoundTag tag) {
        GlobalSpellRegistry store = new GlobalSpellRegistry();
        // Type 10 selects compound elements; an absent or differently typed list reads as empty,
        // giving an empty registry.
        ListTag spells = tag.m_128437_("spells", 10);
        for (int i = 0; i < spells.size(); i++) {
            CompoundTag spellTag = spells.m_128728_(i);
            // A repeated id in the list overwrites the earlier one, so the last occurrence wins.
            store.byExactSpellId.put(spellTag.m_128461_("id"), spellTag.m_128469_("data"));
        }
        return store;
    }
}
