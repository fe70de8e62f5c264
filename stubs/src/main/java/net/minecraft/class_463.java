// Stand-in for the Minecraft type class_463 (AbstractCommandBlockScreen) (Fabric intermediary name), not the real one;
// it holds only what this mod calls.
package net.minecraft;

public class class_463 extends class_437 {
    public class_463() {
        super(class_2561.method_43470("AbstractCommandBlockScreen"));
    }
}
