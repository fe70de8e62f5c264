/*
 * Re-poses a player model's arms each frame from the player's status. apply returns early whenever
 * the player or model is already in another animation, a pose other than standing or crouching, or
 * has no status. Otherwise it asks StatusArmPose for a target per arm and lets mapPose convert
 * each into a vanilla ArmPose.
 */
package com.peltatix.playerstatuses.b.forge_1_19_4.client;

import com.peltatix.playerstatuses.PlayerStatus;
import com.peltatix.playerstatuses.StatusArmPose;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Player;

/**
 * Applies the {@link StatusArmPose} of a player's status to the arm poses of
 * their player model.
 */
public final class ArmPoseRenderer {

    private ArmPoseRenderer() {}

    /**
     * Re-pose the player model's arms from the player's status, but only while
     * the player is standing or crouching and not otherwise busy or animated.
     */
    public static void apply(Player player, PlayerModel<?> model, float partialTick) {
        if (player == null || model == null) return;
        // Leaves the arms to vanilla while m_6117_ is true or the model's f_102608_ is above zero.
        if (player.m_6117_() || model.f_102608_ > 0.0F) return;
        if (player.m_21255_() || player.m_6067_() || player.m_21209_()) return;
        Pose pose = player.m_20089_();
        if (pose != Pose.STANDING && pose != Pose.CROUCHING) return;

        PlayerStatus status = ClientSide.statusForArmPose(player);
        if (status.isNone()) return;

        boolean rightHanded = player.m_5737_() == HumanoidArm.RIGHT;
        // The time passed is the tick count plus partialTick, for example 120 + 0.5 = 120.5, so
        // the pose can change between rendered frames.
        StatusArmPose.Pair poses = StatusArmPose.forStatus(status, rightHanded,
                player.f_19797_ + partialTick);
        // The right and left targets already account for handedness, so each maps straight onto
        // its own model arm.
        model.f_102816_ = mapPose(model.f_102816_, poses.right());
        model.f_102815_ = mapPose(model.f_102815_, poses.left());
    }

    /**
     * Map a status arm target onto the vanilla arm pose: EMPTY/ITEM arms become
     * BLOCK for HIGH and ITEM for LOW; any other current pose is left alone.
     */
    private static HumanoidModel.ArmPose mapPose(HumanoidModel.ArmPose current,
                                                 StatusArmPose target) {
        // Only EMPTY and ITEM arms are overridden. For example, a BLOCK arm stays BLOCK whatever
        // the target, while an EMPTY arm with target HIGH becomes BLOCK.
        if (current != HumanoidModel.ArmPose.EMPTY && current != HumanoidModel.ArmPose.ITEM) {
            return current;
        }
        if (target == StatusArmPose.HIGH) return HumanoidModel.ArmPose.BLOCK;
        if (target == StatusArmPose.LOW) return HumanoidModel.ArmPose.ITEM;
        return current;
    }
}
