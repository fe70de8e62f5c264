/*
 * Overrides a player model's arm poses so that the player's status shows in how the arms are held.
 * It first checks several player and model states and gets the status from ClientSide. It then
 * asks StatusArmPose for a target per arm and writes each one back through mapPose, which keeps
 * any pose that is not a resting one.
 */
package com.peltatix.playerstatuses.b.forge_1_20_4.client;

import com.peltatix.playerstatuses.PlayerStatus;
import com.peltatix.playerstatuses.StatusArmPose;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Player;

/**
 * Procedural arm pose for a player's status. Mutates the {@link PlayerModel}'s
 * arm {@link HumanoidModel.ArmPose} in place, skipping players that are using an
 * item, swinging, fall-flying, swimming, riptiding or not standing/crouching.
 */
public final class ArmPoseRenderer {

    private ArmPoseRenderer() {
    }

    public static void apply(Player player, PlayerModel<?> model, float partialTick) {
        if (player == null || model == null) return;
        // If any of these checks is true, both arms stay as the game set them.
        if (player.m_6117_() || (model.f_102608_ > 0.0F)
                || player.m_21255_() || player.m_6067_() || player.m_21209_()) {
            return;
        }
        Pose pose = player.m_20089_();
        // Only the standing and crouching poses are altered.
        if (pose != Pose.STANDING && pose != Pose.CROUCHING) return;

        PlayerStatus status = ClientSide.statusForArmPose(player);
        if (status.isNone()) return;

        boolean rightHanded = player.m_5737_() == HumanoidArm.RIGHT;
        // The time passed is f_19797_ plus the partial tick, for example 120 + 0.25 = 120.25. This
        // keeps a time-based pose moving smoothly between ticks.
        StatusArmPose.Pair arms = StatusArmPose.forStatus(status, rightHanded, player.f_19797_ + partialTick);

        // f_102816_ takes the pair's right() target and f_102815_ takes the left() target.
        model.f_102816_ = mapPose(model.f_102816_, arms.right());
        model.f_102815_ = mapPose(model.f_102815_, arms.left());
    }

    /**
     * Replace only a resting slot — {@link HumanoidModel.ArmPose#EMPTY}
     * or {@link HumanoidModel.ArmPose#ITEM} — with the status' arm pose;
     * any other pose is kept.
     */
    private static HumanoidModel.ArmPose mapPose(HumanoidModel.ArmPose current, StatusArmPose target) {
        // For example, a BOW pose already set is kept. An EMPTY slot with a HIGH target becomes
        // BLOCK, and one with a LOW target becomes ITEM. Any other target leaves the slot
        // unchanged.
        if (current != HumanoidModel.ArmPose.EMPTY && current != HumanoidModel.ArmPose.ITEM)
            return current;
        if (target == StatusArmPose.HIGH) return HumanoidModel.ArmPose.BLOCK;
        if (target == StatusArmPose.LOW) return HumanoidModel.ArmPose.ITEM;
        return current;
    }
}
