/*
 * Rewrites a player model's two arm poses from the player's status, called per frame with a
 * partial tick. apply returns early on null input, on any of the listed player or model
 * conditions, and on poses other than STANDING or CROUCHING. Otherwise it asks ClientSide for the
 * status and StatusArmPose for a per-arm target, keyed on handedness and a fractional time.
 * mapPose then turns each target into a vanilla arm pose.
 */
package com.peltatix.playerstatuses.b.forge_1_19.client;

import com.peltatix.playerstatuses.PlayerStatus;
import com.peltatix.playerstatuses.StatusArmPose;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Player;

public final class ArmPoseRenderer {
    private ArmPoseRenderer() {
    }

    public static void apply(Player player, PlayerModel<?> model, float partialTick) {
        if (player == null || model == null) {
            return;
        }
        // Leave the arms alone while another animation is driving them.
        if (player.m_6117_() || model.f_102608_ > 0.0F || player.m_21255_()
                || player.m_6067_() || player.m_21209_()) {
            return;
        }

        Pose pose = player.m_20089_();
        if (pose != Pose.STANDING && pose != Pose.CROUCHING) {
            return;
        }

        PlayerStatus status = ClientSide.statusForArmPose(player);
        // With no status the model keeps whatever poses were already set.
        if (status.isNone()) {
            return;
        }

        boolean rightHanded = player.m_5737_() == HumanoidArm.RIGHT;
        // Adding partialTick to f_19797_ makes the time fractional: 100 plus 0.25 gives 100.25,
        // not a value that steps once per tick.
        StatusArmPose.Pair poses = StatusArmPose.forStatus(status, rightHanded, player.f_19797_ + partialTick);

        // Each arm's current pose is passed in so mapPose can return it unchanged.
        model.f_102816_ = mapPose(model.f_102816_, poses.right());
        model.f_102815_ = mapPose(model.f_102815_, poses.left());
    }

    // Only overrides arms that are empty or holding a plain item.
    private static HumanoidModel.ArmPose mapPose(HumanoidModel.ArmPose current, StatusArmPose target) {
        if (current != HumanoidModel.ArmPose.EMPTY && current != HumanoidModel.ArmPose.ITEM) {
            return current;
        }
        if (target == StatusArmPose.HIGH) {
            return HumanoidModel.ArmPose.BLOCK;
        }
        if (target == StatusArmPose.LOW) {
            return HumanoidModel.ArmPose.ITEM;
        }
        // HIGH maps to BLOCK and LOW to ITEM: an EMPTY arm with LOW becomes ITEM, while a target
        // that is neither keeps the current pose.
        return current;
    }
}
