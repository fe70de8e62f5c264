// Stand-in for Minecraft's IPacket under MCP names (1.16.5), not the real one: a marker for packets.
package net.minecraft.network;

public interface IPacket {
}
