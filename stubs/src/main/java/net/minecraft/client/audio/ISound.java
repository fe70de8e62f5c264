// Stand-in for Minecraft's net.minecraft.client.audio.ISound (MCP names), not the real type: holds only what this mod calls.
package net.minecraft.client.audio;

public interface ISound {
}
