/* Stand-in for NeoForge's PlayPayloadContext (1.20.4), not the real one: holds only what this mod
 * calls. */
package net.neoforged.neoforge.network.handling;

import java.util.Optional;
import java.util.concurrent.Executor;

import net.minecraft.world.entity.player.Player;

/** player: the sender on the server, the client's own player on a client; workHandler: the main thread. */
public record PlayPayloadContext(Optional<Player> player, Executor workHandler) {
}
