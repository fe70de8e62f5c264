/*
 * Adjusts the arm poses on a player's extracted avatar render state, changing the state in place.
 * After several early-return guards, the method looks up the live Player by the state's id, asks
 * ClientSide for the status to show, and asks StatusArmPose for a per-arm target. mapPose then
 * turns each target into a vanilla ArmPose.
 */
package com.peltatix.playerstatuses.b.forge_1_21_11.client;

import com.peltatix.playerstatuses.PlayerStatus;
import com.peltatix.playerstatuses.StatusArmPose;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Player;

/**
 * Applies the active status's arm pose to the two arms of a player's extracted avatar render state. The decision of
 * which pose to apply to which hand lives in {@link StatusArmPose}.
 */
public final class ArmPoseRenderer {

    private ArmPoseRenderer() {}

    public static void apply(AvatarRenderState state) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || state == null) {
            return;
        }
        // Let the vanilla poses win wherever the player is busy or in a non-standard pose.
        if (state.isUsingItem || state.attackTime > 0.0f || state.isFallFlying || state.isVisuallySwimming || state.isAutoSpinAttack) {
            return;
        }
        if (state.pose != Pose.STANDING && state.pose != Pose.CROUCHING) {
            return;
        }
        // The render state carries only an entity id, so the entity is fetched from the client
        // level. A non-player entity, or an id no longer in the level, ends the method.
        Entity entity = mc.level.getEntity(state.id);
        if (!(entity instanceof Player player)) {
            return;
        }
        PlayerStatus status = ClientSide.statusForArmPose(player);
        if (status.isNone()) {
            return;
        }
        // main is true when the right arm is the main arm. It is passed to forStatus together with
        // ageInTicks.
        boolean main = state.mainArm == HumanoidArm.RIGHT;
        StatusArmPose.Pair poses = StatusArmPose.forStatus(status, main, state.ageInTicks);
        // Only repaint a hand Minecraft left at its neutral/held pose; never override a pose it actively chose.
        state.rightArmPose = mapPose(state.rightArmPose, poses.right());
        state.leftArmPose = mapPose(state.leftArmPose, poses.left());
    }

    private static HumanoidModel.ArmPose mapPose(HumanoidModel.ArmPose current, StatusArmPose target) {
        // Only EMPTY and ITEM may be replaced. A HIGH target becomes BLOCK, a LOW target becomes
        // ITEM, and any other target keeps the current pose. For example, EMPTY with HIGH gives
        // BLOCK, while any other current pose is returned untouched.
        if (current != HumanoidModel.ArmPose.EMPTY && current != HumanoidModel.ArmPose.ITEM) {
            return current;
        }
        if (target == StatusArmPose.HIGH) {
            return HumanoidModel.ArmPose.BLOCK;
        }
        if (target == StatusArmPose.LOW) {
            return HumanoidModel.ArmPose.ITEM;
        }
        return current;
    }
}
