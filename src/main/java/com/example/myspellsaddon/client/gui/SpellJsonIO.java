/*
 * Reads and writes spell JSON files shaped as {template, customName, params} in one folder, and
 * lists that folder for SpellFilePickerScreen. Every file operation goes through
 * sharedSpellsDirectory, which creates the folder when it is missing before any listing or
 * writing. export reports write errors as a null result, and readSpellFile returns null for any
 * error while reading.
 */
package com.example.myspellsaddon.client.gui;

import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

/**
 * Import/export of spells as .json files. Each spell -- template id, custom name and
 * its parameters -- is saved as its own self-contained file inside the shared library
 * folder, from which any spell of the same template can be filled in.
 */
final class SpellJsonIO {

    /**
     * Keys of the JSON object. Changing one makes existing files load with that field empty, or
     * with an empty params map.
     */
    private static final String TEMPLATE_KEY = "template";
    private static final String NAME_KEY = "customName";
    private static final String PARAMS_KEY = "params";

    private SpellJsonIO() {}

    /**
     * Result of readSpellFile: missing template or name fields come back as "", and missing params
     * as an empty map.
     */
    record ImportedSpell(String templateId, String customName, Map<String, String> params) {}

    /** Writes the spell to the shared library folder and returns the file written, or null on failure. */
    static File export(String templateId, String customName, Map<String, String> params) {
        // The file name comes from the custom name, or from the template id when the name is null
        // or blank. Disallowed characters are dropped, so "Fire/Bolt!" becomes "FireBolt", and a
        // name with no allowed characters falls back to "spell". Two spells that reduce to the
        // same name write the same file, the later replacing the earlier.
        String base = customName == null || customName.isBlank() ? templateId : customName;
        String sanitized = base.replaceAll("[^a-zA-Z0-9_\\- ]", "").trim();
        if (sanitized.isBlank()) {
            sanitized = "spell";
        }

        File file = new File(sharedSpellsDirectory(), sanitized + ".json");
        JsonObject root = new JsonObject();
        root.addProperty(TEMPLATE_KEY, templateId);
        // A null name is stored as an empty string, so reading always finds a string.
        root.addProperty(NAME_KEY, customName == null ? "" : customName);
        JsonObject paramsJson = new JsonObject();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            paramsJson.addProperty(entry.getKey(), entry.getValue());
        }
        root.add(PARAMS_KEY, paramsJson);

        Gson gson = new GsonBuilder().setPrettyPrinting().create();
        // Written as UTF-8 to match readSpellFile's decoding.
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
            gson.toJson(root, writer);
            return file;
        } catch (IOException e) {
            return null;
        }
    }

    /** Opens the shared library browser; the picked file comes back via {@code onLoaded}. */
    static void importSpell(Screen parent, SpellMakerTemplate expectedTemplate, Consumer<ImportedSpell> onLoaded) {
        Minecraft.m_91087_().m_91152_(new SpellFilePickerScreen(parent, expectedTemplate, onLoaded));
    }

    /** Lists the .json files in the shared library folder, newest first. */
    static File[] listSpellFiles() {
        // Matches on the lowercased name so ".JSON" files are listed too. listFiles gives null
        // when the path cannot be listed, and that becomes an empty array.
        File[] files = sharedSpellsDirectory().listFiles((dir, name) -> name.toLowerCase(Locale.ROOT).endsWith(".json"));
        if (files == null) {
            return new File[0];
        }
        // Newest modification time first.
        Arrays.sort(files, Comparator.comparingLong(File::lastModified).reversed());
        return files;
    }

    /**
     * Any failure makes the whole read return null rather than a partial spell: a missing file,
     * malformed JSON, or a param value that getAsString cannot turn into text, such as a nested
     * object. A params entry that is not an object is ignored.
     */
    static ImportedSpell readSpellFile(File file) {
        try (InputStreamReader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
            JsonElement root = JsonParser.parseReader(reader);
            if (!root.isJsonObject()) {
                return null;
            }
            JsonObject obj = root.getAsJsonObject();
            String templateId = obj.has(TEMPLATE_KEY) ? obj.get(TEMPLATE_KEY).getAsString() : "";
            String customName = obj.has(NAME_KEY) ? obj.get(NAME_KEY).getAsString() : "";
            Map<String, String> params = new HashMap<>();
            if (obj.has(PARAMS_KEY) && obj.get(PARAMS_KEY).isJsonObject()) {
                for (Map.Entry<String, JsonElement> entry : obj.getAsJsonObject(PARAMS_KEY).entrySet()) {
                    params.put(entry.getKey(), entry.getValue().getAsString());
                }
            }
            return new ImportedSpell(templateId, customName, params);
        } catch (Exception ignored) {
            return null;
        }
    }

    static File sharedSpellsDirectory() {
        // The path is relative to f_91069_ and is created on demand, so callers can list or write
        // without checking for it.
        File dir = new File(Minecraft.m_91087_().f_91069_, "config/cc spells lib");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }
}
