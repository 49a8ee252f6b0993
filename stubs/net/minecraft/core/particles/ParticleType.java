// Stand-in for Minecraft's ParticleType (host stub).
package net.minecraft.core.particles;

import net.minecraftforge.registries.ForgeRegistries;

public class ParticleType<T extends ParticleOptions> {
    /**
     * Minecraft keeps Object's toString.
     */
    @Override
    public String toString() {
        var id = ForgeRegistries.PARTICLE_TYPES.getKey(this);
        return id == null ? super.toString() : id.toString();
    }
}
