// Stand-in for Minecraft's client (host stub): the one client the host runs, with its player,
// level, resources, textures, item models, window, font and open screen.
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;
import java.io.File;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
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
    /** screen: the open screen, or null in game */
    public Screen f_91080_;
    /** font */
    public final Font f_91062_ = new Font();

    /** Host: a 1920 x 1080 window at GUI scale 2. */
    private final Window window = new Window(1920, 1080, 2);

    private final ResourceManager resourceManager = new ResourceManager();
    private final TextureManager textureManager = new TextureManager();
    /** Host: the baked models by model location. */
    public final Map<ResourceLocation, BakedModel> bakedModels = new HashMap<>();
    private final ItemRenderer itemRenderer = new ItemRenderer(bakedModels);
    private final BlockRenderDispatcher blockRenderer = new BlockRenderDispatcher();
    private final EntityRenderDispatcher entityRenderDispatcher = new EntityRenderDispatcher(blockRenderer);

    public Minecraft(File gameDirectory) {
        this.f_91069_ = gameDirectory;
        instance = this;
        // The client loads its resources as it starts: the entity renderers are made then.
        entityRenderDispatcher.m_6213_(resourceManager);
    }

    /** getInstance */
    public static Minecraft m_91087_() { return instance; }
    /** getResourceManager */
    public ResourceManager m_91098_() { return resourceManager; }
    /** getTextureManager */
    public TextureManager m_91097_() { return textureManager; }
    /** getItemRenderer */
    public ItemRenderer m_91291_() { return itemRenderer; }
    /** getEntityRenderDispatcher */
    public EntityRenderDispatcher m_91290_() { return entityRenderDispatcher; }
    /** getWindow */
    public Window m_91268_() { return window; }

    /** setScreen: opens the screen at the window's GUI size (null returns to the game). */
    public void m_91152_(Screen screen) {
        // Unlike the game, which calls removed on the screen being replaced, the old screen is not
        // told it is closing.
        this.f_91080_ = screen;
        if (screen != null) screen.m_6575_(this, window.m_85445_(), window.m_85446_());
    }
}
