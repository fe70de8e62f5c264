// Stand-in for the Minecraft type class_5481 (OrderedText) (Fabric intermediary name), not the real one;
// it holds only what this mod calls.
package net.minecraft;

public class class_5481 {
    public final class_2561 text;

    public class_5481(class_2561 text) {
        this.text = text;
    }
}
