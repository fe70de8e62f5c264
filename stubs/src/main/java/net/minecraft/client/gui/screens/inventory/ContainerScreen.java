// Stand-in for Minecraft's net.minecraft.client.gui.screens.inventory.ContainerScreen, not the real class: the
// screen of a chest's menu (what the stand-in game opens when a player opens a chest).
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.ChestMenu;

public class ContainerScreen extends AbstractContainerScreen<ChestMenu> {
    public ContainerScreen(ChestMenu menu, Component title) {
        super(menu, title);
        this.imageHeight = 114 + menu.getRowCount() * 18;
    }

    public ContainerScreen(ChestMenu menu, Inventory inventory, Component title) {
        this(menu, title);
    }
}
