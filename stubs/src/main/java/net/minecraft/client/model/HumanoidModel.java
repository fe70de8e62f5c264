// Stand-in for Minecraft's net.minecraft.client.model.HumanoidModel, not the real class: holds only what this mod
// calls: the arm poses and the attack swing (official and SRG names; a renderer reads them).
package net.minecraft.client.model;

public class HumanoidModel<T> {
    public enum ArmPose { EMPTY, ITEM, BLOCK, BOW_AND_ARROW, THROW_SPEAR, CROSSBOW_CHARGE, CROSSBOW_HOLD, SPYGLASS, TOOT_HORN, BRUSH }

    public ArmPose leftArmPose = ArmPose.EMPTY;
    public ArmPose rightArmPose = ArmPose.EMPTY;
    public ArmPose f_102815_ = ArmPose.EMPTY;
    public ArmPose f_102816_ = ArmPose.EMPTY;
    public float attackTime;
    public float f_102608_;
}
