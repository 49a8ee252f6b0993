/*
 * Server-to-client packet that carries a map from spell id to custom name, built in the same way
 * as the icon sync. single turns a null name into an empty string. Names are written with the same
 * numeric argument, 64, that CraftSpellPacket uses for customName. On the client, handle stores
 * the map in ClientSpellNameCache unless Minecraft.m_91087_().f_91074_ is null.
 */
package com.example.myspellsaddon.network;

import com.example.myspellsaddon.spellmaker.ClientSpellNameCache;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

public class SyncSpellNamesPacket {

    private final Map<String, String> names; // exactSpellId -> custom name

    /**
     * Keeps the given map reference as is.
     */
    public SyncSpellNamesPacket(Map<String, String> names) {
        this.names = names;
    }

    /** Single-entry convenience factory. */
    public static SyncSpellNamesPacket single(String exactSpellId, String customName) {
        Map<String, String> map = new HashMap<>();
        map.put(exactSpellId, customName == null ? "" : customName);
        return new SyncSpellNamesPacket(map);
    }

    /**
     * Ids and names use different numeric arguments (128 and 64), and decode must read each with
     * the same one.
     */
    public static void encode(SyncSpellNamesPacket pkt, FriendlyByteBuf buf) {
        buf.writeInt(pkt.names.size());
        for (Map.Entry<String, String> e : pkt.names.entrySet()) {
            buf.m_130072_(e.getKey(), 128);
            buf.m_130072_(e.getValue(), 64);
        }
    }

    public static SyncSpellNamesPacket decode(FriendlyByteBuf buf) {
        int count = buf.readInt();
        Map<String, String> names = new HashMap<>();
        for (int i = 0; i < count; i++) {
            String id   = buf.m_130136_(128);
            String name = buf.m_130136_(64);
            names.put(id, name);
        }
        return new SyncSpellNamesPacket(names);
    }

    public static void handle(SyncSpellNamesPacket pkt, Supplier<NetworkEvent.Context> ctxSupplier) {
        NetworkEvent.Context ctx = ctxSupplier.get();
        ctx.enqueueWork(() -> {
            if (Minecraft.m_91087_().f_91074_ == null) {
                return; // not in a world
            }
            // Names that arrive while the check above returns early are discarded, not queued.
            ClientSpellNameCache.putAll(pkt.names);
        });
        ctx.setPacketHandled(true);
    }
}
