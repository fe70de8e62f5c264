// Stand-in for Minecraft's net.minecraft.client.gui.screen.inventory.CreativeScreen (MCP names), not the real
// class: the creative inventory screen.
package net.minecraft.client.gui.screen.inventory;

import net.minecraft.inventory.container.Container;
import net.minecraft.util.text.ITextComponent;

public class CreativeScreen extends ContainerScreen<Container> {
    public CreativeScreen(Container container, ITextComponent title) { super(container, title); }
}
