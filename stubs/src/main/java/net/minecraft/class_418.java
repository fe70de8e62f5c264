// Stand-in for the Minecraft type class_418 (DeathScreen) (Fabric intermediary name), not the real one;
// it holds only what this mod calls.
package net.minecraft;

public class class_418 extends class_437 {
    public class_418() {
        super(class_2561.method_43470("DeathScreen"));
    }
}
