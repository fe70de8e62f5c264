// Stand-in for Minecraft's net.minecraft.client.renderer.entity.state.LivingEntityRenderState, not the real class:
// the living-entity part of a frame's render state (only the fields this mod reads).
package net.minecraft.client.renderer.entity.state;

import net.minecraft.world.entity.Pose;

public class LivingEntityRenderState extends EntityRenderState {
    public float bodyRot;
    public Pose pose = Pose.STANDING;
    public boolean isAutoSpinAttack;
    public boolean isFallFlying;
    public boolean isVisuallySwimming;
}
