// Stand-in for the Minecraft type class_2585 (LiteralText) (Fabric intermediary name), not the real one;
// it holds only what this mod calls.
package net.minecraft;

public class class_2585 extends class_5250 {
    public static final class_2561 field_24366 = new class_2585("");

    public class_2585(String text) {
        super(text, null, new Object[0]);
    }
}
