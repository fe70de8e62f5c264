// Stand-in for the Minecraft type class_12099 (a permission of 1.21.11) and its set (Fabric intermediary name), not the real one;
// it holds only what this mod calls.
package net.minecraft;

public class class_12099 {
    public static final class_12099 field_63210 = new class_12099(3);

    public final int level;

    public class_12099(int level) {
        this.level = level;
    }

    /** The permissions a command source holds. */
    @FunctionalInterface
    public interface PermissionSet {
        boolean hasPermission(class_12099 permission);
    }
}
