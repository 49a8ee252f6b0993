package com.example.myspellsaddon.spellmaker;

import com.example.myspellsaddon.network.ModNetwork;
import com.example.myspellsaddon.network.SyncSpellIconsPacket;
import com.example.myspellsaddon.network.SyncSpellNamesPacket;

import java.util.Map;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;

/**
 * Server-side event hooks that keep the spell-name sync system in sync:
 *
 * <ul>
 *   <li>On login: push all known custom names + icons to the joining player.</li>
 * </ul>
 */
@Mod.EventBusSubscriber(modid = "myspellsaddon", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class SpellNameSyncEvents {

    private SpellNameSyncEvents() {}

    @SubscribeEvent
    public static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // The registry always resolves through the overworld, so the player's current dimension
        // does not matter.
        net.minecraft.server.level.ServerLevel level = player.m_284548_();

        // Push all custom names so the player's client cache is populated immediately.
        Map<String, String> names = GlobalSpellRegistry.allCustomNames(level);
        // An empty map sends nothing, so a world with no named spells costs the login no packet.
        if (!names.isEmpty()) {
            // Sent only to the joining player; the client merges it into its cache, and entries
            // absent from the map are not removed.
            ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                    new SyncSpellNamesPacket(names));
        }

        // Push all spell icons so the player's client cache is populated immediately.
        Map<String, String> icons = GlobalSpellRegistry.allSpellIcons(level);
        if (!icons.isEmpty()) {
            ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                    new SyncSpellIconsPacket(icons));
        }
    }
}
