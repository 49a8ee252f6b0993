// Stand-in for Minecraft's Blocks (host stub): the vanilla blocks the mod names, each registered
// with its block item.
package net.minecraft.world.level.block;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraftforge.registries.ForgeRegistries;

public final class Blocks {
    /**
     * Air is registered with no item here, whereas Minecraft does register an item for air.
     */
    public static final Block f_50016_ = register("air", new Block(true));
    public static final Block f_50069_ = register("stone");
    public static final Block f_50652_ = register("cobblestone");
    public static final Block f_50079_ = register("mossy_cobblestone");
    public static final Block f_50080_ = register("obsidian");
    public static final Block f_50075_ = register("iron_block");
    public static final Block f_50074_ = register("gold_block");
    public static final Block f_50090_ = register("diamond_block");
    public static final Block f_50058_ = register("glass");
    public static final Block f_50127_ = register("snow_block");
    public static final Block f_50128_ = register("cactus");
    public static final Block f_50354_ = register("packed_ice");
    public static final Block f_50568_ = register("blue_ice");
    public static final Block f_50450_ = register("magma_block");
    public static final Block f_50451_ = register("nether_wart_block");
    public static final Block f_50135_ = register("soul_sand");
    public static final Block f_50183_ = register("iron_bars");
    public static final Block f_50374_ = register("slime_block");
    public static final Block f_50377_ = register("prismarine");
    public static final Block f_50378_ = register("prismarine_bricks");
    public static final Block f_50386_ = register("sea_lantern");
    public static final Block f_50616_ = register("scaffolding");
    public static final Block f_50681_ = register("lantern");
    public static final Block f_50701_ = register("shroomlight");
    public static final Block f_50705_ = register("oak_planks");
    public static final Block f_50719_ = register("honey_block");
    public static final Block f_50009_ = register("stripped_dark_oak_log");
    public static final Block f_50010_ = register("stripped_oak_log");
    public static final Block f_50033_ = register("cobweb");
    public static final Block f_49992_ = register("sand");
    public static final Block f_49994_ = register("gravel");
    public static final Block f_50333_ = register("quartz_block");
    public static final Block f_50505_ = register("black_concrete");
    public static final Block f_220864_ = register("mud");
    public static final Block f_220844_ = register("mud_bricks");
    public static final Block f_220855_ = register("sculk");
    public static final Block f_152490_ = register("amethyst_block");
    public static final Block f_152497_ = register("calcite");
    public static final Block f_152499_ = register("powder_snow");
    public static final Block f_152504_ = register("copper_block");
    public static final Block f_152537_ = register("dripstone_block");
    public static final Block f_152544_ = register("moss_block");
    public static final Block f_152551_ = register("cobbled_deepslate");

    static {
        for (String id : new String[]{"redstone_block", "tnt", "torch", "composter", "flower_pot", "lightning_rod", "conduit"}) {
            register(id);
        }
    }

    private Blocks() {}

    private static Block register(String id) {
        Block block = register(id, new Block(false));
        // This registers a block item next to each block. Minecraft's Blocks registers only
        // blocks; their items are registered in Items.
        ForgeRegistries.ITEMS.register(new ResourceLocation("minecraft", id), new BlockItem(block, new Item.Properties()));
        return block;
    }

    private static Block register(String id, Block block) {
        ForgeRegistries.BLOCKS.register(new ResourceLocation("minecraft", id), block);
        return block;
    }
}
