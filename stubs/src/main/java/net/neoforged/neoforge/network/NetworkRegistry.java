/* Stand-in for NeoForge's NetworkRegistry (1.20.2), not the real one: holds only what this mod
 * calls. It keeps the channels made, so the game can find the one a payload arrives on. */
package net.neoforged.neoforge.network;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.event.EventNetworkChannel;

public class NetworkRegistry {
    private static final List<EventNetworkChannel> CHANNELS = new ArrayList<>();

    private NetworkRegistry() {
    }

    public static synchronized EventNetworkChannel newEventChannel(ResourceLocation name,
            Supplier<String> networkProtocolVersion, Predicate<String> clientAcceptedVersions,
            Predicate<String> serverAcceptedVersions) {
        EventNetworkChannel channel = new EventNetworkChannel(name, networkProtocolVersion,
                clientAcceptedVersions, serverAcceptedVersions);
        CHANNELS.add(channel);
        return channel;
    }

    public static synchronized List<EventNetworkChannel> channels() {
        return new ArrayList<>(CHANNELS);
    }
}
