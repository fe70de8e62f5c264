/*
 * Rewrites a player's arm poses in the avatar render state so their status shows in the model. It
 * bails out whenever the game is already animating the arms or the body is not standing or
 * crouching. Otherwise it looks up the real Player for the state, gets a status from ClientSide
 * and a left/right target pair from StatusArmPose. It then converts each target into a vanilla
 * ArmPose.
 */
package com.peltatix.playerstatuses.b.neoforge_1_21_11.client;

import com.peltatix.playerstatuses.PlayerStatus;
import com.peltatix.playerstatuses.StatusArmPose;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Player;

/** Applies the arm pose for a player's status (see {@link StatusArmPose}). */
public final class ArmPoseRenderer {
    private ArmPoseRenderer() {}

    public static void apply(AvatarRenderState state) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || state == null) {
            return;
        }
        // An active pose owns the arms: leave using items, attacks, elytra flight, swimming and
        // spin-attacks alone.
        if (state.isUsingItem || state.attackTime > 0.0F || state.isFallFlying
                || state.isVisuallySwimming || state.isAutoSpinAttack) {
            return;
        }
        // Only drive the standing/crouching base pose.
        if (state.pose != Pose.STANDING && state.pose != Pose.CROUCHING) {
            return;
        }
        // The render state carries only an entity id, so the Player is fetched from the client
        // level. A missing entity or a non-player entity is skipped.
        Entity entity = mc.level.getEntity(state.id);
        if (!(entity instanceof Player player)) {
            return;
        }
        PlayerStatus status = ClientSide.statusForArmPose(player);
        if (status.isNone()) {
            return;
        }
        // The main-arm side is passed along so the returned pair can follow the player's
        // handedness instead of assuming right-handed.
        boolean mainRight = state.mainArm == HumanoidArm.RIGHT;
        StatusArmPose.Pair poses = StatusArmPose.forStatus(status, mainRight, state.ageInTicks);
        state.rightArmPose = mapPose(state.rightArmPose, poses.right());
        state.leftArmPose = mapPose(state.leftArmPose, poses.left());
    }

    /**
     * Only an arm that is EMPTY or holding an ITEM may be overridden. HIGH becomes BLOCK and LOW
     * becomes ITEM, and any other target keeps the current pose. For example, current EMPTY with
     * target HIGH gives BLOCK, while any pose other than EMPTY or ITEM is returned unchanged
     * whatever the target.
     */
    private static HumanoidModel.ArmPose mapPose(HumanoidModel.ArmPose current, StatusArmPose target) {
        if (current != HumanoidModel.ArmPose.EMPTY && current != HumanoidModel.ArmPose.ITEM) {
            return current; // an arm already doing something else is left untouched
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
