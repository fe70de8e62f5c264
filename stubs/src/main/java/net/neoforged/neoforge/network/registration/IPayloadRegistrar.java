/* Stand-in for NeoForge's IPayloadRegistrar (1.20.4), not the real one: holds only what this mod
 * calls. */
package net.neoforged.neoforge.network.registration;

import java.util.function.Consumer;
import java.util.function.Function;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IDirectionAwarePayloadHandlerBuilder;
import net.neoforged.neoforge.network.handling.IPlayPayloadHandler;

/**
 * Declares only versioned, optional and play, while NeoForge's 1.20.4 registrar also offers
 * configuration and common registration.
 */
public interface IPayloadRegistrar {
    IPayloadRegistrar versioned(String version);

    IPayloadRegistrar optional();

    <T extends CustomPacketPayload> IPayloadRegistrar play(ResourceLocation id, Function<FriendlyByteBuf, T> reader,
            Consumer<IDirectionAwarePayloadHandlerBuilder<T, IPlayPayloadHandler<T>>> handler);
}
