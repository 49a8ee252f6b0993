// Stand-in for Minecraft's MultiBufferSource (host stub): where a draw would put its vertices.
package net.minecraft.client.renderer;

/**
 * Has no getBuffer, unlike Minecraft's.
 */
public interface MultiBufferSource {}
