// Stand-in for Minecraft's TextColor (official names with SRG aliases), not the real one: an RGB
// text colour.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

public final class TextColor {
    private final int value;

    private TextColor(int value) { this.value = value & 0xFFFFFF; }

    public static TextColor fromRgb(int rgb) { return new TextColor(rgb); }
    public static TextColor m_131266_(int rgb) { return fromRgb(rgb); }

    public static TextColor fromLegacyFormat(ChatFormatting formatting) {
        return formatting.getColor() == null ? null : new TextColor(formatting.getColor());
    }

    public int getValue() { return value; }

    @Override
    public boolean equals(Object o) { return o instanceof TextColor && ((TextColor) o).value == value; }

    @Override
    public int hashCode() { return value; }

    /**
     * Legacy format colours print as hex here, where the game prints their format name.
     */
    @Override
    public String toString() { return String.format("#%06X", value); }
}
