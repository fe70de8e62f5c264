// Stand-in for the Minecraft type class_2588 (TranslatableText) (Fabric intermediary name), not the real one;
// it holds only what this mod calls.
package net.minecraft;

public class class_2588 extends class_5250 {
    public class_2588(String key, Object... args) {
        super(null, key, args);
    }
}
