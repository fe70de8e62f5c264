// Stand-in for the Minecraft type class_497 (JigsawBlockScreen) (Fabric intermediary name), not the real one;
// it holds only what this mod calls.
package net.minecraft;

public class class_497 extends class_437 {
    public class_497() {
        super(class_2561.method_43470("JigsawBlockScreen"));
    }
}
