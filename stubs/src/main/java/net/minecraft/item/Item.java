// Stand-in for Minecraft's Item under MCP names (1.16.5), not the real one: an item kind with its
// translation key, stack size and durability.
package net.minecraft.item;

public class Item {
    private final String translationKey;
    private final int maxStackSize;
    private final int maxDamage;

    public Item(String translationKey, int maxStackSize, int maxDamage) {
        this.translationKey = translationKey;
        this.maxStackSize = maxStackSize;
        this.maxDamage = maxDamage;
    }

    public String func_77658_a() { return translationKey; }

    public int func_77639_j() { return maxStackSize; }

    public int func_77612_l() { return maxDamage; }
}
