/*
 * Holds a static map from exact spell id to custom name, where get gives null for an id never
 * stored. Because putAll feeds each entry through put, a null or blank name is never kept.
 */
package com.example.myspellsaddon.spellmaker;

import java.util.HashMap;
import java.util.Map;

/**
 * Client-side mirror of {@link GlobalSpellRegistry}'s custom-name map. Blank names remove
 * the entry.
 */
public final class ClientSpellNameCache {

    private static final Map<String, String> NAMES = new HashMap<>();

    private ClientSpellNameCache() {}

    public static String get(String exactSpellId) {
        return NAMES.get(exactSpellId);
    }

    public static void put(String exactSpellId, String customName) {
        if (customName == null || customName.isBlank()) {
            NAMES.remove(exactSpellId);
            return;
        }
        NAMES.put(exactSpellId, customName);
    }

    /**
     * Ids absent from the snapshot are not cleared; only listed ids change.
     */
    public static void putAll(Map<String, String> snapshot) {
        for (Map.Entry<String, String> e : snapshot.entrySet()) {
            put(e.getKey(), e.getValue());
        }
    }
}
