package com.example.myspellsaddon.client.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Picks the item a projectile or prop is drawn as: every registered item but air (which has no
 * look), listed in id order and searched by id. The picked item's id goes to the caller.
 */
public class ItemVisualPickerScreen extends SearchPickerScreen<ResourceLocation> {

    public ItemVisualPickerScreen(Screen parent, Component title, Consumer<ResourceLocation> onPick) {
        super(parent, title, onPick);
    }

    @Override
    protected List<Option<ResourceLocation>> options() {
        List<ResourceLocation> ids = new ArrayList<>();
        for (Item item : ForgeRegistries.ITEMS.getValues()) {
            // Air is left out because it has no look to draw.
            if (item != Items.f_41852_) ids.add(ForgeRegistries.ITEMS.getKey(item));
        }
        // A null comparator sorts by the ids' natural order.
        ids.sort(null);
        List<Option<ResourceLocation>> options = new ArrayList<>();
        for (ResourceLocation id : ids) {
            // The label and the search text are both the full id, namespace included, such as
            // "minecraft:stick".
            options.add(new Option<>(id.toString(), id.toString(), id));
        }
        return options;
    }
}
