// Stand-in for the Minecraft type class_481 (CreativeInventoryScreen) (Fabric intermediary name), not the real one;
// it holds only what this mod calls.
package net.minecraft;

public class class_481 extends class_465<class_1703> {
    public class_481(class_1657 player) {
        super(new class_1703(0), class_2561.method_43470(""));
    }
}
