// Stand-in for Minecraft's ResourceManager (host stub): resources are read from the classpath's
// assets/<namespace>/<path>. The game's own item models and art, which the host doesn't ship, are
// stood in for: a flat model for a registered minecraft item, and a blank 16 x 16 placeholder PNG
// for a minecraft item texture.
package net.minecraft.server.packs.resources;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import javax.imageio.ImageIO;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.ForgeRegistries;

public class ResourceManager {
    private static final String ITEM_MODELS = "models/item/", ITEM_TEXTURES = "textures/item/";

    /** open */
    public InputStream m_215595_(ResourceLocation location) throws IOException {
        String path = "assets/" + location.m_135827_() + "/" + location.m_135815_();
        InputStream in = ResourceManager.class.getClassLoader().getResourceAsStream(path);
        if (in == null && "minecraft".equals(location.m_135827_())) in = gameItemArt(location.m_135815_());
        if (in == null) throw new FileNotFoundException(location.toString());
        return in;
    }

    private static InputStream gameItemArt(String path) throws IOException {
        if (path.startsWith(ITEM_MODELS) && path.endsWith(".json")) {
            String item = path.substring(ITEM_MODELS.length(), path.length() - ".json".length());
            if (!ForgeRegistries.ITEMS.containsKey(new ResourceLocation("minecraft", item))) return null;
            String model = "{\"parent\":\"minecraft:item/generated\",\"textures\":{\"layer0\":\"minecraft:item/" + item + "\"}}";
            return new ByteArrayInputStream(model.getBytes(StandardCharsets.UTF_8));
        }
        if (!path.startsWith(ITEM_TEXTURES) || !path.endsWith(".png")) return null;
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB), "png", png);
        return new ByteArrayInputStream(png.toByteArray());
    }
}
