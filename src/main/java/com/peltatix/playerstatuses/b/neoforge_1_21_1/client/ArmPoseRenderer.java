/*
 * Poses a rendered player's arms to match their status, and only when vanilla is not already
 * driving the arms. A chain of guards returns early while the player swings, uses an item, flies,
 * swims, spin-attacks or is in a pose other than standing or crouching. It also returns early when
 * the status is none. Otherwise StatusArmPose computes a per-arm target from the status, the main
 * hand and the time, and each target is written onto the model.
 */
package com.peltatix.playerstatuses.b.neoforge_1_21_1.client;

import com.peltatix.playerstatuses.PlayerStatus;
import com.peltatix.playerstatuses.StatusArmPose;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Player;

/** Applies a {@link StatusArmPose} to vanilla's held-item arm poses: {@code ITEM} for LOW,
 *  {@code BLOCK} for HIGH. Only while standing or crouching and not using an item, attacking,
 *  fall flying, swimming or spin attacking. */
public final class ArmPoseRenderer {

    private ArmPoseRenderer() {}

    public static void apply(Player p, PlayerModel<?> model, float partialTick) {
        if (p == null || model == null) return;
        // attackTime above zero means a swing animation is in progress, and the status pose would
        // overwrite it.
        if (p.isUsingItem() || model.attackTime > 0F) return;
        if (p.isFallFlying() || p.isVisuallySwimming() || p.isAutoSpinAttack()) return;
        Pose pose = p.getPose();
        if (pose != Pose.STANDING && pose != Pose.CROUCHING) return;
        PlayerStatus status = ClientSide.statusForArmPose(p);
        if (status.isNone()) return;

        // For a left-handed player this is false, which lets StatusArmPose choose which arm gets
        // which pose.
        boolean rightHand = p.getMainArm() == HumanoidArm.RIGHT;
        // The time is fractional for smooth animation. For example, tickCount 100 with partialTick
        // 0.25 passes 100.25.
        StatusArmPose.Pair poses = StatusArmPose.forStatus(status, rightHand, p.tickCount + partialTick);
        model.rightArmPose = mapPose(model.rightArmPose, poses.right());
        model.leftArmPose = mapPose(model.leftArmPose, poses.left());
    }

    /** Only overrides EMPTY and ITEM poses; any other pose vanilla set wins. */
    private static HumanoidModel.ArmPose mapPose(HumanoidModel.ArmPose current, StatusArmPose target) {
        // For example, a bow or crossbow pose set by vanilla is returned unchanged.
        if (current != HumanoidModel.ArmPose.EMPTY && current != HumanoidModel.ArmPose.ITEM) return current;
        if (target == StatusArmPose.HIGH) return HumanoidModel.ArmPose.BLOCK;
        if (target == StatusArmPose.LOW) return HumanoidModel.ArmPose.ITEM;
        // Targets other than HIGH and LOW leave the current pose as it is.
        return current;
    }
}
