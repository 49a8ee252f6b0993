// Stand-in for Forge's RegisterKeyMappingsEvent (host stub): fired on the mod bus while the
// client starts; mods add their key mappings to the game's options.
package net.minecraftforge.client.event;

import java.util.List;
import net.minecraft.client.KeyMapping;
import net.minecraftforge.eventbus.api.Event;

public class RegisterKeyMappingsEvent extends Event {
    private final List<KeyMapping> keyMappings;

    /** Host: {@code keyMappings} stands for the options' key mappings. */
    public RegisterKeyMappingsEvent(List<KeyMapping> keyMappings) {
        this.keyMappings = keyMappings;
    }

    public void register(KeyMapping key) {
        keyMappings.add(key);
    }
}
