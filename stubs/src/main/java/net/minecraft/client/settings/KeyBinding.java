// Stand-in for Minecraft's net.minecraft.client.settings.KeyBinding (MCP names), not the real class: holds only
// what this mod calls plus what a launcher needs to press it.
package net.minecraft.client.settings;

public class KeyBinding {
    private final String name;
    private final int key;
    private final String category;
    private boolean down;
    private int clickCount;

    public KeyBinding(String name, int key, String category) {
        this.name = name;
        this.key = key;
        this.category = category;
    }

    public String getName() { return name; }
    public String getCategory() { return category; }
    public int getKey() { return key; }

    /** Launcher side: press or release the key; a press counts one click. */
    public void setDown(boolean down) {
        if (down && !this.down) clickCount++;
        this.down = down;
    }

    public boolean func_151470_d() { return down; }

    public boolean func_151468_f() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }

    @Override public String toString() { return name + " [" + category + "]"; }
}
