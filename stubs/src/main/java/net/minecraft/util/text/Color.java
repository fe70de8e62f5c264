// Stand-in for Minecraft's Color under MCP names (1.16.5), not the real one: an RGB text colour.
package net.minecraft.util.text;

public final class Color {
    private final int value;

    private Color(int value) { this.value = value & 0xFFFFFF; }

    public static Color func_240743_a_(int rgb) { return new Color(rgb); }

    public static Color func_240744_a_(TextFormatting formatting) {
        return formatting.func_211163_e() == null ? null : new Color(formatting.func_211163_e());
    }

    @Override
    public boolean equals(Object o) { return o instanceof Color && ((Color) o).value == value; }

    @Override
    public int hashCode() { return value; }

    @Override
    public String toString() { return String.format("#%06X", value); }
}
