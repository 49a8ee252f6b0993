// Stand-in for Minecraft's ServerLevelAccessor (host stub).
package net.minecraft.world.level;

import net.minecraft.server.level.ServerLevel;

public interface ServerLevelAccessor {
    /** getLevel */
    ServerLevel m_6018_();
}
