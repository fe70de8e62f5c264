// Stand-in for Minecraft's PlayerContainer under MCP names (1.16.5), not the real one: a container kind this
// mod tells apart by type, with the slots of the player's own inventory screen (crafting result and grid,
// armour, inventory, hotbar, offhand).
package net.minecraft.inventory.container;

public class PlayerContainer extends Container {
    public PlayerContainer() {
        func_75146_a(new Slot(154, 28));
        for (int row = 0; row < 2; row++) {
            for (int col = 0; col < 2; col++) func_75146_a(new Slot(98 + col * 18, 18 + row * 18));
        }
        for (int i = 0; i < 4; i++) func_75146_a(new Slot(8, 8 + i * 18));
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) func_75146_a(new Slot(8 + col * 18, 84 + row * 18));
        }
        for (int col = 0; col < 9; col++) func_75146_a(new Slot(8 + col * 18, 142));
        func_75146_a(new Slot(77, 62));
    }
}
