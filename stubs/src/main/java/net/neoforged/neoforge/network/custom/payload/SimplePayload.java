/* Stand-in for NeoForge's SimplePayload (1.20.2), not the real one: holds only what this mod
 * calls. */
package net.neoforged.neoforge.network.custom.payload;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record SimplePayload(FriendlyByteBuf payload, int packetIndex, ResourceLocation id)
        implements CustomPacketPayload {

    public static SimplePayload outbound(FriendlyByteBuf payload, int packetIndex, ResourceLocation id) {
        return new SimplePayload(payload, packetIndex, id);
    }

    public void write(FriendlyByteBuf buf) {
        buf.writeBytes(payload.slice());
    }
}
