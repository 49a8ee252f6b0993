package com.example.myspellsaddon.spellmaker;

/**
 * The school ids the Spell Maker offers, fire first.
 */
public final class SchoolIds {

    public static final String[] ALL = {
            "irons_spellbooks:fire",
            "irons_spellbooks:ice",
            "irons_spellbooks:lightning",
            "irons_spellbooks:holy",
            "irons_spellbooks:ender",
            "irons_spellbooks:blood",
            "irons_spellbooks:evocation",
            "irons_spellbooks:nature",
            "irons_spellbooks:eldritch"
    };

    private SchoolIds() {}

    /** The id's path, used in pool spell ids: {@code irons_spellbooks:fire} gives {@code fire}. */
    public static String suffix(String schoolId) {
        // An id with no colon gives -1 + 1 = 0, so the whole string comes back.
        return schoolId.substring(schoolId.indexOf(':') + 1);
    }
}
