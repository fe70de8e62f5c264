// Stand-in for Minecraft's FormattedCharSequence, not the real one: text ready to draw.
package net.minecraft.util;

@FunctionalInterface
public interface FormattedCharSequence {
    /** The characters in order. */
    String getString();
}
