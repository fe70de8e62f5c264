/*
 * For each avatar render state, finds the matching player entity by id in the client level and
 * asks ClientSide for that player's status. The status is then turned into one StatusArmPose per
 * arm and mapped onto vanilla arm poses. Nothing is changed while the player is in a state whose
 * own animation drives the arms, or when the status is none.
 */
package com.peltatix.playerstatuses.b.neoforge_1_21_10.client;

import com.peltatix.playerstatuses.PlayerStatus;
import com.peltatix.playerstatuses.StatusArmPose;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Player;

/**
 * Applies {@link StatusArmPose} to an {@link AvatarRenderState} by swapping in vanilla's
 * arm poses.
 */
public final class ArmPoseRenderer {

    private ArmPoseRenderer() {}

    /**
     * Applies the rendered player's status arm pose to {@code state}.
     *
     * @param state avatar render state
     */
    public static void apply(AvatarRenderState state) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || state == null) {
            return;
        }
        // Using an item, attacking, gliding, swimming and spin attacks already animate the arms,
        // so the status pose is skipped so it does not fight them.
        if (state.isUsingItem || state.attackTime > 0.0F || state.isFallFlying
                || state.isVisuallySwimming || state.isAutoSpinAttack) {
            return;
        }
        // Only the standing and crouching poses get status arms, so sleeping, swimming and other
        // poses are left alone.
        if (state.pose != Pose.STANDING && state.pose != Pose.CROUCHING) {
            return;
        }
        // state.id is the entity id. If the entity is missing, the lookup returns null, the
        // instanceof check fails and the method returns.
        Entity entity = mc.level.getEntity(state.id);
        if (!(entity instanceof Player player)) {
            return;
        }
        PlayerStatus status = ClientSide.statusForArmPose(player);
        if (status.isNone()) {
            return;
        }
        // The handedness and ageInTicks are passed through to forStatus, which returns one target
        // pose for each arm.
        boolean rightHanded = state.mainArm == HumanoidArm.RIGHT;
        StatusArmPose.Pair poses = StatusArmPose.forStatus(status, rightHanded, state.ageInTicks);
        state.rightArmPose = mapPose(state.rightArmPose, poses.right());
        state.leftArmPose = mapPose(state.leftArmPose, poses.left());
    }

    /**
     * Only arms that are empty or holding a plain item are overridden. Any other vanilla pose is
     * kept. For example, EMPTY with a HIGH target becomes BLOCK, EMPTY with a LOW target becomes
     * ITEM, and BLOCK stays BLOCK whatever the target is.
     */
    private static HumanoidModel.ArmPose mapPose(HumanoidModel.ArmPose current, StatusArmPose target) {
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
