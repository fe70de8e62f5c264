// Stand-in for the Minecraft type class_1799 (ItemStack) (Fabric intermediary name), not the real one;
// it holds only what this mod calls.
package net.minecraft;

public class class_1799 {
    public static final class_1799 field_8037 = new class_1799(class_1792.AIR, 0);

    private final class_1792 item;
    private int count;
    public int damage;
    public boolean enchanted;

    public class_1799(class_1792 item, int count) {
        this.item = item;
        this.count = count;
    }

    public class_1792 method_7909() {
        return item;
    }

    public int method_7947() {
        return count;
    }

    public boolean method_7960() {
        return item == class_1792.AIR || count <= 0;
    }

    public int method_7914() {
        return item.maxCount;
    }

    public boolean method_7946() {
        return method_7914() > 1 && !method_7963();
    }

    public boolean method_7963() {
        return item.maxDamage > 0;
    }

    public boolean method_7986() {
        return method_7963() && damage > 0;
    }

    public boolean method_7942() {
        return enchanted;
    }
}
