// Stand-in for the Minecraft type class_3244 (ServerPlayNetworkHandler) (intermediary name), not the
// real one; it holds only what this mod calls: Fabric's disconnect event hands it to the mod, which
// reads the player (field_14140; official-name bands read the inherited player), and the mod sends
// packets through it (method_14364), which it keeps.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

public class class_3244 extends ServerGamePacketListenerImpl {
    public class_3222 field_14140;
    /** Packets the mod sent to this player through method_14364. */
    public final List<class_2596> packets = new ArrayList<>();

    public class_3244(MinecraftServer server, class_3222 player) {
        super(server, null);
        this.field_14140 = player;
    }

    public void method_14364(class_2596 packet) {
        packets.add(packet);
    }
}
