// Stand-in for the Minecraft type class_457 (AdvancementsScreen) (Fabric intermediary name), not the real one;
// it holds only what this mod calls.
package net.minecraft;

public class class_457 extends class_437 {
    public class_457() {
        super(class_2561.method_43470("AdvancementsScreen"));
    }
}
