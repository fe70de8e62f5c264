// Stand-in for Minecraft's IIntArray under MCP names (1.16.5), not the real one: a container's
// synced integers.
package net.minecraft.util;

public interface IIntArray {
    int func_221476_a(int index);

    int func_221478_a();
}
