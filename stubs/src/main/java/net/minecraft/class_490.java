// Stand-in for the Minecraft type class_490 (InventoryScreen) (Fabric intermediary name), not the real one;
// it holds only what this mod calls.
package net.minecraft;

public class class_490 extends class_465<class_1723> {
    public class_490(class_1657 player) {
        super(new class_1723(), class_2561.method_43471("container.crafting"));
    }
}
