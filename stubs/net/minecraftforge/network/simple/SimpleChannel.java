// Stand-in for Forge's SimpleChannel (host stub): a loopback between the host's one client and its
// server. Messages are encoded to bytes, queued, and decoded and handled when the host delivers them.
package net.minecraftforge.network.simple;

import java.util.*;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

public class SimpleChannel {
    private record Codec<M>(Class<M> type, BiConsumer<M, FriendlyByteBuf> encoder, Function<FriendlyByteBuf, M> decoder,
                            BiConsumer<M, Supplier<NetworkEvent.Context>> handler) {}

    private record Pending(SimpleChannel channel, int id, FriendlyByteBuf body, NetworkDirection direction, ServerPlayer player) {}

    /** The players whose client is connected; set by the host. */
    private static final List<ServerPlayer> CONNECTED = new ArrayList<>();
    private static final Deque<Pending> QUEUE = new ArrayDeque<>();

    private final ResourceLocation name;
    private final Map<Integer, Codec<?>> byId = new HashMap<>();
    private final Map<Class<?>, Integer> idOf = new HashMap<>();

    public SimpleChannel(ResourceLocation name, String version, Predicate<String> clientAccepts, Predicate<String> serverAccepts) {
        // Forge tests these predicates against the other side's version when connecting. This stub
        // tests only its own version, when the channel is built, and throws there.
        if (!clientAccepts.test(version) || !serverAccepts.test(version)) throw new IllegalStateException("version refused: " + name);
        this.name = name;
    }

    public <M> void registerMessage(int index, Class<M> type, BiConsumer<M, FriendlyByteBuf> encoder,
                                    Function<FriendlyByteBuf, M> decoder, BiConsumer<M, Supplier<NetworkEvent.Context>> handler) {
        if (byId.containsKey(index) || idOf.containsKey(type)) throw new IllegalStateException("message registered twice: " + type);
        byId.put(index, new Codec<>(type, encoder, decoder, handler));
        idOf.put(type, index);
    }

    public <M> void send(PacketDistributor.PacketTarget target, M message) {
        for (ServerPlayer player : target.players()) {
            if (CONNECTED.contains(player)) enqueue(message, NetworkDirection.PLAY_TO_CLIENT, player);
        }
    }

    /** From the host's one client, whose player is the one that joined last. */
    public <M> void sendToServer(M message) {
        if (!CONNECTED.isEmpty()) enqueue(message, NetworkDirection.PLAY_TO_SERVER, CONNECTED.get(CONNECTED.size() - 1));
    }

    @SuppressWarnings("unchecked")
    private <M> void enqueue(M message, NetworkDirection direction, ServerPlayer player) {
        Integer id = idOf.get(message.getClass());
        if (id == null) throw new IllegalArgumentException("Unregistered message " + message.getClass().getName() + " on " + name);
        FriendlyByteBuf body = new FriendlyByteBuf();
        ((Codec<M>) byId.get(id)).encoder().accept(message, body);
        QUEUE.add(new Pending(this, id, body, direction, player));
    }

    @SuppressWarnings("unchecked")
    private <M> void handle(Pending p) {
        Codec<M> codec = (Codec<M>) byId.get(p.id());
        M decoded = codec.decoder().apply(p.body());
        NetworkEvent.Context ctx = new NetworkEvent.Context(p.direction(),
                p.direction() == NetworkDirection.PLAY_TO_SERVER ? p.player() : null);
        codec.handler().accept(decoded, () -> ctx);
    }

    /** Host only: the connected players. */
    public static List<ServerPlayer> connectedPlayers() {
        return List.copyOf(CONNECTED);
    }

    /** Host only: a player's client connects or leaves. */
    public static void connect(ServerPlayer player, boolean connected) {
        if (connected) CONNECTED.add(player); else CONNECTED.remove(player);
    }

    /** Host only: delivers every queued message, including ones queued while delivering. */
    public static int deliverAll() {
        int n = 0;
        for (Pending p; (p = QUEUE.poll()) != null; n++) p.channel().handle(p);
        return n;
    }

    /** Host only: drops undelivered messages and connections. */
    public static void reset() {
        QUEUE.clear();
        CONNECTED.clear();
    }
}
