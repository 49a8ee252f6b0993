// Stand-in for Forge's PacketDistributor (host stub): which connected players a message goes to.
package net.minecraftforge.network;

import java.util.List;
import java.util.function.Function;
import java.util.function.Supplier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.simple.SimpleChannel;

/**
 * Only ALL and PLAYER exist here; Forge also defines other distributors such as TRACKING_ENTITY
 * and NEAR.
 */
public final class PacketDistributor<T> {
    public static final PacketDistributor<Void> ALL = new PacketDistributor<>(v -> SimpleChannel.connectedPlayers());
    public static final PacketDistributor<ServerPlayer> PLAYER = new PacketDistributor<>(p -> List.of(p));

    private final Function<T, List<ServerPlayer>> targets;

    private PacketDistributor(Function<T, List<ServerPlayer>> targets) {
        this.targets = targets;
    }

    public PacketTarget noArg() {
        return new PacketTarget(() -> targets.apply(null));
    }

    public PacketTarget with(Supplier<T> arg) {
        return new PacketTarget(() -> targets.apply(arg.get()));
    }

    public static final class PacketTarget {
        private final Supplier<List<ServerPlayer>> players;

        PacketTarget(Supplier<List<ServerPlayer>> players) {
            this.players = players;
        }

        /** Host only: the players this target names. */
        public List<ServerPlayer> players() {
            return players.get();
        }
    }
}
