// Stand-in for Minecraft's Packet, not the real one: a marker for what a connection sends.
package net.minecraft.network.protocol;

public interface Packet {
}
