/* Stand-in for NeoForge's PayloadRegistrar, not the real one: holds only what this mod calls (1.20.4
 * play, 1.20.5+ playBidirectional) and keeps what was registered. */
package net.neoforged.neoforge.network.registration;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IDirectionAwarePayloadHandlerBuilder;
import net.neoforged.neoforge.network.handling.IPayloadHandler;
import net.neoforged.neoforge.network.handling.IPlayPayloadHandler;

public class PayloadRegistrar implements IPayloadRegistrar {
    private final String namespace;
    private final List<Registration> registrations;
    private String version;
    private boolean optional;

    /** namespace: the mod id (1.20.4) or null; version: the version (1.20.5+) or null. */
    public PayloadRegistrar(String namespace, String version, List<Registration> registrations) {
        this.namespace = namespace;
        this.version = version;
        this.registrations = registrations;
    }

    @Override
    public PayloadRegistrar versioned(String version) {
        PayloadRegistrar copy = new PayloadRegistrar(namespace, version, registrations);
        copy.optional = optional;
        return copy;
    }

    @Override
    public PayloadRegistrar optional() {
        PayloadRegistrar copy = new PayloadRegistrar(namespace, version, registrations);
        copy.optional = true;
        return copy;
    }

    @Override
    public <T extends CustomPacketPayload> PayloadRegistrar play(ResourceLocation id, Function<FriendlyByteBuf, T> reader,
            Consumer<IDirectionAwarePayloadHandlerBuilder<T, IPlayPayloadHandler<T>>> handler) {
        IDirectionAwarePayloadHandlerBuilder<T, IPlayPayloadHandler<T>> handlers = new IDirectionAwarePayloadHandlerBuilder<>();
        handler.accept(handlers);
        registrations.add(new Registration(id, version, optional, reader, null,
                handlers.serverHandler(), handlers.clientHandler(), null));
        return this;
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playBidirectional(CustomPacketPayload.Type<T> type,
            StreamCodec<? super FriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        registrations.add(new Registration(type.id(), version, optional, null, codec, null, null, handler));
        return this;
    }

    /**
     * One registered payload: its id, version and whether the other side may lack it; a 1.20.4
     * reader with a handler per direction, or a 1.20.5+ codec with one handler for both.
     */
    public record Registration(Object id, String version, boolean optional,
            Function<FriendlyByteBuf, ? extends CustomPacketPayload> reader,
            StreamCodec<? super FriendlyByteBuf, ? extends CustomPacketPayload> codec,
            IPlayPayloadHandler<?> serverHandler, IPlayPayloadHandler<?> clientHandler,
            IPayloadHandler<?> handler) {
    }
}
