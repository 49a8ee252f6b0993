/*
 * On each server player's login, reads every .json file in a locked-spell folder under the
 * server's m_6237_ directory and rewrites the crafted-spell data of the first matching scroll the
 * player carries. readLockedSpellFile parses each file into a LockedSpell or null, and
 * findMatchingStack walks two inventory lists through matches. Files are handled one by one in
 * listFiles order, which is not fixed, so two files naming the same scroll both hit one stack and
 * the later file wins.
 */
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
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.slf4j.LoggerFactory;

/**
 * On player login, scans {@code config/cc spells lib/locked/*.json} and re-stamps the
 * crafted-spell data of the first matching scroll the player currently holds.
 *
 * <p>A scroll matches if it carries crafted-spell data and its custom name equals the
 * {@code customName} of a locked-spell JSON. Matched stacks are re-stamped with the
 * {@code template} and {@code params} from the JSON. Creative-override scrolls are skipped.
 */
@Mod.EventBusSubscriber(modid = "myspellsaddon", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class LockedSpellEnforcer {

    private LockedSpellEnforcer() {}

    /** Parsed mapping from a locked-spell JSON file. */
    private record LockedSpell(String templateId, String customName, Map<String, String> params) {}

    @SubscribeEvent
    public static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;

        File lockedDir = new File(player.f_8924_.m_6237_(), "config/cc spells lib/locked");
        File[] files = lockedDir.listFiles((dir, name) -> name.toLowerCase(Locale.ROOT).endsWith(".json"));
        // listFiles returns null when the folder is missing or unreadable; that case and an empty
        // folder both end the handler.
        if (files == null || files.length == 0) return;

        for (File file : files) {
            LockedSpell locked = readLockedSpellFile(file);
            if (locked == null || locked.customName().isBlank()) continue;

            // Only one stack per file is rewritten, even if several scrolls share the name.
            ItemStack match = findMatchingStack(player, locked.customName());
            if (match == null) continue;
            // Creative-override scrolls are left alone.
            if (LockedSpellUtil.hasCreativeOverride(match)) continue;
            CraftedSpellData.write(match, locked.templateId(), new ParamValues(locked.params()));
        }
    }

    private static ItemStack findMatchingStack(ServerPlayer player, String customName) {
        // f_35974_ is searched before f_35976_, so a match in the first list hides any in the
        // second.
        for (ItemStack stack : player.m_150109_().f_35974_) {
            if (matches(stack, customName)) return stack;
        }
        for (ItemStack stack : player.m_150109_().f_35976_) {
            if (matches(stack, customName)) return stack;
        }
        return null;
    }

    private static boolean matches(ItemStack stack, String customName) {
        // All four checks must hold; the last is an exact, case-sensitive compare of the text of
        // m_41786_ against customName.
        return stack.m_41720_() == SpellMakerTemplates.scrollItem()
                && CraftedSpellData.hasData(stack)
                && stack.m_41788_()
                && stack.m_41786_().getString().equals(customName);
    }

    private static LockedSpell readLockedSpellFile(File file) {
        try (var reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
            JsonElement root = JsonParser.parseReader(reader);
            if (!root.isJsonObject()) return null;
            JsonObject obj = root.getAsJsonObject();

            String templateId = obj.has("template")
                    ? obj.get("template").getAsString() : "";
            // A missing or blank template makes the file unusable; customName may still be empty
            // here and is rejected by the caller.
            if (templateId.isBlank()) return null;

            String customName = obj.has("customName")
                    ? obj.get("customName").getAsString() : "";

            Map<String, String> params = new HashMap<>();
            if (obj.has("params") && obj.get("params").isJsonObject()) {
                for (Map.Entry<String, JsonElement> e : obj.getAsJsonObject("params").entrySet()) {
                    // A value that is not a JSON primitive can make getAsString throw; the catch
                    // then drops the whole file, not just that key.
                    params.put(e.getKey(), e.getValue().getAsString());
                }
            }
            return new LockedSpell(templateId, customName, params);
        } catch (Exception e) {
            LoggerFactory.getLogger("myspellsaddon")
                    .warn("[LockedSpellEnforcer] Failed to read {}: {}", file.getName(), e.toString());
            return null;
        }
    }
}
