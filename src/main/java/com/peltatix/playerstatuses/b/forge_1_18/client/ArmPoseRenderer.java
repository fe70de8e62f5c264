/*
 * Rewrites a player model's two arm-pose fields from the player's status, but only when nothing
 * else already controls the arms. apply runs a chain of early returns, then gets the status from
 * ClientSide and a right/left pair from StatusArmPose.forStatus. It passes each entry through
 * mapPose, which reads the field's current value.
 */
package com.peltatix.playerstatuses.b.forge_1_18.client;

import com.peltatix.playerstatuses.PlayerStatus;
import com.peltatix.playerstatuses.StatusArmPose;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Player;

/**
 * Maps {@link StatusArmPose} onto {@link PlayerModel} arm poses for players in HIGH/LOW poses.
 */
public final class ArmPoseRenderer {

    private ArmPoseRenderer() {
    }

    /**
     * Applies status arm poses to the player model — only when an arm pose is needed.
     *
     * @param player       rendered player
     * @param model        player model for this renderer
     * @param partialTick  partial tick for time-based animations
     */
    public static void apply(Player player, PlayerModel<?> model, float partialTick) {
        // With no player or model there is nothing to read or write, so the arms are left as they
        // are.
        if (player == null || model == null) {
            return;
        }
        // ── Guard: skip if an animation has already set arm poses for this frame ──
        if (player.m_6117_()
                || model.f_102608_ > 0.0F
                || player.m_21255_()
                || player.m_6067_()) {
            return;
        }
        if (player.m_21209_()) {
            return;
        }
        final Pose pose = player.m_20089_();
        // Only standing and crouching get status arms; any other pose returns before the status is
        // looked up.
        if (pose != Pose.STANDING && pose != Pose.CROUCHING) {
            return;
        }
        final PlayerStatus status = ClientSide.statusForArmPose(player);
        // A player without a status keeps the model's current poses.
        if (status.isNone()) {
            return;
        }
        final boolean rightHanded = player.m_5737_() == HumanoidArm.RIGHT;
        // The integer field plus the frame's partial tick gives a fractional time, e.g. 100 + 0.25
        // = 100.25. The main arm is passed so that forStatus can pick a pose for each hand.
        final StatusArmPose.Pair poses = StatusArmPose.forStatus(status, rightHanded, player.f_19797_ + partialTick);
        model.f_102816_ = mapPose(model.f_102816_, poses.right());
        model.f_102815_ = mapPose(model.f_102815_, poses.left());
    }

    /**
     * For example, EMPTY with HIGH becomes BLOCK, and ITEM with LOW stays ITEM. Any target other
     * than HIGH or LOW returns the current pose.
     */
    private static HumanoidModel.ArmPose mapPose(HumanoidModel.ArmPose current, StatusArmPose target) {
        // Only EMPTY and ITEM poses may be replaced; any other pose is kept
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
