// Stand-in for the Minecraft type class_3742 (StructureBlockScreen) (Fabric intermediary name), not the real one;
// it holds only what this mod calls.
package net.minecraft;

public class class_3742 extends class_437 {
    public class_3742() {
        super(class_2561.method_43470("StructureBlockScreen"));
    }
}
