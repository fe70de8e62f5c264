// Stand-in for the Minecraft type class_7919 (Tooltip) (Fabric intermediary name), not the real one;
// it holds only what this mod calls.
package net.minecraft;

public class class_7919 {
    public final class_2561 text;

    public class_7919(class_2561 text) {
        this.text = text;
    }

    public static class_7919 method_47407(class_2561 text) {
        return new class_7919(text);
    }
}
