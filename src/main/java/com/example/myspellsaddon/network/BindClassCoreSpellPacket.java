/*
 * Carries a slot index, a spell id and a spell level from a client. On the server thread it writes
 * that spell into the matching slot of the class core the sender holds. It does so only for a
 * sender with permission level 2 and a spell id the registry knows. heldClassCore is shared with
 * SetClassCoreConfigPacket, which finds the held core the same way.
 */
package com.example.myspellsaddon.network;

import com.example.myspellsaddon.item.ClassCoreItem;

import io.redspace.ironsspellbooks.api.registry.SpellRegistry;
import io.redspace.ironsspellbooks.api.spells.AbstractSpell;
import io.redspace.ironsspellbooks.api.spells.ISpellContainer;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.NetworkEvent;

/**
 * Client to server: put a spell, at a level, into one slot of the class core the sender holds.
 */
public class BindClassCoreSpellPacket {

    private final int slot;
    private final String spellId;
    private final int spellLevel;

    public BindClassCoreSpellPacket(int slot, String spellId, int spellLevel) {
        this.slot = slot;
        this.spellId = spellId;
        this.spellLevel = spellLevel;
    }

    /**
     * The write order must match decode: slot as a var int, spell id as a string of at most 256
     * characters, then level as a var int.
     */
    public static void encode(BindClassCoreSpellPacket pkt, FriendlyByteBuf buf) {
        buf.m_130130_(pkt.slot);
        buf.m_130072_(pkt.spellId, 256);
        buf.m_130130_(pkt.spellLevel);
    }

    public static BindClassCoreSpellPacket decode(FriendlyByteBuf buf) {
        return new BindClassCoreSpellPacket(buf.m_130242_(), buf.m_130136_(256), buf.m_130242_());
    }

    public static void handle(BindClassCoreSpellPacket pkt, Supplier<NetworkEvent.Context> ctxSupplier) {
        NetworkEvent.Context ctx = ctxSupplier.get();
        ctx.enqueueWork(() -> {
            ServerPlayer player = ctx.getSender();
            // A sender without permission level 2 is ignored, and nothing is sent back.
            if (player == null || !player.m_20310_(2)) return;
            ItemStack core = heldClassCore(player);
            AbstractSpell spell = SpellRegistry.getSpell(pkt.spellId);
            // An unknown id resolves to the registry's none spell, which is dropped like a missing
            // core.
            if (core == null || spell == SpellRegistry.none()) return;
            ISpellContainer container = ISpellContainer.get(core);
            // A level below 1 is raised to 1, so 0 or -5 become 1. The slot index is passed on as
            // sent.
            container.addSpellAtIndex(spell, Math.max(1, pkt.spellLevel), pkt.slot, false, core);
        });
        // Marked handled at once; the queued work runs later on the server thread.
        ctx.setPacketHandled(true);
    }

    /** The class core in the sender's main hand, else off hand, else null. */
    static ItemStack heldClassCore(ServerPlayer player) {
        // When both hands hold a class core, the main hand's is used.
        if (player.m_21205_().m_41720_() instanceof ClassCoreItem) return player.m_21205_();
        if (player.m_21206_().m_41720_() instanceof ClassCoreItem) return player.m_21206_();
        return null;
    }
}
