// Stand-in for Minecraft's TextureManager (host stub): textures by location.
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;

public class TextureManager {
    /**
     * Unregistered locations give null; Minecraft's loads a texture.
     */
    private final Map<ResourceLocation, AbstractTexture> textures = new HashMap<>();

    /** register */
    public void m_118495_(ResourceLocation location, AbstractTexture texture) { textures.put(location, texture); }

    /** getTexture: the texture registered at the location, or null. */
    public AbstractTexture m_118506_(ResourceLocation location) { return textures.get(location); }
}
