// Stand-in for the Minecraft type class_433 (GameMenuScreen) (Fabric intermediary name), not the real one;
// it holds only what this mod calls.
package net.minecraft;

public class class_433 extends class_437 {
    public class_433() {
        super(class_2561.method_43470("GameMenuScreen"));
    }
}
