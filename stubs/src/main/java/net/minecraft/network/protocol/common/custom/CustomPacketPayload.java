// Stand-in for Minecraft's CustomPacketPayload, not the real one: a payload known by its channel
// id. Payloads of 1.20.2-1.20.4 give id() and write(); later ones give type(); each default fills
// in the other style from the one given.
package net.minecraft.network.protocol.common.custom;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;

public interface CustomPacketPayload {
    final class Type<T extends CustomPacketPayload> {
        private final ResourceLocation id;

        public Type(ResourceLocation id) { this.id = id; }

        public ResourceLocation id() { return id; }

        @Override
        public String toString() { return "Type[" + id + "]"; }
    }

    default Type<? extends CustomPacketPayload> type() { return new Type<>(id()); }

    default ResourceLocation id() { return type().id(); }

    /** 1.20.2-1.20.4 payloads write themselves; later ones are written by their codec. */
    default void write(FriendlyByteBuf buffer) {
        throw new UnsupportedOperationException("written by its codec");
    }
}
