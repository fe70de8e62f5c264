/* Stand-in for NeoForge's IPayloadContext (1.20.5+), not the real one: holds only what this mod
 * calls. */
package net.neoforged.neoforge.network.handling;

import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.world.entity.player.Player;

public interface IPayloadContext {
    /** The direction the payload travelled. */
    PacketFlow flow();

    /** The sender on the server, the client's own player on a client. */
    Player player();
}
