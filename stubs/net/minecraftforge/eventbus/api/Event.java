// Stand-in for Forge's event base class (host stub, no Forge code).
package net.minecraftforge.eventbus.api;

public class Event {
    private boolean canceled;

    public boolean isCancelable() {
        // This looks only two class levels up, while Forge checks every superclass.
        return getClass().isAnnotationPresent(Cancelable.class)
                || getClass().getSuperclass().isAnnotationPresent(Cancelable.class);
    }

    public boolean isCanceled() {
        return canceled;
    }

    public void setCanceled(boolean cancel) {
        if (cancel && !isCancelable()) throw new UnsupportedOperationException("not cancelable: " + getClass().getName());
        canceled = cancel;
    }
}
