// Stand-in for the Minecraft type class_304 (KeyBinding) (Fabric intermediary name), not the real one;
// it holds only what this mod calls.
package net.minecraft;

public class class_304 {
    public final String translationKey;
    public final int code;
    public final String category;
    private boolean pressed;
    private int timesPressed;

    public class_304(String translationKey, int code, String category) {
        this.translationKey = translationKey;
        this.code = code;
        this.category = category;
    }

    public class_304(String translationKey, int code, class_11900 category) {
        this(translationKey, code, category.id);
    }

    public boolean method_1434() {
        return pressed;
    }

    public boolean method_1436() {
        if (timesPressed == 0) return false;
        timesPressed--;
        return true;
    }

    /** What the game does when the key goes down or up. */
    public void setPressed(boolean down) {
        if (down && !pressed) timesPressed++;
        pressed = down;
    }

    public static class class_11900 {
        public static final class_11900 field_62557 = new class_11900("key.categories.multiplayer");

        public final String id;

        public class_11900(String id) {
            this.id = id;
        }
    }
}
