// Stand-in for Minecraft's net.minecraft.client.renderer.entity.model.BipedModel (MCP names), not the real class:
// holds only what this mod calls: the arm poses and the swing progress.
package net.minecraft.client.renderer.entity.model;

public class BipedModel<T> {
    public enum ArmPose { EMPTY, ITEM, BLOCK, BOW_AND_ARROW, THROW_SPEAR, CROSSBOW_CHARGE, CROSSBOW_HOLD }

    public ArmPose field_187075_l = ArmPose.EMPTY; // leftArmPose
    public ArmPose field_187076_m = ArmPose.EMPTY; // rightArmPose
    public float field_217112_c;                  // swingProgress
}
