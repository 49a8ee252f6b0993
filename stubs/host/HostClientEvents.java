// Host stub: the client registration events the game fires on the mod bus while loading.
package host;

import net.minecraftforge.eventbus.api.IEventBus;

final class HostClientEvents {
    private HostClientEvents() {}

    static void fire(IEventBus modBus) {
    }
}
