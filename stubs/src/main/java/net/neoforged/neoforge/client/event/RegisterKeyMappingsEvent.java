/* Stand-in for NeoForge's RegisterKeyMappingsEvent, not the real one: holds only what this mod
 * calls. */
package net.neoforged.neoforge.client.event;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.KeyMapping;
import net.neoforged.bus.api.Event;

public class RegisterKeyMappingsEvent extends Event {
    private final List<KeyMapping> mappings = new ArrayList<>();

    public void register(KeyMapping key) {
        mappings.add(key);
    }

    /** What was registered, for the game's options. */
    public List<KeyMapping> getMappings() {
        return mappings;
    }
}
