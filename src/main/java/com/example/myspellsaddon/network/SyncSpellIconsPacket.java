/*
 * Server-to-client packet that carries a map from spell id to icon item id. single builds a
 * one-entry map and turns a null icon into an empty string. The wire format is an int count
 * followed by id/icon string pairs. On the client, handle stores the whole map in
 * ClientSpellIconCache and then calls SpellSlotIconRenderer.applyIcon for each entry.
 */
package com.example.myspellsaddon.network;

import com.example.myspellsaddon.client.SpellSlotIconRenderer;
import com.example.myspellsaddon.spellmaker.ClientSpellIconCache;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

public class SyncSpellIconsPacket {

    private final Map<String, String> icons; // exactSpellId -> iconItemRegistryName

    /**
     * Keeps the given map reference; encode and handle iterate over it.
     */
    public SyncSpellIconsPacket(Map<String, String> icons) {
        this.icons = icons;
    }

    public static SyncSpellIconsPacket single(String exactSpellId, String iconItemId) {
        Map<String, String> map = new HashMap<>();
        map.put(exactSpellId, iconItemId == null ? "" : iconItemId);
        return new SyncSpellIconsPacket(map);
    }

    /**
     * The count and the string arguments must match decode, which reads pairs under the same
     * numeric arguments.
     */
    public static void encode(SyncSpellIconsPacket pkt, FriendlyByteBuf buf) {
        buf.writeInt(pkt.icons.size());
        for (Map.Entry<String, String> e : pkt.icons.entrySet()) {
            buf.m_130072_(e.getKey(), 128);
            buf.m_130072_(e.getValue(), 128);
        }
    }

    public static SyncSpellIconsPacket decode(FriendlyByteBuf buf) {
        int count = buf.readInt();
        Map<String, String> icons = new HashMap<>();
        for (int i = 0; i < count; i++) {
            String id = buf.m_130136_(128);
            String icon = buf.m_130136_(128);
            icons.put(id, icon);
        }
        return new SyncSpellIconsPacket(icons);
    }

    public static void handle(SyncSpellIconsPacket pkt, Supplier<NetworkEvent.Context> ctxSupplier) {
        NetworkEvent.Context ctx = ctxSupplier.get();
        ctx.enqueueWork(() -> {
            // An update that arrives in this state is dropped, not held for later.
            if (Minecraft.m_91087_().f_91074_ == null) {
                return; // not in a world
            }
            // The cache is filled with the whole map before any entry is applied to the renderer.
            ClientSpellIconCache.putAll(pkt.icons);
            for (Map.Entry<String, String> e : pkt.icons.entrySet()) {
                SpellSlotIconRenderer.applyIcon(e.getKey(), e.getValue());
            }
        });
        ctx.setPacketHandled(true);
    }
}
