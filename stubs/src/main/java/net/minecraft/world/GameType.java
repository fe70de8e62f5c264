// Stand-in for Minecraft's GameType under MCP names (1.16.5), not the real one.
package net.minecraft.world;

public enum GameType {
    NOT_SET, SURVIVAL, CREATIVE, ADVENTURE, SPECTATOR
}
