// Stand-in for Minecraft's DisplaySlot, not the real one: in the old numbering's order.
package net.minecraft.world.scores;

public enum DisplaySlot {
    LIST, SIDEBAR, BELOW_NAME
}
