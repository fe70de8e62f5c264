// Stand-in for the Minecraft type class_3872 (BookScreen) (Fabric intermediary name), not the real one;
// it holds only what this mod calls.
package net.minecraft;

public class class_3872 extends class_437 {
    public class_3872() {
        super(class_2561.method_43470("BookScreen"));
    }
}
