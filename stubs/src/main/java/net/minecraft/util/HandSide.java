// Stand-in for Minecraft's HandSide under MCP names (1.16.5), not the real one.
package net.minecraft.util;

public enum HandSide {
    LEFT, RIGHT
}
