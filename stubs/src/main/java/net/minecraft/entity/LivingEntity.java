// Stand-in for Minecraft's LivingEntity under MCP names (1.16.5), not the real one: body yaw,
// primary hand and the movement flags this mod reads. It extends the official-name LivingEntity so
// that MCP players are official Entities too and can ride in Forge's RenderNameplateEvent (1.16-1.18).
package net.minecraft.entity;

import net.minecraft.util.HandSide;
import net.minecraft.world.World;

public class LivingEntity extends net.minecraft.world.entity.LivingEntity {
    /** Body yaw and its previous-tick value. */
    public float field_70761_aq, field_70760_ar;
    private HandSide primaryHand = HandSide.RIGHT;
    private net.minecraft.item.ItemStack mainHand = net.minecraft.item.ItemStack.field_190927_a;
    private boolean handActive, elytraFlying, spinAttacking;

    public LivingEntity(World world) {
        super(null, null);
        this.field_70170_p = world;
    }

    @Override
    public void tick() {
        field_70760_ar = field_70761_aq;
        super.tick();
    }

    public HandSide func_184591_cq() { return primaryHand; }

    /** The item in the main hand. */
    public net.minecraft.item.ItemStack func_184614_ca() { return mainHand; }

    public boolean func_184587_cr() { return handActive; }

    public boolean func_184613_cA() { return elytraFlying; }

    public boolean func_204805_cN() { return spinAttacking; }
}
