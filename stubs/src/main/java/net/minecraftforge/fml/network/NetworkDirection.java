/*
 * Stand-in for Forge 1.16's NetworkDirection, not the real one: holds only what this mod calls.
 * buildPacket makes a custom payload packet that carries the channel name and the buffer.
 */
package net.minecraftforge.fml.network;

import net.minecraft.network.PacketBuffer;
import net.minecraft.network.IPacket;
import net.minecraft.util.ResourceLocation;

import org.apache.commons.lang3.tuple.Pair;

public enum NetworkDirection {
    PLAY_TO_SERVER,
    PLAY_TO_CLIENT;

    public ICustomPacket<IPacket> buildPacket(Pair<PacketBuffer, Integer> data, ResourceLocation channel) {
        return new Payload(this, channel, data.getLeft(), data.getRight());
    }

    /** A custom payload packet of this direction. */
    @SuppressWarnings("rawtypes")
    public static final class Payload implements IPacket, ICustomPacket<IPacket> {
        public final NetworkDirection direction;
        public final ResourceLocation channel;
        public final PacketBuffer data;
        public final int index;

        Payload(NetworkDirection direction, ResourceLocation channel, PacketBuffer data, int index) {
            this.direction = direction;
            this.channel = channel;
            this.data = data;
            this.index = index;
        }

        @Override
        public IPacket getThis() {
            return this;
        }
    }
}
