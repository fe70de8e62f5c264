// Stand-in for Minecraft's IntArray under MCP names (1.16.5), not the real one: an int array as
// container data.
package net.minecraft.util;

public class IntArray implements IIntArray {
    private final int[] values;

    public IntArray(int count) { this.values = new int[count]; }

    @Override
    public int func_221476_a(int index) { return values[index]; }

    @Override
    public int func_221478_a() { return values.length; }
}
