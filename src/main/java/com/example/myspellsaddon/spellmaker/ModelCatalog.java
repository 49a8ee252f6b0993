package com.example.myspellsaddon.spellmaker;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

/**
 * The GeckoLib models the mod ships, by id, for the Spell Maker's model picker and the renderers
 * of picked-look projectiles. Each model's geometry, texture and animations live under the mod's
 * assets as {@code geo/<name>.geo.json}, {@code textures/entity/<name>.png} and
 * {@code animations/<name>.animation.json}; the art is a blank placeholder.
 */
public final class ModelCatalog {

    private static final String MODID = "myspellsaddon";

    /** One shipped model: its id, the name the picker shows, and its three asset files. */
    public record ModelEntry(String id, String displayName, ResourceLocation model, ResourceLocation texture,
                             ResourceLocation animation) {}

    private static final Map<String, ModelEntry> BY_ID = new LinkedHashMap<>();

    static {
        // Registration order is the order the picker lists them in, because the map is a
        // LinkedHashMap.
        register("orb", "Arcane Orb");
        register("spear", "Crystal Spear");
        register("star", "Star Shard");
    }

    private ModelCatalog() {}

    private static void register(String name, String displayName) {
        // The key is the full id, e.g. "myspellsaddon:orb", so lookups must use the namespaced
        // form.
        String id = MODID + ":" + name;
        BY_ID.put(id, new ModelEntry(id, displayName,
                new ResourceLocation(MODID, "geo/" + name + ".geo.json"),
                new ResourceLocation(MODID, "textures/entity/" + name + ".png"),
                new ResourceLocation(MODID, "animations/" + name + ".animation.json")));
    }

    /** Every shipped model, in the order the picker lists them. */
    public static List<ModelEntry> all() {
        // A copy, so callers cannot add to or reorder the catalog.
        return new ArrayList<>(BY_ID.values());
    }

    /** The model with this id; empty for a null, blank or unknown id (drawn as the item). */
    public static Optional<ModelEntry> get(String id) {
        // A blank id is not a key in the map, so it also gives empty.
        return id == null ? Optional.empty() : Optional.ofNullable(BY_ID.get(id));
    }
}
