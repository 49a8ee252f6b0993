// Stand-in for Minecraft's client (host stub): the one client the host runs, with its player,
// level, resources, textures and item models.
package net.minecraft.client;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;

public class Minecraft {
    private static Minecraft instance;

    /** gameDirectory */
    public final File f_91069_;
    /** player */
    public LocalPlayer f_91074_;
    /** level */
    public ClientLevel f_91073_;

    private final ResourceManager resourceManager = new ResourceManager();
    private final TextureManager textureManager = new TextureManager();
    /** Host: the baked models by model location. */
    public final Map<ResourceLocation, BakedModel> bakedModels = new HashMap<>();
    private final ItemRenderer itemRenderer = new ItemRenderer(bakedModels);

    public Minecraft(File gameDirectory) {
        this.f_91069_ = gameDirectory;
        instance = this;
    }

    /** getInstance */
    public static Minecraft m_91087_() { return instance; }
    /** getResourceManager */
    public ResourceManager m_91098_() { return resourceManager; }
    /** getTextureManager */
    public TextureManager m_91097_() { return textureManager; }
    /** getItemRenderer */
    public ItemRenderer m_91291_() { return itemRenderer; }
}
