// Stand-in for Minecraft's ItemStack (official names with SRG aliases), not the real one: an item,
// a count, damage and whether it is enchanted.
package net.minecraft.world.item;

public class ItemStack {
    public static final ItemStack EMPTY = new ItemStack(null, 0);
    public static final ItemStack f_41583_ = EMPTY;

    private final Item item;
    private int count;
    private int damage;
    private boolean enchanted;

    public ItemStack(Item item, int count) {
        this.item = item;
        this.count = count;
    }

    public boolean isEmpty() { return item == null || count <= 0; }
    public boolean m_41619_() { return isEmpty(); }

    /**
     * An empty stack gives null in this stub, while Minecraft gives the air item.
     */
    public Item getItem() { return isEmpty() ? null : item; }
    public Item m_41720_() { return getItem(); }

    public int getCount() { return isEmpty() ? 0 : count; }
    public int m_41613_() { return getCount(); }

    public int getMaxStackSize() { return isEmpty() ? 64 : item.getMaxStackSize(); }

    public boolean isStackable() { return getMaxStackSize() > 1 && !isDamageableItem(); }
    public boolean m_41753_() { return isStackable(); }

    public boolean isDamageableItem() { return !isEmpty() && item.getMaxDamage() > 0; }
    public boolean m_41763_() { return isDamageableItem(); }

    /**
     * Nothing in this stub sets the damage, so this is always false.
     */
    public boolean isDamaged() { return isDamageableItem() && damage > 0; }
    public boolean m_41768_() { return isDamaged(); }

    public boolean isEnchanted() { return enchanted; }
    public boolean m_41793_() { return enchanted; }
    public void setEnchanted(boolean enchanted) { this.enchanted = enchanted; }
}
