// Stand-in for Iron's Spells' item registry (host stub): the scroll item.
package io.redspace.ironsspellbooks.registries;

import io.redspace.ironsspellbooks.item.Scroll;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraftforge.registries.ForgeRegistries;

public final class ItemRegistry {
    public static final Item SCROLL = new Scroll();

    static {
        ForgeRegistries.ITEMS.register(new ResourceLocation("irons_spellbooks", "scroll"), SCROLL);
    }

    private ItemRegistry() {}
}
