// Stand-in for Minecraft's BakedQuad (host stub).
package net.minecraft.client.renderer.block.model;

public class BakedQuad {}
