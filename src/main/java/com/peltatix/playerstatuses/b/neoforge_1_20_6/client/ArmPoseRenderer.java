/*
 * Changes a player model's arm poses during rendering to reflect the player's status. apply
 * returns early for any state where vanilla animates the arms. Otherwise it gets the status from
 * ClientSide and asks StatusArmPose for a pose per arm, given handedness and a time value. mapPose
 * then turns each target into a vanilla ArmPose, but only over a default pose.
 */
package com.peltatix.playerstatuses.b.neoforge_1_20_6.client;

import com.peltatix.playerstatuses.PlayerStatus;
import com.peltatix.playerstatuses.StatusArmPose;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Player;

/**
 * Applies the status arm poses from {@link StatusArmPose} to a rendered player model.
 * Only the vanilla default poses are overwritten; nothing is restored because the
 * model recomputes its pose fields every frame.
 */
public final class ArmPoseRenderer {
    private ArmPoseRenderer() {}

    public static void apply(Player player, PlayerModel<?> model, float partialTick) {
        if (player == null || model == null) return;
        // leave the arms to vanilla while using an item, swinging, gliding, swimming
        // or spin-attacking
        if (player.isUsingItem()
                || model.attackTime > 0.0F
                || player.isFallFlying()
                || player.isVisuallySwimming()
                || player.isAutoSpinAttack())
            return;
        // only standing and crouching poses get a status arm pose
        Pose pose = player.getPose();
        // Any other pose, such as sleeping or swimming, leaves the model untouched.
        if (pose != Pose.STANDING && pose != Pose.CROUCHING) return;

        PlayerStatus status = ClientSide.statusForArmPose(player);
        // With no status, apply returns before touching either arm pose.
        if (status.isNone()) return;
        // Handedness is passed along so the left and right targets can differ depending on which
        // arm is the main one.
        boolean rightHanded = player.getMainArm() == HumanoidArm.RIGHT;
        // The time is the whole tick count plus the frame fraction, e.g. tick 100 with partialTick
        // 0.25 gives 100.25, so the value changes between ticks too.
        StatusArmPose.Pair p = StatusArmPose.forStatus(status, rightHanded, player.tickCount + partialTick);
        // Each arm is mapped from its own current pose, so an arm holding a bow keeps that pose
        // while the other arm can still change.
        model.rightArmPose = mapPose(model.rightArmPose, p.right());
        model.leftArmPose = mapPose(model.leftArmPose, p.left());
    }

    private static HumanoidModel.ArmPose mapPose(HumanoidModel.ArmPose current, StatusArmPose target) {
        // never overwrite an active pose (bow, spyglass, crossbow, block); only the
        // vanilla defaults EMPTY and ITEM are replaced
        if (current != HumanoidModel.ArmPose.EMPTY && current != HumanoidModel.ArmPose.ITEM) {
            return current;
        }
        // HIGH is drawn with the BLOCK pose, and LOW with the ITEM pose.
        if (target == StatusArmPose.HIGH) return HumanoidModel.ArmPose.BLOCK;
        if (target == StatusArmPose.LOW) return HumanoidModel.ArmPose.ITEM;
        // Any other target leaves the default EMPTY or ITEM pose as it was.
        return current;
    }
}
