// Stand-in for Minecraft's ClientLevel (host stub): the client's view of the level; its clock
// follows the server's.
package net.minecraft.client.multiplayer;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;

public class ClientLevel extends Level {
    public ClientLevel(ResourceKey<Level> dimension) {
        super(dimension, true);
    }

    @Override
    public MinecraftServer m_7654_() {
        return null;
    }

    /** Host: the server's time reaches the client. */
    public void setGameTime(long time) {
        gameTime = time;
    }
}
