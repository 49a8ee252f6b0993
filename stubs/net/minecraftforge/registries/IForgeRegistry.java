// Stand-in for Forge's IForgeRegistry (host stub).
package net.minecraftforge.registries;

import java.util.Collection;
import java.util.Set;
import net.minecraft.resources.ResourceLocation;

public interface IForgeRegistry<V> extends Iterable<V> {
    ResourceLocation getRegistryName();

    /** The value, or the registry's default (air for items and blocks, else null) for an unknown id. */
    V getValue(ResourceLocation key);

    ResourceLocation getKey(V value);

    boolean containsKey(ResourceLocation key);

    Set<ResourceLocation> getKeys();

    Collection<V> getValues();

    void register(ResourceLocation key, V value);
}
