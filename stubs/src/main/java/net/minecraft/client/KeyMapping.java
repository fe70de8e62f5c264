// Stand-in for Minecraft's net.minecraft.client.KeyMapping, not the real class: holds only what this mod calls
// (official and SRG names) plus what a launcher needs to press it.
package net.minecraft.client;

public class KeyMapping {
    /** The category of a key mapping (newer versions use this instead of a category string). */
    public static final class Category {
        public static final Category MULTIPLAYER = new Category("key.categories.multiplayer");
        private final String id;
        public Category(String id) { this.id = id; }
        public String id() { return id; }
        @Override public String toString() { return id; }
    }

    private final String name;
    private int key;
    private final String category;
    private boolean down;
    private int clickCount;

    public KeyMapping(String name, int key, String category) {
        this.name = name;
        this.key = key;
        this.category = category;
    }

    public KeyMapping(String name, int key, Category category) {
        this(name, key, category.id());
    }

    public String getName() { return name; }
    public String getCategory() { return category; }
    public int getKey() { return key; }

    /** Launcher side: press or release the key; a press counts one click. */
    public void setDown(boolean down) {
        if (down && !this.down) clickCount++;
        this.down = down;
    }

    public boolean isDown() { return down; }
    public boolean m_90857_() { return isDown(); }

    public boolean consumeClick() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }
    public boolean m_90859_() { return consumeClick(); }

    @Override public String toString() { return name + " [" + category + "]"; }
}
