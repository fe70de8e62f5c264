/* Stand-in for NeoForge's EventNetworkChannel (1.20.2), not the real one: holds only what this mod
 * calls. */
package net.neoforged.neoforge.network.event;

import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.EventBus;
import net.neoforged.neoforge.network.NetworkEvent;

public class EventNetworkChannel {
    private final ResourceLocation name;
    private final Supplier<String> networkProtocolVersion;
    private final EventBus listeners = new EventBus();

    public EventNetworkChannel(ResourceLocation name, Supplier<String> networkProtocolVersion,
            Predicate<String> clientAcceptedVersions, Predicate<String> serverAcceptedVersions) {
        this.name = name;
        this.networkProtocolVersion = networkProtocolVersion;
    }

    public <T extends NetworkEvent> void addListener(Consumer<T> listener) {
        listeners.addListener(listener);
    }

    /** The game's part: a payload arrived on this channel. */
    public NetworkEvent dispatch(NetworkEvent event) {
        return listeners.post(event);
    }

    public ResourceLocation getName() {
        return name;
    }

    public String getNetworkProtocolVersion() {
        return networkProtocolVersion.get();
    }

    /** The event types the channel's listeners take. */
    public java.util.List<Class<?>> listenerTypes() {
        return listeners.listenerTypes();
    }
}
