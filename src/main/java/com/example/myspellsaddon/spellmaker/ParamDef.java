/*
 * Builds parameter definitions for Spell Maker templates, one factory per value kind, each storing
 * its default as the text that ParamValues keeps and parses back. Kinds with no factory here, such
 * as ENTITY, are built with the record constructor directly, as
 * SpellMakerUtil.entityAndSpellParams does.
 */
package com.example.myspellsaddon.spellmaker;

/**
 * One template parameter: its key, kind, default value (as stored text) and editor label.
 */
public record ParamDef(String key, ParamType type, String defaultValue, String label) {

    public static ParamDef floatParam(String key, float defaultValue, String label) {
        // String.valueOf(1f) gives "1.0", which getFloat reads back and getInt also accepts, since
        // it parses a double and cuts it to 1.
        return new ParamDef(key, ParamType.FLOAT, String.valueOf(defaultValue), label);
    }

    public static ParamDef intParam(String key, int defaultValue, String label) {
        return new ParamDef(key, ParamType.INT, String.valueOf(defaultValue), label);
    }

    public static ParamDef boolParam(String key, boolean defaultValue, String label) {
        // Stores "true" or "false", the only texts getBoolean accepts, ignoring case; any other
        // text falls back to the caller's default.
        return new ParamDef(key, ParamType.BOOLEAN, String.valueOf(defaultValue), label);
    }

    public static ParamDef schoolParam(String key, String defaultValue, String label) {
        return new ParamDef(key, ParamType.SCHOOL, defaultValue, label);
    }

    public static ParamDef particleParam(String key, String defaultValue, String label) {
        return new ParamDef(key, ParamType.PARTICLE, defaultValue, label);
    }

    public static ParamDef itemParam(String key, String defaultValue, String label) {
        return new ParamDef(key, ParamType.ITEM, defaultValue, label);
    }

    public static ParamDef mobEffectParam(String key, String defaultValue, String label) {
        return new ParamDef(key, ParamType.MOB_EFFECT, defaultValue, label);
    }

    public static ParamDef soundParam(String key, String defaultValue, String label) {
        return new ParamDef(key, ParamType.SOUND, defaultValue, label);
    }

    public static ParamDef modelParam(String key, String defaultValue, String label) {
        return new ParamDef(key, ParamType.MODEL, defaultValue, label);
    }

    public static ParamDef spellIdParam(String key, String defaultValue, String label) {
        // An empty default, as spellOnlyParams gives, leaves no spell bound, because
        // tryBoundSpellOverride returns false on blank text.
        return new ParamDef(key, ParamType.SPELL_ID, defaultValue, label);
    }
}
