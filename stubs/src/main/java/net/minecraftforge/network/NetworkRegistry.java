/* Stand-in for Forge 1.18+'s NetworkRegistry, not the real one: holds only what this mod calls. */
package net.minecraftforge.network;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.network.event.EventNetworkChannel;

public class NetworkRegistry {
    private static final Map<ResourceLocation, EventNetworkChannel> CHANNELS = new LinkedHashMap<>();

    public static EventNetworkChannel newEventChannel(ResourceLocation name, Supplier<String> version,
            Predicate<String> clientAcceptedVersions, Predicate<String> serverAcceptedVersions) {
        EventNetworkChannel channel = new EventNetworkChannel(name, version.get());
        CHANNELS.put(name, channel);
        return channel;
    }

    /** The loader's part: the channels made so far, by name. */
    public static Map<ResourceLocation, EventNetworkChannel> channels() {
        return CHANNELS;
    }
}
