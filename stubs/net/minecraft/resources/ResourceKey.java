// Stand-in for Minecraft's ResourceKey (host stub).
package net.minecraft.resources;

public final class ResourceKey<T> {
    private final ResourceLocation registry;
    private final ResourceLocation location;

    private ResourceKey(ResourceLocation registry, ResourceLocation location) {
        this.registry = registry;
        this.location = location;
    }

    /** create */
    public static <T> ResourceKey<T> m_135785_(ResourceKey<?> registry, ResourceLocation location) {
        // New object each call; Minecraft interns keys, so equal ones are one object.
        return new ResourceKey<>(registry.location, location);
    }

    /** createRegistryKey */
    public static <T> ResourceKey<T> m_135788_(ResourceLocation location) {
        return new ResourceKey<>(new ResourceLocation("minecraft", "root"), location);
    }

    /** location */
    public ResourceLocation m_135782_() {
        return location;
    }

    @Override
    public String toString() {
        return "ResourceKey[" + registry + " / " + location + "]";
    }
}
