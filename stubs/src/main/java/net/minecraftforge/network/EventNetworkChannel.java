/*
 * Stand-in for Forge's EventNetworkChannel (1.20.2+), not the real one: keeps its listeners and
 * hands them what arrives; what it sends goes to PacketDistributor's outbox.
 */
package net.minecraftforge.network;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.event.network.CustomPayloadEvent;

public class EventNetworkChannel {
    private static final Map<String, EventNetworkChannel> CHANNELS = new ConcurrentHashMap<>();

    private final Object name;
    private final boolean optional;
    private final List<Consumer<CustomPayloadEvent>> listeners = new CopyOnWriteArrayList<>();

    private EventNetworkChannel(Object name, boolean optional) {
        this.name = name;
        this.optional = optional;
    }

    static EventNetworkChannel create(Object name, boolean optional) {
        EventNetworkChannel channel = new EventNetworkChannel(name, optional);
        CHANNELS.put(String.valueOf(name), channel);
        return channel;
    }

    public void addListener(Consumer<CustomPayloadEvent> listener) {
        listeners.add(listener);
    }

    public void send(FriendlyByteBuf payload, PacketDistributor.PacketTarget target) {
        PacketDistributor.OUTBOX.add(org.apache.commons.lang3.tuple.Pair.of(target, new Sent(this, payload)));
    }

    /** The loader's part: a payload arrived on this channel. */
    public void post(CustomPayloadEvent event) {
        for (Consumer<CustomPayloadEvent> listener : listeners) listener.accept(event);
    }

    /** The channel's id (ResourceLocation or Identifier). */
    public Object getName() {
        return name;
    }

    public boolean isOptional() {
        return optional;
    }

    public int listenerCount() {
        return listeners.size();
    }

    /** The loader's part: the channels built so far, by name. */
    public static Map<String, EventNetworkChannel> channels() {
        return CHANNELS;
    }

    /** What send put in the outbox: the channel and the payload. */
    public record Sent(EventNetworkChannel channel, FriendlyByteBuf payload) {
    }
}
