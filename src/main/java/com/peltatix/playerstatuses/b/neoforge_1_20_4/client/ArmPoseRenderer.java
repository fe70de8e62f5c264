/*
 * Runs with the player, the model and the partial tick. It asks ClientSide for the status, turns
 * it into a per-arm target through StatusArmPose, and writes the result into the model's arm pose
 * fields. Each guard returns early and leaves the model's poses untouched. mapPose reads the pose
 * already stored in the model, so the result depends on what was set there before this call.
 */
package com.peltatix.playerstatuses.b.neoforge_1_20_4.client;

import com.peltatix.playerstatuses.PlayerStatus;
import com.peltatix.playerstatuses.StatusArmPose;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Player;

/**
 * Drives the player model's arm state directly per status, rather than running a per-frame rotation
 * animation on the arm. Skipped while the player uses an item, swings, glides, swims or spin-attacks, and
 * only for standing or crouching poses.
 */
public final class ArmPoseRenderer {
    private ArmPoseRenderer() {
    }

    public static void apply(Player player, PlayerModel<?> model, float partialTick) {
        if (player == null || model == null) {
            return;
        }
        // A positive attackTime means the model is mid-swing, so the status pose is skipped until
        // the swing ends.
        if (player.isUsingItem() || model.attackTime > 0.0F
                || player.isFallFlying() || player.isVisuallySwimming() || player.isAutoSpinAttack()) {
            return;
        }
        Pose pose = player.getPose();
        if (pose != Pose.STANDING && pose != Pose.CROUCHING) {
            return;
        }
        PlayerStatus status = ClientSide.statusForArmPose(player);
        if (status.isNone()) {
            return;
        }
        // Handedness goes to StatusArmPose so it can pick which arm to raise. Adding partialTick
        // to tickCount gives a time value that advances smoothly between ticks.
        boolean rightHanded = player.getMainArm() == HumanoidArm.RIGHT;
        StatusArmPose.Pair pair = StatusArmPose.forStatus(status, rightHanded, player.tickCount + partialTick);
        model.rightArmPose = mapPose(model.rightArmPose, pair.right());
        model.leftArmPose = mapPose(model.leftArmPose, pair.left());
    }

    // Only fill an arm vanilla left "empty" (or merely holding an item); any other vanilla arm pose is kept.
    private static HumanoidModel.ArmPose mapPose(HumanoidModel.ArmPose current, StatusArmPose target) {
        if (current != HumanoidModel.ArmPose.EMPTY && current != HumanoidModel.ArmPose.ITEM) {
            return current;
        }
        // HIGH becomes BLOCK and LOW becomes ITEM. For example, an EMPTY arm with target LOW
        // becomes ITEM, while any other target leaves EMPTY as it is.
        if (target == StatusArmPose.HIGH) {
            return HumanoidModel.ArmPose.BLOCK;
        }
        if (target == StatusArmPose.LOW) {
            return HumanoidModel.ArmPose.ITEM;
        }
        return current;
    }
}
