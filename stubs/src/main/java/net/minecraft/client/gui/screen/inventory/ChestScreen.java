// Stand-in for Minecraft's net.minecraft.client.gui.screen.inventory.ChestScreen (MCP names), not the real
// class: the screen of a chest's container (what the stand-in game opens when a player opens a chest).
package net.minecraft.client.gui.screen.inventory;

import net.minecraft.entity.player.PlayerInventory;
import net.minecraft.inventory.container.ChestContainer;
import net.minecraft.util.text.ITextComponent;

public class ChestScreen extends ContainerScreen<ChestContainer> {
    public ChestScreen(ChestContainer container, PlayerInventory inventory, ITextComponent title) {
        super(container, title);
        this.field_147000_g = 114 + container.func_216946_f() * 18;
    }
}
