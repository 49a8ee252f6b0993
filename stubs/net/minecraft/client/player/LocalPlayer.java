// Stand-in for Minecraft's LocalPlayer (host stub): the client's player. The host's loopback shares
// the server player's inventory with it, as syncing would.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;

public class LocalPlayer extends Player {
    /** Host: the game mode the server last sent: creative, or survival. */
    public boolean creative;

    public LocalPlayer(ClientLevel level, GameProfile profile, Inventory inventory, boolean creative) {
        super(level, profile, inventory);
        this.creative = creative;
    }

    @Override
    public boolean m_7500_() {
        return creative;
    }
}
