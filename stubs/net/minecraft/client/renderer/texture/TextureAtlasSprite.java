// Stand-in for Minecraft's TextureAtlasSprite (host stub).
package net.minecraft.client.renderer.texture;

public class TextureAtlasSprite {}
