/* Stand-in for Fabric API's PacketSender, not the real one: the mod only receives it in handlers. */
package net.fabricmc.fabric.api.networking.v1;

public interface PacketSender {
}
