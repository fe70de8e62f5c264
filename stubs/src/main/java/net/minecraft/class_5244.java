// Stand-in for the Minecraft type class_5244 (ScreenTexts) (Fabric intermediary name), not the real one;
// it holds only what this mod calls.
package net.minecraft;

public class class_5244 {
    public static final class_2561 field_24334 = class_2561.method_43471("gui.done");
}
