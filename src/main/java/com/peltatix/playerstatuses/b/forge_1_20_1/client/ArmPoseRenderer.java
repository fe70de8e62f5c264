/*
 * Raises or lowers a player model's arms to show that player's status, reusing vanilla arm poses.
 * apply returns early when any of several player or model checks holds, or when the pose is
 * neither STANDING nor CROUCHING. Otherwise it fetches the status from ClientSide and asks
 * StatusArmPose for a right/left pair. That call uses which arm m_5737_ reports and a fractional
 * time. Each result is written through mapPose, which keeps whatever arm pose the model already
 * carries unless it is EMPTY or ITEM.
 */
package com.peltatix.playerstatuses.b.forge_1_20_1.client;

import com.peltatix.playerstatuses.PlayerStatus;
import com.peltatix.playerstatuses.StatusArmPose;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Player;

/**
 * Applies a {@link StatusArmPose} to a player's model by overriding the model's
 * right/left arm poses: HIGH maps to vanilla's BLOCK pose and LOW to ITEM. Arms that
 * already have a pose other than EMPTY or ITEM keep it.
 */
public final class ArmPoseRenderer {

    private ArmPoseRenderer() {}

    public static void apply(Player player, PlayerModel<?> model, float partialTick) {
        if (player == null || model == null) return;

        // Leave vanilla poses alone while the player is busy with them.
        if (player.m_6117_() || model.f_102608_ > 0.0F || player.m_21255_()
            || player.m_6067_() || player.m_21209_()) return;

        // Only standing or crouching players.
        Pose anim = player.m_20089_();
        // Any other pose returns here and leaves both arms untouched.
        if (anim != Pose.STANDING && anim != Pose.CROUCHING) return;

        PlayerStatus status = ClientSide.statusForArmPose(player);
        // A NONE status returns before touching the model, so its current arm poses stand.
        if (status.isNone()) return;

        // The time passed on is f_19797_ plus partialTick, e.g. 100 + 0.25 = 100.25.
        boolean rightSwing = player.m_5737_() == HumanoidArm.RIGHT;
        StatusArmPose.Pair poses = StatusArmPose.forStatus(status, rightSwing,
            player.f_19797_ + partialTick);

        // f_102816_ takes the pair's right() value and f_102815_ its left() value, each filtered
        // through mapPose.
        model.f_102816_ = mapPose(model.f_102816_, poses.right());
        model.f_102815_ = mapPose(model.f_102815_, poses.left());
    }

    /**
     * For example, current EMPTY with target HIGH gives BLOCK, and current ITEM with target LOW
     * stays ITEM. A current pose of BLOCK is kept whatever the target. Any target other than HIGH
     * or LOW leaves the current pose as it is.
     */
    private static HumanoidModel.ArmPose mapPose(HumanoidModel.ArmPose current, StatusArmPose target) {
        if (current != HumanoidModel.ArmPose.EMPTY && current != HumanoidModel.ArmPose.ITEM) {
            return current;
        }
        if (target == StatusArmPose.HIGH) return HumanoidModel.ArmPose.BLOCK;
        if (target == StatusArmPose.LOW) return HumanoidModel.ArmPose.ITEM;
        return current;
    }
}
