package com.example.myspellsaddon.spellmaker;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One hybrid component's view of the hybrid's values: key {@code k} reads and writes
 * {@code <instanceKey>__k} in the underlying values.
 */
public class PrefixedParamValues extends ParamValues {

    private final ParamValues base;
    private final String prefix;

    public PrefixedParamValues(ParamValues base, String instanceKey) {
        this.base = base;
        // Example: instance "a" stores key "radius" as "a__radius" in the base values.
        this.prefix = instanceKey + "__";
    }

    @Override
    public String getRaw(String key, String defaultValue) {
        return base.getRaw(prefix + key, defaultValue);
    }

    @Override
    public void setRaw(String key, String value) {
        base.setRaw(prefix + key, value);
    }

    @Override
    public Map<String, String> asMap() {
        Map<String, String> out = new LinkedHashMap<>();
        base.asMap().forEach((k, v) -> {
            // Only this instance's keys, with the prefix cut off, so the map matches what getRaw
            // reads.
            if (k.startsWith(prefix)) out.put(k.substring(prefix.length()), v);
        });
        return out;
    }
}
