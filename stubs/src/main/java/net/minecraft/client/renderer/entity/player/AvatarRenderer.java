// Stand-in for Minecraft's net.minecraft.client.renderer.entity.player.AvatarRenderer (26), not the real
// class: the render-state step that the mc26 arm-pose mixin follows. It copies what the mod reads from the
// entity into the state, then fires the injection point the mixin names (standin.fabric.Injections).
package net.minecraft.client.renderer.entity.player;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.world.entity.Avatar;
import net.minecraft.world.phys.Vec3;

import standin.fabric.Injections;

public class AvatarRenderer extends EntityRenderer<Avatar, AvatarRenderState> {
    public void extractRenderState(Avatar entity, AvatarRenderState state, float partialTick) {
        state.id = entity.getId();
        state.x = entity.getX();
        state.y = entity.getY();
        state.z = entity.getZ();
        state.ageInTicks = entity.tickCount + partialTick;
        state.boundingBoxWidth = entity.getBbWidth();
        state.boundingBoxHeight = entity.getBbHeight();
        state.bodyRot = entity.yBodyRot;
        state.pose = entity.getPose();
        state.isUsingItem = entity.isUsingItem();
        state.isFallFlying = entity.isFallFlying();
        state.isAutoSpinAttack = entity.isAutoSpinAttack();
        state.isVisuallySwimming = entity.isVisuallySwimming();
        state.mainArm = entity.getMainArm();
        state.nameTag = entity.shouldShowName() ? entity.getName() : null;
        state.nameTagAttachment = new Vec3(0.0, entity.getBbHeight() + 0.5, 0.0);
        state.rightArmPose = entity.getMainHandItem().isEmpty() ? HumanoidModel.ArmPose.EMPTY : HumanoidModel.ArmPose.ITEM;
        state.leftArmPose = HumanoidModel.ArmPose.EMPTY;
        Injections.fire(this, "net/minecraft/client/renderer/entity/player/AvatarRenderer", "extractRenderState", "TAIL",
                entity, state, partialTick);
    }
}
