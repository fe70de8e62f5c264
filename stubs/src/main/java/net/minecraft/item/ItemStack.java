// Stand-in for Minecraft's ItemStack under MCP names (1.16.5), not the real one: an item, a count,
// damage and whether it is enchanted.
package net.minecraft.item;

public class ItemStack {
    public static final ItemStack field_190927_a = new ItemStack(null, 0);

    private final Item item;
    private int count;
    private int damage;
    private boolean enchanted;

    public ItemStack(Item item, int count) {
        this.item = item;
        this.count = count;
    }

    public boolean func_190926_b() { return item == null || count <= 0; }

    public Item func_77973_b() { return func_190926_b() ? null : item; }

    public int func_190916_E() { return func_190926_b() ? 0 : count; }

    public int func_77976_d() { return func_190926_b() ? 64 : item.func_77639_j(); }

    /** Stackable: more than one fits and it takes no damage. */
    public boolean func_77985_e() { return func_77976_d() > 1 && !func_77984_f(); }

    /** Damageable. */
    public boolean func_77984_f() { return !func_190926_b() && item.func_77612_l() > 0; }

    /** Damaged. */
    public boolean func_77951_h() { return func_77984_f() && damage > 0; }

    public boolean func_77948_v() { return enchanted; }
    public void setEnchanted(boolean enchanted) { this.enchanted = enchanted; }
}
