/*
 * Overrides the arm poses on a player model for the current frame according to the player's
 * status. apply gets the status from ClientSide and asks StatusArmPose for a right/left pair. It
 * passes each side through mapPose, which reads the pose already on the model and decides whether
 * the status pose may replace it.
 */
package com.peltatix.playerstatuses.b.neoforge_1_20_2.client;

import com.peltatix.playerstatuses.PlayerStatus;
import com.peltatix.playerstatuses.StatusArmPose;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Player;

/**
 * Applies status-specific arm poses from {@link StatusArmPose} to the player model. Nothing changes
 * while the player uses an item, attacks, flies, swims or spin-attacks, or is neither standing nor
 * crouching.
 */
public final class ArmPoseRenderer {

    private ArmPoseRenderer() {
    }

    public static void apply(Player player, PlayerModel<?> model, float partialTicks) {
        if (player == null || model == null || player.isUsingItem()
                || model.attackTime > 0.0F
                || player.isFallFlying()
                || player.isVisuallySwimming()
                || player.isAutoSpinAttack()) {
            return;
        }
        Pose pose = player.getPose();
        if (pose != Pose.STANDING && pose != Pose.CROUCHING) return;

        // A status with isNone true leaves both arms exactly as they were.
        PlayerStatus status = ClientSide.statusForArmPose(player);
        if (status.isNone()) return;
        // Handedness goes to StatusArmPose, which decides which side gets which pose. The pair it
        // returns is read back as model right and left.
        boolean mainRight = player.getMainArm() == HumanoidArm.RIGHT;
        // Adding the partial tick gives a continuous time value. For example, tickCount 120 at
        // partialTicks 0.25 passes 120.25, so any time-based pose moves smoothly between ticks.
        StatusArmPose.Pair poses = StatusArmPose.forStatus(status, mainRight, player.tickCount + partialTicks);
        model.rightArmPose = mapPose(model.rightArmPose, poses.right());
        model.leftArmPose = mapPose(model.leftArmPose, poses.left());
    }

    /** Only replaces an empty or plain item pose; any other vanilla pose is kept. */
    private static HumanoidModel.ArmPose mapPose(HumanoidModel.ArmPose current, StatusArmPose target) {
        if (current != HumanoidModel.ArmPose.EMPTY && current != HumanoidModel.ArmPose.ITEM) {
            return current;
        }
        // HIGH is drawn with the vanilla BLOCK pose and LOW with ITEM. Any other target keeps the
        // current pose.
        if (target == StatusArmPose.HIGH) return HumanoidModel.ArmPose.BLOCK;
        if (target == StatusArmPose.LOW) return HumanoidModel.ArmPose.ITEM;
        return current;
    }
}
