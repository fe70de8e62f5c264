// Stand-in for the Minecraft type class_435 (ConnectScreen) (Fabric intermediary name), not the real one;
// it holds only what this mod calls.
package net.minecraft;

public class class_435 extends class_437 {
    public class_435() {
        super(class_2561.method_43470("ConnectScreen"));
    }
}
