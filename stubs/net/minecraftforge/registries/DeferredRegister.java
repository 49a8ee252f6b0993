// Stand-in for Forge's DeferredRegister (host stub): entries are made when their registry event fires.
package net.minecraftforge.registries;

import java.util.*;
import java.util.function.Supplier;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.IEventBus;

public final class DeferredRegister<T> {
    private final IForgeRegistry<T> registry;
    private final String modid;
    private final Map<RegistryObject<T>, Supplier<? extends T>> entries = new LinkedHashMap<>();

    private DeferredRegister(IForgeRegistry<T> registry, String modid) {
        this.registry = registry;
        this.modid = modid;
    }

    public static <B> DeferredRegister<B> create(IForgeRegistry<B> registry, String modid) {
        return new DeferredRegister<>(registry, modid);
    }

    @SuppressWarnings("unchecked")
    public <I extends T> RegistryObject<I> register(String name, Supplier<? extends I> supplier) {
        RegistryObject<I> obj = new RegistryObject<>(new ResourceLocation(modid, name));
        // A repeated name is not refused here, unlike Forge, which throws at once; the clash only
        // surfaces when the registry event fires.
        entries.put((RegistryObject<T>) obj, supplier);
        return obj;
    }

    public Collection<RegistryObject<T>> getEntries() {
        return Collections.unmodifiableSet(entries.keySet());
    }

    public void register(IEventBus modBus) {
        modBus.addListener(EventPriority.NORMAL, false, RegisterEvent.class, event -> {
            if (event.getForgeRegistry() != registry) return;
            entries.forEach((obj, supplier) -> {
                T value = supplier.get();
                registry.register(obj.getId(), value);
                obj.bind(value);
            });
        });
    }
}
