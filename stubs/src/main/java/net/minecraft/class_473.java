// Stand-in for the Minecraft type class_473 (BookEditScreen) (Fabric intermediary name), not the real one;
// it holds only what this mod calls.
package net.minecraft;

public class class_473 extends class_437 {
    public class_473() {
        super(class_2561.method_43470("BookEditScreen"));
    }
}
