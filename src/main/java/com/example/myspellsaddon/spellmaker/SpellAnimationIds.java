package com.example.myspellsaddon.spellmaker;

import io.redspace.ironsspellbooks.api.util.AnimationHolder;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

/**
 * The player cast animations the Spell Maker offers, by id, with their display names.
 * {@code stop} plays nothing: it ends the animation that is playing.
 */
public final class SpellAnimationIds {

    public static final String STOP = "stop";

    /** Id to display name, in the order the picker lists them. */
    public static final Map<String, String> ALL = new LinkedHashMap<>();

    static {
        ALL.put("irons_spellbooks:charge_arms", "Charge Arms");
        ALL.put("irons_spellbooks:raise_hand", "Raise Hand");
        ALL.put("irons_spellbooks:self_cast_two_hands", "Self Cast (Two Hands)");
        ALL.put("irons_spellbooks:touch_self", "Touch Self");
        ALL.put("irons_spellbooks:one_handed_projectile_release", "Throw (One Hand)");
        ALL.put(STOP, "Stop");
    }

    private SpellAnimationIds() {}

    /** The display name, or the id itself when it is not listed. */
    public static String displayName(String id) {
        // A null id shows as an empty name instead of failing.
        return id == null ? "" : ALL.getOrDefault(id, id);
    }

    /** The animation to play for an id: null for no id; nothing for {@code stop} or an invalid id. */
    public static AnimationHolder holder(String id) {
        // Null means no animation was chosen. That differs from stop, which gives the none holder.
        if (id == null || id.isBlank()) return null;
        // An id that is not valid also gives the none holder, so a bad id stops the current
        // animation.
        ResourceLocation rl = STOP.equals(id) ? null : ResourceLocation.m_135820_(id);
        return rl == null ? AnimationHolder.none() : new AnimationHolder(rl, true);
    }
}
