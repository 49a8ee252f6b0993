package com.example.myspellsaddon.client.gui;

import com.example.myspellsaddon.spellmaker.SpellAnimationIds;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Picks a cast animation from {@link SpellAnimationIds}, listed by display name in its order and
 * searched by name and id. The picked animation id goes to the caller.
 */
public class AnimationPickerScreen extends SearchPickerScreen<String> {

    public AnimationPickerScreen(Screen parent, Consumer<String> onPick) {
        super(parent, Component.m_237113_("Pick an Animation"), onPick);
    }

    @Override
    protected List<Option<String>> options() {
        List<Option<String>> options = new ArrayList<>();
        // Rows follow the map's iteration order. The label is the display name and the value
        // handed back is the id. The search text holds both, so a query can match either.
        for (Map.Entry<String, String> e : SpellAnimationIds.ALL.entrySet()) {
            options.add(new Option<>(e.getValue(), e.getValue() + " " + e.getKey(), e.getKey()));
        }
        return options;
    }
}
