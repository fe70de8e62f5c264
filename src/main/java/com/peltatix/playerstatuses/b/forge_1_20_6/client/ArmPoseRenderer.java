/*
 * Raises or lowers a player model's arms to reflect the player's status by rewriting the model's
 * rightArmPose and leftArmPose fields. apply bails out whenever vanilla already drives the arms or
 * the player is neither standing nor crouching. Otherwise it asks ClientSide for the status and
 * StatusArmPose for a target per hand, and mapPose turns each target into a vanilla ArmPose.
 */
package com.peltatix.playerstatuses.b.forge_1_20_6.client;

import com.peltatix.playerstatuses.PlayerStatus;
import com.peltatix.playerstatuses.StatusArmPose;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Player;

/**
 * Client-side arm visuals: applies {@link StatusArmPose} to a vanilla player
 * model when the player's status maps to a pose.
 */
public final class ArmPoseRenderer {

    private ArmPoseRenderer() {}

    /**
     * Applies a status-driven arm pose to {@code model}, mutating its
     * arm-pose fields. Leaves vanilla behavior untouched when nothing applies.
     */
    public static void apply(Player player, PlayerModel<?> model, float partialTick) {
        if (player == null || model == null) return;

        // Vanilla's own pose already applied (item use, attack, fly, swim, riptide).
        if (player.isUsingItem() || model.attackTime > 0.0F
                || player.isFallFlying() || player.isVisuallySwimming()
                || player.isAutoSpinAttack()) return;
        Pose pose = player.getPose();
        // Sleeping, swimming, crawling and the other poses keep their vanilla arms.
        if (pose != Pose.STANDING && pose != Pose.CROUCHING) return;

        PlayerStatus status = ClientSide.statusForArmPose(player);
        if (status.isNone()) return; // no status-driven pose forced

        boolean mainRight = player.getMainArm() == HumanoidArm.RIGHT;
        // The time argument counts fractional ticks: tick 200 at partialTick 0.25 gives 200.25, so
        // a time-dependent pose can change between ticks.
        StatusArmPose.Pair pose1 = StatusArmPose.forStatus(status, mainRight, player.tickCount + partialTick);

        // Map the generic StatusArmPose to a vanilla Model.ArmPose per hand.
        model.rightArmPose = mapPose(model.rightArmPose, pose1.right());
        model.leftArmPose = mapPose(model.leftArmPose, pose1.left());
    }

    /**
     * Overrides a hand only when its pose is currently EMPTY or ITEM, so held
     * items with their own pose keep their native animation.
     */
    private static HumanoidModel.ArmPose mapPose(HumanoidModel.ArmPose current, StatusArmPose target) {
        // BLOCK stands in for a raised arm and ITEM for a lowered one; any target other than HIGH
        // or LOW leaves the hand as it was.
        if (current != HumanoidModel.ArmPose.EMPTY && current != HumanoidModel.ArmPose.ITEM) return current;
        if (target == StatusArmPose.HIGH) return HumanoidModel.ArmPose.BLOCK;
        if (target == StatusArmPose.LOW) return HumanoidModel.ArmPose.ITEM;
        return current;
    }
}
