// Stand-in for Minecraft's net.minecraft.client.renderer.entity.state.HumanoidRenderState, not the real class: the
// humanoid part of a frame's render state (only the fields this mod reads and writes).
package net.minecraft.client.renderer.entity.state;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.world.entity.HumanoidArm;

public class HumanoidRenderState extends LivingEntityRenderState {
    public float attackTime;
    public boolean isUsingItem;
    public HumanoidArm mainArm = HumanoidArm.RIGHT;
    public HumanoidModel.ArmPose leftArmPose = HumanoidModel.ArmPose.EMPTY;
    public HumanoidModel.ArmPose rightArmPose = HumanoidModel.ArmPose.EMPTY;
}
