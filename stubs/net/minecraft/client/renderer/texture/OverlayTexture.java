// Stand-in for Minecraft's OverlayTexture (host stub): packed overlay coordinates.
package net.minecraft.client.renderer.texture;

public class OverlayTexture {
    /** NO_OVERLAY: pack(0, 10) */
    public static final int f_118083_ = 10 << 16;

    private OverlayTexture() {}
}
