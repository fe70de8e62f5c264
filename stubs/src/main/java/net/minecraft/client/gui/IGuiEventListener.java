// Stand-in for Minecraft's net.minecraft.client.gui.IGuiEventListener (MCP names), not the real type: holds only
// what this mod and a launcher call.
package net.minecraft.client.gui;

public interface IGuiEventListener {
    default boolean func_231044_a_(double mouseX, double mouseY, int button) { return false; } // mouseClicked
    default boolean func_231048_c_(double mouseX, double mouseY, int button) { return false; } // mouseReleased
    default boolean func_231047_b_(double mouseX, double mouseY) { return false; }             // isMouseOver
    default boolean func_231049_c__(boolean focus) { return false; }                          // changeFocus
}
