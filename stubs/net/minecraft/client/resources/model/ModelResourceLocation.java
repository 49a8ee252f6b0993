// Stand-in for Minecraft's ModelResourceLocation (host stub): a model id with a variant.
package net.minecraft.client.resources.model;

import java.util.Objects;
import net.minecraft.resources.ResourceLocation;

public class ModelResourceLocation extends ResourceLocation {
    private final String variant;

    public ModelResourceLocation(ResourceLocation id, String variant) {
        super(id.m_135827_(), id.m_135815_());
        // The variant is kept as given; Minecraft lowercases it.
        this.variant = variant;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ModelResourceLocation m && super.equals(o) && m.variant.equals(variant);
    }

    @Override
    public int hashCode() { return Objects.hash(super.hashCode(), variant); }

    @Override
    public String toString() { return super.toString() + "#" + variant; }
}
