// Stand-in for Minecraft's AbstractFurnaceMenu, not the real one: a menu with the furnace's four
// synced values (lit time, lit duration, cooking progress, cooking total) in a private field.
package net.minecraft.world.inventory;

public abstract class AbstractFurnaceMenu extends AbstractContainerMenu {
    private final ContainerData data;

    protected AbstractFurnaceMenu(ContainerData data) { this.data = data; }

    protected AbstractFurnaceMenu() { this(new SimpleContainerData(4)); }
}
