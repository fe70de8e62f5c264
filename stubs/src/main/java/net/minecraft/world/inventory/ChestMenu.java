// Stand-in for Minecraft's ChestMenu, not the real one: a menu kind this mod tells apart by type; a chest of
// some rows holds its slots first, then the player's 36 inventory slots, laid out as on screen.
package net.minecraft.world.inventory;

public class ChestMenu extends AbstractContainerMenu {
    private final int rows;

    public ChestMenu() {
        this(0);
    }

    public ChestMenu(int rows) {
        this.rows = rows;
        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < 9; col++) addSlot(new Slot(8 + col * 18, 18 + row * 18));
        }
        int below = 18 + rows * 18 + 13;
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) addSlot(new Slot(8 + col * 18, below + row * 18));
        }
        for (int col = 0; col < 9; col++) addSlot(new Slot(8 + col * 18, below + 58));
    }

    public int getRowCount() { return rows; }
}
