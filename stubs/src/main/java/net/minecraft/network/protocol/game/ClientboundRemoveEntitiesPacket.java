// Stand-in for Minecraft's ClientboundRemoveEntitiesPacket, not the real one: the ids of entities
// a client should forget.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public class ClientboundRemoveEntitiesPacket implements Packet {
    private final int[] entityIds;

    public ClientboundRemoveEntitiesPacket(int... entityIds) { this.entityIds = entityIds.clone(); }

    public int[] getEntityIds() { return entityIds.clone(); }
}
