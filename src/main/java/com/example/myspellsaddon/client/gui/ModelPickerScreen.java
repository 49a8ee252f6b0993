package com.example.myspellsaddon.client.gui;

import com.example.myspellsaddon.spellmaker.ModelCatalog;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Picks the model a projectile is drawn with: "Item Icon" (an empty id, so it is drawn as its
 * item), then every model in the {@link ModelCatalog}, searched by name and id.
 */
public class ModelPickerScreen extends SearchPickerScreen<String> {

    public ModelPickerScreen(Screen parent, Consumer<String> onPick) {
        super(parent, Component.m_237113_("Pick a Model"), onPick);
    }

    @Override
    protected List<Option<String>> options() {
        List<Option<String>> options = new ArrayList<>();
        // The empty id always comes first and always stays listed; it means the projectile is
        // drawn as its item.
        options.add(new Option<>("Item Icon", "Item Icon", ""));
        for (ModelCatalog.ModelEntry entry : ModelCatalog.all()) {
            // The search text joins the name and the id, so a query can match either.
            options.add(new Option<>(entry.displayName(), entry.displayName() + " " + entry.id(), entry.id()));
        }
        return options;
    }
}
