/*
 * Keeps a static map from exact spell id to icon item id, and get returns null for an unknown id.
 * Both writers go through put's blank check, so no stored value is ever null or blank.
 */
package com.example.myspellsaddon.spellmaker;

import java.util.HashMap;
import java.util.Map;

/**
 * Client-side mirror of {@link GlobalSpellRegistry}'s spell-icon map. Blank icons remove
 * the entry.
 */
public final class ClientSpellIconCache {

    private static final Map<String, String> ICONS = new HashMap<>();

    private ClientSpellIconCache() {}

    public static String get(String exactSpellId) {
        return ICONS.get(exactSpellId);
    }

    public static void put(String exactSpellId, String iconItemId) {
        if (iconItemId == null || iconItemId.isBlank()) {
            ICONS.remove(exactSpellId);
            return;
        }
        ICONS.put(exactSpellId, iconItemId);
    }

    /**
     * Merges rather than replaces: ids missing from the snapshot keep their old icons.
     */
    public static void putAll(Map<String, String> snapshot) {
        for (Map.Entry<String, String> e : snapshot.entrySet()) {
            put(e.getKey(), e.getValue());
        }
    }
}
