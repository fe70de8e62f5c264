// Stand-in for the Minecraft type class_5251 (TextColor) (Fabric intermediary name), not the real one;
// it holds only what this mod calls.
package net.minecraft;

public class class_5251 {
    public final int rgb;

    public class_5251(int rgb) {
        this.rgb = rgb;
    }

    public static class_5251 method_27717(int rgb) {
        return new class_5251(rgb);
    }
}
