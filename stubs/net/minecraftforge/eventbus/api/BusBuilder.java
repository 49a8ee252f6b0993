// Stand-in for Forge's event bus (host stub): listeners by event type, in priority order.
package net.minecraftforge.eventbus.api;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Consumer;

public final class BusBuilder implements IEventBus {
    private record Listener(Class<?> type, EventPriority priority, boolean receiveCanceled, Consumer<Event> call) {}

    private final List<Listener> listeners = new ArrayList<>();

    /**
     * This returns a ready bus. In Forge, builder() gives a BusBuilder whose build() makes the
     * bus.
     */
    public static IEventBus builder() {
        return new BusBuilder();
    }

    @Override
    public void register(Object target) {
        boolean statics = target instanceof Class<?>;
        Class<?> cls = statics ? (Class<?>) target : target.getClass();
        for (Method m : cls.getDeclaredMethods()) {
            SubscribeEvent sub = m.getAnnotation(SubscribeEvent.class);
            // A method with the wrong argument count or the wrong static-ness is skipped silently.
            // Forge's bus throws IllegalArgumentException for it.
            if (sub == null || Modifier.isStatic(m.getModifiers()) != statics || m.getParameterCount() != 1) continue;
            m.setAccessible(true);
            Object receiver = statics ? null : target;
            add(m.getParameterTypes()[0], sub.priority(), sub.receiveCanceled(), e -> {
                try {
                    m.invoke(receiver, e);
                } catch (ReflectiveOperationException ex) {
                    Throwable cause = ex.getCause() != null ? ex.getCause() : ex;
                    if (cause instanceof RuntimeException re) throw re;
                    if (cause instanceof Error err) throw err;
                    throw new RuntimeException(cause);
                }
            });
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Event> void addListener(EventPriority priority, boolean receiveCanceled, Class<T> type, Consumer<T> listener) {
        add(type, priority, receiveCanceled, e -> listener.accept((T) e));
    }

    private synchronized void add(Class<?> type, EventPriority priority, boolean receiveCanceled, Consumer<Event> call) {
        listeners.add(new Listener(type, priority, receiveCanceled, call));
        listeners.sort(Comparator.comparing(Listener::priority));
    }

    /** Host only: drops every listener, for a fresh mod load. */
    public synchronized void clear() {
        listeners.clear();
    }

    @Override
    public boolean post(Event event) {
        List<Listener> snapshot;
        synchronized (this) {
            snapshot = new ArrayList<>(listeners);
        }
        for (Listener l : snapshot) {
            if (!l.type().isInstance(event)) continue;
            if (event.isCanceled() && !l.receiveCanceled()) continue;
            l.call().accept(event);
        }
        return event.isCanceled();
    }
}
