// Stand-in for Forge's registry implementation (host stub): ids to values in registration order.
package net.minecraftforge.registries;

import java.util.*;
import java.util.function.Supplier;
import net.minecraft.resources.ResourceLocation;

public class ForgeRegistry<V> implements IForgeRegistry<V> {
    private final ResourceLocation name;
    private final Supplier<V> defaultValue;
    private final Map<ResourceLocation, V> byKey = new LinkedHashMap<>();
    private final Map<V, ResourceLocation> keyOf = new IdentityHashMap<>();

    public ForgeRegistry(ResourceLocation name, Supplier<V> defaultValue) {
        this.name = name;
        this.defaultValue = defaultValue;
    }

    @Override public ResourceLocation getRegistryName() { return name; }

    @Override
    public V getValue(ResourceLocation key) {
        // Reads bootstrap vanilla entries lazily; Forge's registries already hold them.
        ForgeRegistries.bootstrap();
        V v = key == null ? null : byKey.get(key);
        return v != null ? v : defaultValue.get();
    }

    @Override
    public ResourceLocation getKey(V value) {
        ForgeRegistries.bootstrap();
        return keyOf.get(value);
    }

    @Override
    public boolean containsKey(ResourceLocation key) {
        ForgeRegistries.bootstrap();
        return byKey.containsKey(key);
    }

    @Override
    public Set<ResourceLocation> getKeys() {
        ForgeRegistries.bootstrap();
        return Collections.unmodifiableSet(byKey.keySet());
    }

    @Override
    public Collection<V> getValues() {
        ForgeRegistries.bootstrap();
        return Collections.unmodifiableCollection(byKey.values());
    }

    @Override
    public Iterator<V> iterator() {
        return getValues().iterator();
    }

    @Override
    public void register(ResourceLocation key, V value) {
        // Registration is allowed at any time here; Forge refuses it once the registry is frozen
        // after loading.
        if (byKey.containsKey(key)) throw new IllegalStateException("Duplicate registration " + key + " in " + name);
        byKey.put(key, value);
        keyOf.put(value, key);
    }
}
