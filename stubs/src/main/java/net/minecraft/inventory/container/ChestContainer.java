// Stand-in for Minecraft's ChestContainer under MCP names (1.16.5), not the real one: a container kind this
// mod tells apart by type; a chest of some rows holds its slots first, then the player's 36 inventory slots.
package net.minecraft.inventory.container;

public class ChestContainer extends Container {
    private final int rows;

    public ChestContainer() {
        this(0);
    }

    public ChestContainer(int rows) {
        this.rows = rows;
        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < 9; col++) func_75146_a(new Slot(8 + col * 18, 18 + row * 18));
        }
        int below = 18 + rows * 18 + 13;
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) func_75146_a(new Slot(8 + col * 18, below + row * 18));
        }
        for (int col = 0; col < 9; col++) func_75146_a(new Slot(8 + col * 18, below + 58));
    }

    /** The chest's rows. */
    public int func_216946_f() { return rows; }
}
