/* Stand-in for Forge's RegisterKeyMappingsEvent, not the real one: holds only what this mod calls. */
package net.minecraftforge.client.event;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.KeyMapping;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.bus.BusGroup;
import net.minecraftforge.eventbus.api.bus.EventBus;

public class RegisterKeyMappingsEvent extends Event {
    public static final EventBus<RegisterKeyMappingsEvent> BUS = EventBus.create(RegisterKeyMappingsEvent.class);

    private final List<KeyMapping> keys = new ArrayList<>();

    public static EventBus<RegisterKeyMappingsEvent> getBus(BusGroup group) {
        return EventBus.create(group, RegisterKeyMappingsEvent.class);
    }

    public void register(KeyMapping key) {
        keys.add(key);
    }

    /** The loader's part: the mappings registered during this event. */
    public List<KeyMapping> getKeyMappings() {
        return keys;
    }
}
