// Stand-in for Minecraft's LivingEntity (official names with SRG aliases), not the real one: body
// rotation, main arm and the movement flags this mod reads.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public class LivingEntity extends Entity {
    public float yBodyRot, yBodyRotO;
    public float f_20883_, f_20884_;
    /**
     * This stub has no setters, so the arm, the held item and the three flags below keep their
     * defaults, while in Minecraft they follow the entity's state.
     */
    private HumanoidArm mainArm = HumanoidArm.RIGHT;
    private net.minecraft.world.item.ItemStack mainHandItem = net.minecraft.world.item.ItemStack.EMPTY;
    private boolean usingItem, fallFlying, autoSpinAttack;

    public LivingEntity(EntityType<?> type, Level level) { super(type, level); }

    public void setYBodyRot(float rot) { yBodyRot = f_20883_ = rot; }

    @Override
    public void tick() {
        yBodyRotO = f_20884_ = yBodyRot;
        super.tick();
    }

    public HumanoidArm getMainArm() { return mainArm; }
    public HumanoidArm m_5737_() { return mainArm; }

    public net.minecraft.world.item.ItemStack getMainHandItem() { return mainHandItem; }
    public net.minecraft.world.item.ItemStack m_21205_() { return mainHandItem; }

    public boolean isUsingItem() { return usingItem; }
    public boolean m_6117_() { return usingItem; }

    public boolean isFallFlying() { return fallFlying; }
    public boolean m_21255_() { return fallFlying; }

    public boolean isAutoSpinAttack() { return autoSpinAttack; }
    public boolean m_21209_() { return autoSpinAttack; }
}
