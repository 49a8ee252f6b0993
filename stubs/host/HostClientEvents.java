// Host stub: the client registration events the game fires on the mod bus while loading.
package host;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.KeyMapping;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.eventbus.api.IEventBus;

final class HostClientEvents {
    /** The key mappings the client's options hold: those the mods registered. */
    static final List<KeyMapping> KEY_MAPPINGS = new ArrayList<>();

    private HostClientEvents() {}

    static void fire(IEventBus modBus) {
        modBus.post(new RegisterKeyMappingsEvent(KEY_MAPPINGS));
        modBus.post(new EntityRenderersEvent.RegisterRenderers());
    }
}
