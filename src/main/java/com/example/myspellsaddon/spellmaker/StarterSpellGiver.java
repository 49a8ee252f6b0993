package com.example.myspellsaddon.spellmaker;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.slf4j.LoggerFactory;

/**
 * On the very first login to the world, scans
 * {@code config/cc spells lib/starter/*.json} and crafts each listed spell
 * straight into the joining player's inventory. Mirrors {@link LockedSpellEnforcer}
 * in structure but is gated by a {@link StarterSpellRecord} flag so it fires once per player.
 *
 * <p>Each JSON file holds {@code template}, {@code customName} and {@code params}.
 */
@Mod.EventBusSubscriber(modid = "myspellsaddon", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class StarterSpellGiver {

    private StarterSpellGiver() {}

    /** Parsed mapping from a starter-spell JSON file. */
    private record StarterSpell(String templateId, String customName, Map<String, String> params) {}

    @SubscribeEvent
    public static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // Players already flagged are skipped, so removing starter files later does not affect
        // them.
        if (StarterSpellRecord.hasReceived(player)) return;

        // Mark first so the hand-out runs at most once, even if some files fail.
        StarterSpellRecord.markReceived(player);

        File starterDir = new File(player.f_8924_.m_6237_(), "config/cc spells lib/starter");
        File[] files = starterDir.listFiles((dir, name) -> name.toLowerCase(Locale.ROOT).endsWith(".json"));
        // A missing or unreadable directory gives null; either way the flag stays set and nothing
        // is given.
        if (files == null || files.length == 0) return;

        for (File file : files) {
            StarterSpell spell = readStarterSpellFile(file);
            if (spell == null) continue;
            // Always crafts at level 1, with no icon and no creative override, so locked-spell
            // files may later re-stamp these scrolls.
            String givenId = ScrollCrafting.craftAndGive(player, spell.templateId(), spell.params(), spell.customName(), 1);
            // Null covers an unknown template, a missing scroll item and an exhausted pool slot,
            // not only the two causes named in the log.
            if (givenId == null) {
                LoggerFactory.getLogger("myspellsaddon").warn(
                        "[StarterSpellGiver] Skipped {} for {} — template '{}' not found or no scroll item registered",
                        file.getName(), player.m_36316_().getName(), spell.templateId());
            }
        }
    }

    private static StarterSpell readStarterSpellFile(File file) {
        try (var reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
            JsonElement root = JsonParser.parseReader(reader);
            if (!root.isJsonObject()) return null;
            JsonObject obj = root.getAsJsonObject();

            String templateId = obj.has("template")
                    ? obj.get("template").getAsString() : "";
            // A missing or blank template rejects the file; customName may be blank, giving an
            // unnamed scroll.
            if (templateId.isBlank()) return null;

            String customName = obj.has("customName")
                    ? obj.get("customName").getAsString() : "";

            Map<String, String> params = new HashMap<>();
            if (obj.has("params") && obj.get("params").isJsonObject()) {
                for (Map.Entry<String, JsonElement> e : obj.getAsJsonObject("params").entrySet()) {
                    params.put(e.getKey(), e.getValue().getAsString());
                }
            }
            return new StarterSpell(templateId, customName, params);
        } catch (Exception e) {
            LoggerFactory.getLogger("myspellsaddon").warn(
                    "[StarterSpellGiver] Failed to read {}: {}", file.getName(), e.toString());
            return null;
        }
    }
}
