// Stand-in for Minecraft's Slot (official names with SRG aliases), not the real one: a menu slot's
// position on screen and the stack in it.
package net.minecraft.world.inventory;

import net.minecraft.world.item.ItemStack;

public class Slot {
    public final int x, y;
    public final int f_40220_, f_40221_;
    private ItemStack item = ItemStack.EMPTY;

    public Slot(int x, int y) {
        this.x = f_40220_ = x;
        this.y = f_40221_ = y;
    }

    public ItemStack getItem() { return item; }
    public ItemStack m_7993_() { return item; }
    public void set(ItemStack stack) { this.item = stack == null ? ItemStack.EMPTY : stack; }

    public int getMaxStackSize() { return 64; }

    public int getMaxStackSize(ItemStack stack) { return Math.min(getMaxStackSize(), stack.getMaxStackSize()); }
    public int m_5866_(ItemStack stack) { return getMaxStackSize(stack); }
}
