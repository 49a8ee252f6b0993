// Stand-in for Minecraft's Block (host stub): every non-air block is a full solid cube.
package net.minecraft.world.level.block;

import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.registries.ForgeRegistries;

public class Block {
    private final BlockState defaultState;
    private final boolean air;

    public Block(boolean air) {
        this.air = air;
        this.defaultState = new BlockState(this);
    }

    /** Host: whether this is an air block. */
    public boolean isAir() { return air; }

    /** defaultBlockState */
    public BlockState m_49966_() { return defaultState; }

    /** byItem: the block a block item places, else air. */
    public static Block m_49814_(Item item) {
        return item instanceof BlockItem bi ? bi.m_40614_() : Blocks.f_50016_;
    }

    @Override
    public String toString() {
        var id = ForgeRegistries.BLOCKS.getKey(this);
        return id == null ? super.toString() : "Block{" + id + "}";
    }
}
