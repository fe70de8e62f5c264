/*
 * Called with a player, their model and a partial tick, apply returns early on null input,
 * vanilla-driven states, poses other than standing or crouching, and an empty status. Otherwise it
 * fetches the status from ClientSide and a right/left pose pair from StatusArmPose. It then writes
 * each side back through mapPose.
 */
package com.peltatix.playerstatuses.b.forge_1_21_1.client;

import com.peltatix.playerstatuses.PlayerStatus;
import com.peltatix.playerstatuses.StatusArmPose;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Player;

/**
 * Client-side arm rendering for player statuses. Sets the arm poses on the player model from the poses
 * derived by {@link StatusArmPose}, unless the arm already holds another pose or the player is using an item,
 * attacking or in a special pose.
 */
public final class ArmPoseRenderer {
    private ArmPoseRenderer() {
    }

    /**
     * The model's arm poses are changed in place. The method returns nothing.
     */
    public static void apply(Player player, PlayerModel<?> model, float partialTick) {
        if (player == null || model == null) {
            return;
        }
        // Vanilla handles active item use, attacks and special poses itself — leave those untouched.
        if (player.isUsingItem()
                || model.attackTime > 0.0F
                || player.isFallFlying()
                || player.isVisuallySwimming()
                || player.isAutoSpinAttack()) {
            return;
        }
        Pose pose = player.getPose();
        // Sleeping, swimming, dying and all other poses keep the vanilla arms.
        if (pose != Pose.STANDING && pose != Pose.CROUCHING) {
            return;
        }

        PlayerStatus status = ClientSide.statusForArmPose(player);
        if (status.isNone()) {
            return;
        }

        boolean mainRight = player.getMainArm() == HumanoidArm.RIGHT;
        // The time is tickCount plus the partial tick, giving a fractional value: tick 100 with
        // partial 0.25 passes 100.25. mainRight is false for left-handed players, which tells
        // StatusArmPose which side is the main hand.
        StatusArmPose.Pair poses = StatusArmPose.forStatus(status, mainRight, player.tickCount + partialTick);

        model.rightArmPose = mapPose(model.rightArmPose, poses.right());
        model.leftArmPose = mapPose(model.leftArmPose, poses.left());
    }

    /**
     * Only an arm that is EMPTY or ITEM may be overridden. HIGH becomes BLOCK and LOW becomes
     * ITEM. Any other target leaves the current pose, so an EMPTY arm with such a target stays
     * EMPTY.
     */
    private static HumanoidModel.ArmPose mapPose(HumanoidModel.ArmPose current, StatusArmPose target) {
        if (current != HumanoidModel.ArmPose.EMPTY && current != HumanoidModel.ArmPose.ITEM) {
            // Something else already claimed the arm — don't fight it.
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
