/*
 * Changes the player model's arm poses to show the player's current status, but only when nothing
 * else is driving the arms. It returns early on several player and model conditions, on any pose
 * other than standing or crouching, and when ClientSide reports no status. StatusArmPose picks a
 * right and left pose from the status, handedness and a time value. mapPose then turns each into a
 * game ArmPose without overriding poses already set.
 */
package com.peltatix.playerstatuses.b.forge_1_17.client;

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
        // If model.f_102608_ is above zero or any of these player checks is true, the model is
        // left untouched.
        if (player.m_6117_() || model.f_102608_ > 0.0f || player.m_21255_()
                || player.m_6067_() || player.m_21209_()) {
            return;
        }
        Pose pose = player.m_20089_();
        if (pose != Pose.STANDING && pose != Pose.CROUCHING) {
            return;
        }

        PlayerStatus status = ClientSide.statusForArmPose(player);
        if (status.isNone()) {
            return;
        }

        boolean rightHanded = player.m_5737_() == HumanoidArm.RIGHT;
        // The time value is player.f_19797_ plus partialTick, so it changes between whole ticks.
        StatusArmPose.Pair pair = StatusArmPose.forStatus(status, rightHanded,
                player.f_19797_ + partialTick);
        // The right-hand target goes to f_102816_ and the left-hand target to f_102815_.
        model.f_102816_ = mapPose(model.f_102816_, pair.right());
        model.f_102815_ = mapPose(model.f_102815_, pair.left());
    }

    private static HumanoidModel.ArmPose mapPose(HumanoidModel.ArmPose current, StatusArmPose target) {
        // Only EMPTY or ITEM poses are replaced, so any other pose already set keeps priority. For
        // example, HIGH on an EMPTY arm becomes BLOCK, LOW becomes ITEM, and any other target
        // leaves the pose as it was.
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
