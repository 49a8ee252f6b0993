/*
 * Creates the mod's single SimpleChannel and registers its packet types. Both sides accept only
 * the same protocol string. register hands out ids 0 through 5 in call order, so client and server
 * must register the same packets in the same order. A second call would continue counting from 6.
 */
package com.example.myspellsaddon.network;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.simple.SimpleChannel;

public class ModNetwork {

    /**
     * Both version checks compare against this value, so sides with different values refuse each
     * other's channel.
     */
    private static final String PROTOCOL_VERSION = "1";

    public static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
            new ResourceLocation("myspellsaddon", "main"),
            () -> PROTOCOL_VERSION,
            PROTOCOL_VERSION::equals,
            PROTOCOL_VERSION::equals
    );

    private static int packetId = 0;

    private static int nextId() {
        return packetId++;
    }

    public static void register() {
        CHANNEL.registerMessage(nextId(), SetClassCoreConfigPacket.class,
                SetClassCoreConfigPacket::encode, SetClassCoreConfigPacket::decode,
                SetClassCoreConfigPacket::handle);
        CHANNEL.registerMessage(nextId(), CraftSpellPacket.class,
                CraftSpellPacket::encode, CraftSpellPacket::decode,
                CraftSpellPacket::handle);
        CHANNEL.registerMessage(nextId(), CreateClassCoreItemPacket.class,
            CreateClassCoreItemPacket::encode, CreateClassCoreItemPacket::decode,
            CreateClassCoreItemPacket::handle);
        CHANNEL.registerMessage(nextId(), BindClassCoreSpellPacket.class,
            BindClassCoreSpellPacket::encode, BindClassCoreSpellPacket::decode,
            BindClassCoreSpellPacket::handle);
        CHANNEL.registerMessage(nextId(), SyncSpellNamesPacket.class,
            SyncSpellNamesPacket::encode, SyncSpellNamesPacket::decode,
            SyncSpellNamesPacket::handle);
        CHANNEL.registerMessage(nextId(), SyncSpellIconsPacket.class,
            SyncSpellIconsPacket::encode, SyncSpellIconsPacket::decode,
            SyncSpellIconsPacket::handle);
    }
}
