// Stand-in for Forge's IEventBus (host stub): a plain synchronous bus.
package net.minecraftforge.eventbus.api;

import java.util.function.Consumer;

public interface IEventBus {
    /** Registers the static (for a Class) or instance @SubscribeEvent methods of the target. */
    void register(Object target);

    <T extends Event> void addListener(EventPriority priority, boolean receiveCanceled, Class<T> type, Consumer<T> listener);

    /** Fires the event to its listeners; returns true when it ends canceled. */
    boolean post(Event event);
}
