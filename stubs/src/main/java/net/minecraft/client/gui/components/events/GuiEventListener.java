// Stand-in for Minecraft's net.minecraft.client.gui.components.events.GuiEventListener, not the real type: holds
// only what this mod and a launcher call.
package net.minecraft.client.gui.components.events;

public interface GuiEventListener {
    default boolean mouseClicked(double mouseX, double mouseY, int button) { return false; }
    default boolean isMouseOver(double mouseX, double mouseY) { return false; }
}
