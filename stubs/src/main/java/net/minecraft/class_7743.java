// Stand-in for the Minecraft type class_7743 (AbstractSignEditScreen) (Fabric intermediary name), not the real one;
// it holds only what this mod calls.
package net.minecraft;

public class class_7743 extends class_437 {
    public class_7743() {
        super(class_2561.method_43471("sign.edit"));
    }
}
