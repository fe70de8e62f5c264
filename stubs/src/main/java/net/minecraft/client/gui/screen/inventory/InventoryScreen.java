// Stand-in for Minecraft's net.minecraft.client.gui.screen.inventory.InventoryScreen (MCP names), not the real
// class: the player's own inventory screen.
package net.minecraft.client.gui.screen.inventory;

import net.minecraft.inventory.container.PlayerContainer;
import net.minecraft.util.text.ITextComponent;

public class InventoryScreen extends ContainerScreen<PlayerContainer> {
    public InventoryScreen(PlayerContainer container, ITextComponent title) { super(container, title); }
}
