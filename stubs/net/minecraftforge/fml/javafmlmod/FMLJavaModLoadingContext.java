// Stand-in for Forge's FMLJavaModLoadingContext (host stub): hands the mod its mod event bus.
package net.minecraftforge.fml.javafmlmod;

import net.minecraftforge.eventbus.api.BusBuilder;
import net.minecraftforge.eventbus.api.IEventBus;

public final class FMLJavaModLoadingContext {
    private static final FMLJavaModLoadingContext INSTANCE = new FMLJavaModLoadingContext();
    private IEventBus modEventBus = BusBuilder.builder();

    public static FMLJavaModLoadingContext get() {
        return INSTANCE;
    }

    public IEventBus getModEventBus() {
        return modEventBus;
    }

    /** Host only: a fresh mod bus for the next mod load. */
    public static void reset() {
        INSTANCE.modEventBus = BusBuilder.builder();
    }
}
