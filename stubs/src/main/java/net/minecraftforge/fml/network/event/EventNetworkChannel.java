/* Stand-in for Forge 1.16's EventNetworkChannel, not the real one: keeps its listeners and hands them what arrives. */
package net.minecraftforge.fml.network.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import net.minecraft.network.PacketBuffer;
import net.minecraft.util.ResourceLocation;
import net.minecraftforge.fml.network.NetworkEvent;

public class EventNetworkChannel {
    private final ResourceLocation name;
    private final String version;
    private final List<Consumer<ChannelMessage>> listeners = new CopyOnWriteArrayList<>();

    public EventNetworkChannel(ResourceLocation name, String version) {
        this.name = name;
        this.version = version;
    }

    public void addListener(Consumer<ChannelMessage> listener) {
        listeners.add(listener);
    }

    /** The loader's part: a message arrived on this channel. */
    public void post(ChannelMessage message) {
        for (Consumer<ChannelMessage> listener : listeners) listener.accept(message);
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

    /** The message a channel hands to its listeners. */
    public static class ChannelMessage extends NetworkEvent {
        public ChannelMessage(PacketBuffer payload, Context source) {
            super(payload, source);
        }
    }
}
