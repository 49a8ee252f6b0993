/*
 * Carries every setting of one class core slot: resource kind, amount, cooldown, item cost and
 * pool values. On the server it applies them through ClassCoreItem.configureSlot to the core the
 * sender holds, found by BindClassCoreSpellPacket.heldClassCore. All fields travel whatever the
 * resource kind, so one wire layout serves each kind.
 */
package com.example.myspellsaddon.network;

import com.example.myspellsaddon.item.ClassCoreItem;
import com.example.myspellsaddon.item.ClassCoreResource;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.NetworkEvent;

/**
 * Client to server: set one slot's settings on the class core the sender holds.
 */
public class SetClassCoreConfigPacket {

    private final int slot;
    private final ClassCoreResource resource;
    private final float amount;
    private final int cooldownTicks;
    private final String itemId;
    private final int itemAmount;
    private final float poolCostPerCast;
    private final float poolMax;

    public SetClassCoreConfigPacket(int slot, ClassCoreResource resource, float amount, int cooldownTicks,
                                    String itemId, int itemAmount, float poolCostPerCast, float poolMax) {
        this.slot = slot;
        this.resource = resource;
        this.amount = amount;
        this.cooldownTicks = cooldownTicks;
        // A null item id is stored as an empty string, so encode always has a string to write.
        this.itemId = itemId == null ? "" : itemId;
        this.itemAmount = itemAmount;
        this.poolCostPerCast = poolCostPerCast;
        this.poolMax = poolMax;
    }

    public static void encode(SetClassCoreConfigPacket pkt, FriendlyByteBuf buf) {
        buf.m_130130_(pkt.slot);
        // The resource goes out as its ordinal, and decode indexes values() with it. Client and
        // server must share the enum's order, and an ordinal outside the enum's range throws
        // during decode.
        buf.m_130130_(pkt.resource.ordinal());
        buf.writeFloat(pkt.amount);
        buf.m_130130_(pkt.cooldownTicks);
        buf.m_130072_(pkt.itemId, 256);
        buf.m_130130_(pkt.itemAmount);
        buf.writeFloat(pkt.poolCostPerCast);
        buf.writeFloat(pkt.poolMax);
    }

    public static SetClassCoreConfigPacket decode(FriendlyByteBuf buf) {
        // Java evaluates arguments left to right, so these reads happen in constructor order. That
        // order matches encode: slot, resource, amount, cooldown, item id, item amount, pool cost,
        // pool max.
        return new SetClassCoreConfigPacket(buf.m_130242_(), ClassCoreResource.values()[buf.m_130242_()], buf.readFloat(),
                buf.m_130242_(), buf.m_130136_(256), buf.m_130242_(), buf.readFloat(), buf.readFloat());
    }

    public static void handle(SetClassCoreConfigPacket pkt, Supplier<NetworkEvent.Context> ctxSupplier) {
        NetworkEvent.Context ctx = ctxSupplier.get();
        ctx.enqueueWork(() -> {
            ServerPlayer player = ctx.getSender();
            // The same permission level 2 check as the other class core packets; any other sender
            // is ignored.
            if (player == null || !player.m_20310_(2)) return;
            ItemStack core = BindClassCoreSpellPacket.heldClassCore(player);
            if (core == null) return;
            // The values are passed as sent, with no clamping here, so any range limits are left
            // to configureSlot.
            ClassCoreItem.configureSlot(core, pkt.slot, pkt.resource, pkt.amount, pkt.cooldownTicks,
                    new ClassCoreItem.ItemCostConfig(pkt.itemId, pkt.itemAmount), pkt.poolCostPerCast, pkt.poolMax);
        });
        ctx.setPacketHandled(true);
    }
}
