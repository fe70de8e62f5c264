// Stand-in for Minecraft's net.minecraft.client.gui.screens.inventory.InventoryScreen, not the real class: the
// player's own inventory screen.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.InventoryMenu;

public class InventoryScreen extends AbstractContainerScreen<InventoryMenu> {
    public InventoryScreen(InventoryMenu menu) { super(menu, Component.literal("Inventory")); }
}
