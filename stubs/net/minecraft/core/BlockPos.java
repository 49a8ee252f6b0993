// Stand-in for Minecraft's BlockPos (host stub).
package net.minecraft.core;

import net.minecraft.world.phys.Vec3;

public class BlockPos extends Vec3i {
    public BlockPos(int x, int y, int z) {
        super(x, y, z);
    }

    /** containing */
    public static BlockPos m_274561_(double x, double y, double z) {
        return new BlockPos((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
    }

    /** containing(position) */
    public static BlockPos m_274446_(Vec3 pos) {
        return m_274561_(pos.f_82479_, pos.f_82480_, pos.f_82481_);
    }

    /** above */
    public BlockPos m_7494_() { return new BlockPos(m_123341_(), m_123342_() + 1, m_123343_()); }
    /** below */
    public BlockPos m_7495_() { return new BlockPos(m_123341_(), m_123342_() - 1, m_123343_()); }
}
