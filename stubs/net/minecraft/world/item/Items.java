// Stand-in for Minecraft's Items (host stub): the vanilla items the mod names; block items come
// from Blocks.
package net.minecraft.world.item;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.registries.ForgeRegistries;

public final class Items {
    /** AIR */
    public static final Item f_41852_ = register("air", new BlockItem(Blocks.f_50016_, new Item.Properties()));
    public static final Item f_41905_ = ForgeRegistries.ITEMS.getValue(new ResourceLocation("minecraft", "stone"));
    public static final Item f_42452_ = register("snowball", new Item(new Item.Properties().m_41487_(16)));
    public static final Item f_42584_ = register("ender_pearl", new Item(new Item.Properties().m_41487_(16)));
    public static final Item f_42613_ = register("fire_charge");
    public static final Item f_42525_ = register("glowstone_dust");
    public static final Item f_42542_ = register("magma_cream");
    public static final Item f_42461_ = register("clay_ball");
    public static final Item f_42518_ = register("slime_ball");
    public static final Item f_42364_ = ForgeRegistries.ITEMS.getValue(new ResourceLocation("minecraft", "conduit"));
    public static final Item f_151041_ = ForgeRegistries.ITEMS.getValue(new ResourceLocation("minecraft", "lightning_rod"));

    static {
        // These ids are registered but get no field here, whereas Minecraft's Items has a constant
        // for every item.
        for (String id : new String[]{"apple", "arrow", "bone_meal", "end_crystal", "iron_helmet", "iron_sword",
                "totem_of_undying", "firework_rocket", "blaze_rod", "iron_nugget"}) {
            register(id);
        }
    }

    private Items() {}

    private static Item register(String id) {
        return register(id, new Item(new Item.Properties()));
    }

    private static Item register(String id, Item item) {
        ForgeRegistries.ITEMS.register(new ResourceLocation("minecraft", id), item);
        return item;
    }
}
