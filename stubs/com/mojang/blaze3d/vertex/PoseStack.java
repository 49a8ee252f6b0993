// Stand-in for Mojang's PoseStack (host stub): the transform stack of a draw. No rendering: only
// its depth is kept, so a pop without a push fails as in the game.
package com.mojang.blaze3d.vertex;

import org.joml.Quaternionf;

public class PoseStack {
    /**
     * Only the depth is tracked. Translate, scale and mulPose change nothing here, while in the
     * game they change the top pose matrix.
     */
    private int depth;

    /** pushPose */
    public void m_85836_() {
        depth++;
    }

    /** popPose */
    public void m_85849_() {
        if (depth == 0) throw new IllegalStateException("popPose without pushPose");
        depth--;
    }

    /** translate (double) */
    public void m_85837_(double x, double y, double z) {}

    /** translate (float) */
    public void m_252880_(float x, float y, float z) {}

    /** scale */
    public void m_85841_(float x, float y, float z) {}

    /** mulPose */
    public void m_252781_(Quaternionf rotation) {}
}
