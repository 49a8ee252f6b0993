// Stand-in for Minecraft's MinecraftServer (host stub): one overworld, its players, their saved data and its folder.
package net.minecraft.server;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.nbt.NbtIo;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

public class MinecraftServer {
    private final File serverDirectory;
    private final ServerLevel overworld;
    private final List<ServerPlayer> players = new ArrayList<>();
    private int tickCount;

    public MinecraftServer(File serverDirectory) {
        this.serverDirectory = serverDirectory;
        this.overworld = new ServerLevel(this, Level.f_46428_, new File(serverDirectory, "world/data"));
    }

    /** getServerDirectory */
    public File m_6237_() { return serverDirectory; }
    /** overworld */
    public ServerLevel m_129783_() { return overworld; }

    /** Host: the joined players. */
    public List<ServerPlayer> getPlayerList() { return players; }

    /** Host: one server tick of every level. */
    public void tick() {
        tickCount++;
        overworld.tick();
    }

    /** Host: writes the levels' saved data and the joined players' data. */
    public void save() {
        overworld.m_8895_().m_78151_();
        for (ServerPlayer player : players) savePlayer(player);
    }

    private File playerFile(ServerPlayer player) {
        return new File(serverDirectory, "world/playerdata/" + player.m_20148_() + ".dat");
    }

    /** Host: writes the player's data to the world's playerdata folder. */
    public void savePlayer(ServerPlayer player) {
        try {
            // Written uncompressed, whereas Minecraft gzips player data files.
            NbtIo.write(player.saveData(), playerFile(player));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Host: restores the data of a player the world has seen; a new player keeps its fresh state. */
    public void loadPlayer(ServerPlayer player) {
        File file = playerFile(player);
        if (!file.exists()) return;
        try {
            player.loadData(NbtIo.read(file));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
