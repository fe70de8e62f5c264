// Stand-in for Minecraft's Slot under MCP names (1.16.5), not the real one: a container slot's
// position on screen and the stack in it.
package net.minecraft.inventory.container;

import net.minecraft.item.ItemStack;

public class Slot {
    /** Position on screen. */
    public final int field_75223_e, field_75221_f;
    private ItemStack stack = ItemStack.field_190927_a;

    public Slot(int x, int y) {
        this.field_75223_e = x;
        this.field_75221_f = y;
    }

    public ItemStack func_75211_c() { return stack; }
    public void func_75215_d(ItemStack stack) { this.stack = stack == null ? ItemStack.field_190927_a : stack; }

    public int func_75219_a() { return 64; }

    /** How many of this stack fit. */
    public int func_178170_b(ItemStack stack) { return Math.min(func_75219_a(), stack.func_77976_d()); }
}
