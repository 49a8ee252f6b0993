package com.example.myspellsaddon.spellmaker;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;

/**
 * A template's parameter values, kept as text by key. Typed getters fall back to the given
 * default when a value is missing or does not parse.
 */
public class ParamValues {

    private final Map<String, String> values = new LinkedHashMap<>();

    public ParamValues() {
    }

    public ParamValues(Map<String, String> values) {
        // Copied, so later changes to the caller's map do not reach these values. A null map gives
        // empty values.
        if (values != null) this.values.putAll(values);
    }

    /** Every parameter of the template at its default. */
    public static ParamValues defaultsFor(SpellMakerTemplate template) {
        ParamValues v = new ParamValues();
        v.fillMissingDefaults(template.params());
        return v;
    }

    /** Stores the default of each parameter that has no value yet. */
    public void fillMissingDefaults(List<ParamDef> defs) {
        for (ParamDef def : defs) {
            // Goes through getRaw and setRaw, so in PrefixedParamValues the defaults land under
            // the prefixed keys.
            if (getRaw(def.key(), null) == null) setRaw(def.key(), def.defaultValue());
        }
    }

    /** The stored text, or the default when the key has none. */
    public String getRaw(String key, String defaultValue) {
        String v = values.get(key);
        // A key stored with a null value also reads as the default.
        return v == null ? defaultValue : v;
    }

    public void setRaw(String key, String value) {
        values.put(key, value);
    }

    public String getString(String key, String defaultValue) {
        return getRaw(key, defaultValue);
    }

    public float getFloat(String key, float defaultValue) {
        try {
            // A missing key reads as "" and fails to parse, so it gives the default. Text such as
            // "NaN" does parse and is returned as is.
            return Float.parseFloat(getRaw(key, "").trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /** Whole numbers; a decimal value is cut to its whole part. */
    public int getInt(String key, int defaultValue) {
        try {
            // Parsed as a double and then cast: "2.9" gives 2 and "-2.9" gives -2. "1e3" gives
            // 1000, and a value beyond int range saturates at the int limit.
            return (int) Double.parseDouble(getRaw(key, "").trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        String v = getRaw(key, "").trim();
        // Anything but true or false in any case, such as "yes" or "1", gives the default.
        if (v.equalsIgnoreCase("true")) return true;
        if (v.equalsIgnoreCase("false")) return false;
        return defaultValue;
    }

    /** The value as an id; null when it is blank or not a valid id. */
    public ResourceLocation getResourceLocation(String key, String defaultValue) {
        String v = getRaw(key, defaultValue);
        return v == null || v.isBlank() ? null : ResourceLocation.m_135820_(v.trim());
    }

    /** A copy of every stored value by key. */
    public Map<String, String> asMap() {
        return new LinkedHashMap<>(values);
    }

    public CompoundTag write() {
        CompoundTag tag = new CompoundTag();
        // Uses asMap, so a PrefixedParamValues writes only its own values, with the prefix
        // removed.
        asMap().forEach(tag::m_128359_);
        return tag;
    }

    public static ParamValues read(CompoundTag tag) {
        ParamValues v = new ParamValues();
        for (String key : tag.m_128431_()) v.setRaw(key, tag.m_128461_(key));
        return v;
    }
}
