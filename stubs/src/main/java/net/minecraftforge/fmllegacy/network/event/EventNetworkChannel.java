/* Stand-in for Forge 1.17's EventNetworkChannel, not the real one: keeps its listeners and hands them what arrives. */
package net.minecraftforge.fmllegacy.network.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.fmllegacy.network.NetworkEvent;

public class EventNetworkChannel {
    private final ResourceLocation name;
    private final String version;
    private final List<Consumer<NetworkEvent>> listeners = new CopyOnWriteArrayList<>();

    public EventNetworkChannel(ResourceLocation name, String version) {
        this.name = name;
        this.version = version;
    }

    public void addListener(Consumer<NetworkEvent> listener) {
        listeners.add(listener);
    }

    /** The loader's part: a message arrived on this channel. */
    public void post(NetworkEvent message) {
        for (Consumer<NetworkEvent> listener : listeners) listener.accept(message);
    }

    public ResourceLocation getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    public int listenerCount() {
        return listeners.size();
    }
}
