// Stand-in for Minecraft's BlockState (host stub): one state per block.
package net.minecraft.world.level.block.state;

import net.minecraft.world.level.block.Block;

public class BlockState {
    private final Block block;

    public BlockState(Block block) {
        this.block = block;
    }

    /** getBlock */
    public Block m_60734_() { return block; }
    /** isAir */
    public boolean m_60795_() { return block.isAir(); }
    /** is */
    public boolean m_60713_(Block b) { return block == b; }

    @Override
    public String toString() { return block.toString(); }
}
