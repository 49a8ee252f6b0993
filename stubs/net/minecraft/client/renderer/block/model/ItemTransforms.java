// Stand-in for Minecraft's ItemTransforms (host stub).
package net.minecraft.client.renderer.block.model;

public class ItemTransforms {
    /** NO_TRANSFORMS */
    public static final ItemTransforms f_111786_ = new ItemTransforms();
}
