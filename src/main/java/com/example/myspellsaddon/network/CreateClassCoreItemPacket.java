/*
 * On the server thread, builds a class core with the requested number of slots and gives it to a
 * sender with permission level 2. If the inventory has no room for it, the core is dropped at the
 * player instead.
 */
package com.example.myspellsaddon.network;

import com.example.myspellsaddon.item.ClassCoreItem;
import com.example.myspellsaddon.registry.ModItems;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.NetworkEvent;

/**
 * Client to server: make a class core with a number of spell slots and give it to the sender.
 */
public class CreateClassCoreItemPacket {

    private final int slots;

    public CreateClassCoreItemPacket(int slots) {
        this.slots = slots;
    }

    public static void encode(CreateClassCoreItemPacket pkt, FriendlyByteBuf buf) {
        buf.m_130130_(pkt.slots);
    }

    public static CreateClassCoreItemPacket decode(FriendlyByteBuf buf) {
        return new CreateClassCoreItemPacket(buf.m_130242_());
    }

    public static void handle(CreateClassCoreItemPacket pkt, Supplier<NetworkEvent.Context> ctxSupplier) {
        NetworkEvent.Context ctx = ctxSupplier.get();
        ctx.enqueueWork(() -> {
            ServerPlayer player = ctx.getSender();
            if (player == null || !player.m_20310_(2)) return;
            // The slot count is clamped to 1..15, so 0 gives 1 slot and 40 gives 15.
            ItemStack core = ClassCoreItem.create(ModItems.CLASS_CORE.get(), Math.max(1, Math.min(15, pkt.slots)));
            // When the inventory cannot take the stack, it is dropped in the world at the player
            // rather than lost.
            if (!player.m_150109_().m_36054_(core)) {
                player.m_36176_(core, false);
            }
        });
        ctx.setPacketHandled(true);
    }
}
