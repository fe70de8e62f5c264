// Stand-in for Minecraft's IReorderingProcessor (MCP names), not the real one: text ready to draw.
package net.minecraft.util;

@FunctionalInterface
public interface IReorderingProcessor {
    /** The characters in order. */
    String getString();
}
