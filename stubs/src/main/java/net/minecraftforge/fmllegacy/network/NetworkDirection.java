/*
 * Stand-in for Forge 1.17's NetworkDirection, not the real one: holds only what this mod calls.
 * buildPacket makes a custom payload packet that carries the channel name and the buffer.
 */
package net.minecraftforge.fmllegacy.network;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.resources.ResourceLocation;

import org.apache.commons.lang3.tuple.Pair;

public enum NetworkDirection {
    PLAY_TO_SERVER,
    PLAY_TO_CLIENT;

    public ICustomPacket<Packet> buildPacket(Pair<FriendlyByteBuf, Integer> data, ResourceLocation channel) {
        return new Payload(this, channel, data.getLeft(), data.getRight());
    }

    /** A custom payload packet of this direction. */
    @SuppressWarnings("rawtypes")
    public static final class Payload implements Packet, ICustomPacket<Packet> {
        public final NetworkDirection direction;
        public final ResourceLocation channel;
        public final FriendlyByteBuf data;
        public final int index;

        Payload(NetworkDirection direction, ResourceLocation channel, FriendlyByteBuf data, int index) {
            this.direction = direction;
            this.channel = channel;
            this.data = data;
            this.index = index;
        }

        @Override
        public Packet getThis() {
            return this;
        }
    }
}
