// Stand-in for Minecraft's Item (official names with SRG aliases), not the real one: an item kind
// with its translation key, stack size and durability.
package net.minecraft.world.item;

public class Item {
    private final String descriptionId;
    private final int maxStackSize;
    private final int maxDamage;

    public Item(String descriptionId, int maxStackSize, int maxDamage) {
        this.descriptionId = descriptionId;
        this.maxStackSize = maxStackSize;
        this.maxDamage = maxDamage;
    }

    public String getDescriptionId() { return descriptionId; }
    public String m_5524_() { return descriptionId; }

    public int getMaxStackSize() { return maxStackSize; }

    public int getMaxDamage() { return maxDamage; }
}
