/*
 * Overrides the player model's arm poses each frame to act out the player's current status. apply
 * returns early on several player and model conditions and on any pose other than standing or
 * crouching. Otherwise it asks ClientSide for the status and StatusArmPose for a pose pair, which
 * mapPose merges into the model's existing arm poses.
 */
package com.peltatix.playerstatuses.b.forge_1_16_5.client;

import com.peltatix.playerstatuses.PlayerStatus;
import com.peltatix.playerstatuses.StatusArmPose;

import net.minecraft.client.renderer.entity.model.BipedModel;
import net.minecraft.client.renderer.entity.model.PlayerModel;
import net.minecraft.entity.Pose;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.util.HandSide;

public final class ArmPoseRenderer {
    private ArmPoseRenderer() {}

    public static void apply(PlayerEntity player, PlayerModel<?> model, float partialTick) {
        if (player == null || model == null) {
            return;
        }
        // If any of these player checks holds, or the model field is positive, the arm poses the
        // game already set are left untouched.
        if (player.func_184587_cr() || model.field_217112_c > 0.0f || player.func_184613_cA()
                || player.func_213314_bj() || player.func_204805_cN()) {
            return;
        }
        Pose pose = player.func_213283_Z();
        if (pose != Pose.STANDING && pose != Pose.CROUCHING) {
            return;
        }
        PlayerStatus status = ClientSide.statusForArmPose(player);
        if (status.isNone()) {
            return;
        }
        boolean rightHanded = player.func_184591_cq() == HandSide.RIGHT;
        // The time argument is the tick counter plus partialTick, so the pose can change smoothly
        // between ticks.
        StatusArmPose.Pair poses = StatusArmPose.forStatus(status, rightHanded, player.field_70173_aa + partialTick);
        model.field_187076_m = mapPose(model.field_187076_m, poses.right());
        model.field_187075_l = mapPose(model.field_187075_l, poses.left());
    }

    /**
     * Only EMPTY or ITEM arms are replaced, so any other pose the game already chose wins. HIGH
     * becomes BLOCK, LOW becomes ITEM, and any other target keeps the current pose. For example,
     * current EMPTY with target LOW gives ITEM.
     */
    private static BipedModel.ArmPose mapPose(BipedModel.ArmPose current, StatusArmPose target) {
        if (current != BipedModel.ArmPose.EMPTY && current != BipedModel.ArmPose.ITEM) {
            return current;
        }
        if (target == StatusArmPose.HIGH) {
            return BipedModel.ArmPose.BLOCK;
        }
        if (target == StatusArmPose.LOW) {
            return BipedModel.ArmPose.ITEM;
        }
        return current;
    }
}
