// Stand-in for Minecraft's ServerPlayer (host stub): a joined player on the host's server.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;

public class ServerPlayer extends Player {
    /** server */
    public final MinecraftServer f_8924_;
    private final int permissionLevel;
    /** Host: the game mode, as the /gamemode command sets it: creative, or survival. */
    public boolean creative;
    /** Host: messages shown to this player. */
    public final List<String> messages = new ArrayList<>();

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile, int permissionLevel) {
        super(level, profile, new Inventory());
        this.f_8924_ = server;
        this.permissionLevel = permissionLevel;
    }

    /** serverLevel */
    public ServerLevel m_284548_() { return (ServerLevel) m_9236_(); }

    /** hasPermissions */
    public boolean m_20310_(int level) { return permissionLevel >= level; }

    @Override
    public boolean m_7500_() { return creative; }

    /** Host: what the game's player data keeps of this player: inventory, selected slot and game mode. */
    public CompoundTag saveData() {
        CompoundTag data = new CompoundTag();
        data.m_128365_("Inventory", m_150109_().save());
        data.m_128405_("SelectedItemSlot", m_150109_().f_35977_);
        data.m_128379_("Creative", creative);
        return data;
    }

    /** Host: restores what {@link #saveData} kept. */
    public void loadData(CompoundTag data) {
        m_150109_().load(data.m_128437_("Inventory", Tag.TAG_COMPOUND));
        m_150109_().f_35977_ = data.m_128451_("SelectedItemSlot");
        creative = data.m_128471_("Creative");
    }

    /**
     * The action-bar flag is ignored; every message lands in one list.
     */
    @Override
    public void m_5661_(Component message, boolean actionBar) { messages.add(message.getString()); }
}
