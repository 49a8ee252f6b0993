// Stand-in for Mojang's NativeImage (host stub): a decoded image.
package com.mojang.blaze3d.platform;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import javax.imageio.ImageIO;

public class NativeImage {
    /**
     * Only the decoded image is kept and no native memory is held. The game's NativeImage must be
     * closed to free its memory.
     */
    private final BufferedImage image;

    private NativeImage(BufferedImage image) {
        this.image = image;
    }

    /** read */
    public static NativeImage m_271751_(byte[] bytes) throws IOException {
        BufferedImage img = ImageIO.read(new ByteArrayInputStream(bytes));
        if (img == null) throw new IOException("not an image");
        return new NativeImage(img);
    }
}
