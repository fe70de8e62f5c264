// Stand-in for Minecraft's net.minecraft.client.gui.components.Widget (1.17-1.19.3), not the real type: the older
// name of a drawable; its draw method m_6305_ comes from Renderable.
package net.minecraft.client.gui.components;

public interface Widget extends Renderable {
}
