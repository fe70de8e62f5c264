// Stand-in for the Minecraft type class_1792 (Item) (Fabric intermediary name), not the real one;
// it holds only what this mod calls.
package net.minecraft;

public class class_1792 {
    public static final class_1792 AIR = new class_1792("block.minecraft.air", 64, 0);

    private final String translationKey;
    public final int maxCount;
    public final int maxDamage;

    public class_1792(String translationKey, int maxCount, int maxDamage) {
        this.translationKey = translationKey;
        this.maxCount = maxCount;
        this.maxDamage = maxDamage;
    }

    public String method_7876() {
        return translationKey;
    }
}
