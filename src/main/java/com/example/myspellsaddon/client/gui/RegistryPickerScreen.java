package com.example.myspellsaddon.client.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.IForgeRegistry;

/**
 * Picks one id of a registry (items, particles, mob effects, sounds, entity types), listed in id
 * order and searched by id. The picked id goes to the caller.
 */
public class RegistryPickerScreen extends SearchPickerScreen<ResourceLocation> {

    private final IForgeRegistry<?> registry;

    public RegistryPickerScreen(Screen parent, Component title, IForgeRegistry<?> registry,
                                Consumer<ResourceLocation> onPick) {
        super(parent, title, onPick);
        this.registry = registry;
    }

    @Override
    protected List<Option<ResourceLocation>> options() {
        // The keys are copied into a new list before sorting, so the registry's own key set is
        // never reordered.
        List<ResourceLocation> ids = new ArrayList<>(registry.getKeys());
        // A null comparator sorts by the ids' natural order.
        ids.sort(null);
        List<Option<ResourceLocation>> options = new ArrayList<>();
        for (ResourceLocation id : ids) {
            options.add(new Option<>(id.toString(), id.toString(), id));
        }
        return options;
    }
}
