/*
 * Filters out render states that already have their own arm animation and finds the player entity
 * by the state's id. It then asks ClientSide for that player's status and turns the status into a
 * left/right StatusArmPose pair. Each side is translated into a HumanoidModel arm pose that only
 * overwrites empty or plain-item poses.
 */
package com.peltatix.playerstatuses.b.forge_1_21_10.client;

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
 * Applies a {@link StatusArmPose} to a player's arm poses in an {@link AvatarRenderState}.
 *
 * <p>Nothing is changed while the player uses an item, attacks, flies with elytra, swims,
 * spin-attacks or is in a pose other than standing or crouching, when the entity is not a
 * client-side {@link Player}, or when the player's status is none.</p>
 */
public final class ArmPoseRenderer {

    private ArmPoseRenderer() {
    }

    public static void apply(AvatarRenderState state) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || state == null) {
            return;
        }
        if (state.isUsingItem || state.attackTime > 0.0F || state.isFallFlying
                || state.isVisuallySwimming || state.isAutoSpinAttack) {
            return;
        }
        if (state.pose != Pose.STANDING && state.pose != Pose.CROUCHING) {
            return;
        }

        // The render state holds only the entity id, so the live Player is fetched from the level;
        // an id with no loaded entity gives null and stops here.
        Entity entity = mc.level.getEntity(state.id);
        if (!(entity instanceof Player)) {
            return;
        }

        PlayerStatus status = ClientSide.statusForArmPose((Player) entity);
        if (status.isNone()) {
            return;
        }

        // A LEFT main arm gives false here; the flag is passed with ageInTicks to
        // StatusArmPose.forStatus, which returns the target pose for each side.
        boolean rightHanded = state.mainArm == HumanoidArm.RIGHT;
        StatusArmPose.Pair poses = StatusArmPose.forStatus(status, rightHanded, state.ageInTicks);
        state.rightArmPose = mapPose(state.rightArmPose, poses.right());
        state.leftArmPose = mapPose(state.leftArmPose, poses.left());
    }

    /** Only an empty or plain item arm pose is replaced; HIGH becomes BLOCK, LOW becomes ITEM. */
    private static HumanoidModel.ArmPose mapPose(HumanoidModel.ArmPose current, StatusArmPose target) {
        // Example: a special pose such as BOW_AND_ARROW is returned unchanged, while EMPTY with
        // target HIGH becomes BLOCK; any target other than HIGH or LOW keeps the current pose.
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
