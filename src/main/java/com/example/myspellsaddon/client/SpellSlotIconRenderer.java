package com.example.myspellsaddon.client;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.platform.NativeImage;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;

/**
 * Registers a per-spell dynamic texture at
 * {@code <spell-ns>:textures/gui/spell_icons/<spell-path>.png} built from
 * the texture of a given icon item.
 */
public final class SpellSlotIconRenderer {

	/**
	 * Spell icons are looked up under this folder in the spell's own namespace, so overwriting
	 * that location replaces the icon.
	 */
	private static final String ICON_PATH_PREFIX = "textures/gui/spell_icons/";

	private SpellSlotIconRenderer() {}

	/**
	 * Registers the icon item's texture as a dynamic texture at
	 * {@code <ns>:textures/gui/spell_icons/<path>.png} for the given spell id.
	 * Does nothing for a null or blank icon item id.
	 */
	public static void applyIcon(String exactSpellId, String iconItemId) {
		// Null or blank icon ids exit before any parsing or resource reads.
		if (iconItemId == null || iconItemId.isBlank()) return;
		try {
			// Ids without a namespace separator are skipped. For "ns:fire", the texture is
			// registered at ns:textures/gui/spell_icons/fire.png.
			int colon = exactSpellId.indexOf(':');
			if (colon < 0) return;
			String namespace = exactSpellId.substring(0, colon);
			String spellPath = exactSpellId.substring(colon + 1);
			ResourceLocation iconLoc = new ResourceLocation(namespace, ICON_PATH_PREFIX + spellPath + ".png");

			byte[] bytes = loadItemIconBytes(iconItemId);
			// Returns null when no texture can be found; the existing icon is then left as it is.
			if (bytes == null) return;
			NativeImage image = NativeImage.m_271751_(bytes);
			DynamicTexture texture = new DynamicTexture(image);
			// Registering under an existing location replaces the texture already bound there.
			Minecraft.m_91087_().m_91097_().m_118495_(iconLoc, texture);
		} catch (Exception ignored) {
			// Best-effort: any failure leaves the spell's icon unchanged.
		}
	}

	/**
	 * Reads an item's model JSON through the client resource manager to find
	 * the item's texture: either its own {@code layer0} (flat items, e.g.
	 * apples) or, failing that, the parent model's {@code particle} texture,
	 * or its first texture entry (e.g. block items, whose own models inherit
	 * from {@code minecraft:block/<block>}).
	 */
	private static byte[] loadItemIconBytes(String iconItemId) {
		try {
			ResourceLocation itemLoc = ResourceLocation.m_135820_(iconItemId);
			if (itemLoc == null) return null;
			// Item "minecraft:apple" maps to minecraft:models/item/apple.json.
			ResourceLocation modelLoc = new ResourceLocation(itemLoc.m_135827_(), "models/item/" + itemLoc.m_135815_() + ".json");
			JsonObject root = readJson(modelLoc);
			if (root == null) return null;

			// Flat item models name their sprite in layer0.
			String layer0 = textureEntry(root, "layer0");
			if (layer0 != null) {
				byte[] bytes = readTextureBytes(layer0);
				// If the layer0 file cannot be read, the parent model is tried next.
				if (bytes != null) return bytes;
			}

			// Block items' own model just inherits a parent block model;
			// use that model's particle texture instead.
			if (!root.has("parent")) return null;
			ResourceLocation parentLoc = ResourceLocation.m_135820_(root.get("parent").getAsString());
			if (parentLoc == null) return null;
			// Parent "minecraft:block/dirt" maps to minecraft:models/block/dirt.json. Only one
			// parent level is followed.
			ResourceLocation blockModelLoc = new ResourceLocation(parentLoc.m_135827_(), "models/" + parentLoc.m_135815_() + ".json");
			JsonObject blockRoot = readJson(blockModelLoc);
			if (blockRoot == null) return null;

			String particle = textureEntry(blockRoot, "particle");
			// Block models may omit particle; the first texture in the file's order is then used,
			// which may be any face.
			if (particle == null) particle = firstTextureEntry(blockRoot);
			if (particle == null) return null;
			return readTextureBytes(particle);
		} catch (RuntimeException ignored) {
			return null;
		}
	}

	private static String textureEntry(JsonObject model, String key) {
		if (!model.has("textures")) return null;
		JsonObject textures = model.getAsJsonObject("textures");
		// Only the key is checked. A value that is not a string, such as a nested object, throws,
		// and the caller's catch turns that into null.
		return textures.has(key) ? textures.get(key).getAsString() : null;
	}

	private static String firstTextureEntry(JsonObject model) {
		if (!model.has("textures")) return null;
		Set<Map.Entry<String, JsonElement>> entries = model.getAsJsonObject("textures").entrySet();
		// Gson keeps insertion order, so this is the first texture entry as written in the file.
		return entries.isEmpty() ? null : entries.iterator().next().getValue().getAsString();
	}

	private static JsonObject readJson(ResourceLocation location) {
		// Throws when the resource is missing; that case and malformed JSON both return null.
		try (InputStream in = Minecraft.m_91087_().m_91098_().m_215595_(location)) {
			String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			return JsonParser.parseString(text).getAsJsonObject();
		} catch (IOException | RuntimeException ignored) {
			return null;
		}
	}

	/**
	 * A texture reference inside a model file (e.g. {@code "minecraft:item/apple"},
	 * {@code "minecraft:block/dirt"}) is an atlas-sprite path, not a literal
	 * file path: the real file is {@code textures/<path>.png}.
	 */
	private static byte[] readTextureBytes(String textureRef) {
		ResourceLocation ref = ResourceLocation.m_135820_(textureRef);
		if (ref == null) return null;
		// Reference "minecraft:block/dirt" maps to minecraft:textures/block/dirt.png.
		ResourceLocation textureLoc = new ResourceLocation(ref.m_135827_(), "textures/" + ref.m_135815_() + ".png");
		try (InputStream in = Minecraft.m_91087_().m_91098_().m_215595_(textureLoc)) {
			return in.readAllBytes();
		} catch (IOException | RuntimeException ignored) {
			return null;
		}
	}

}
