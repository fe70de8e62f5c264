/*
 * Rewrites the right and left arm poses in a player's render state from that player's status.
 * apply reads the entity id from the state and looks up the Player in the client level. It then
 * asks ClientSide for the status and StatusArmPose for a target per arm, and writes mapped vanilla
 * poses back through reflected fields. It returns early when a field was not found, no level
 * exists, the player is mid-gesture or neither standing nor crouching, or the status is none.
 */
package com.peltatix.playerstatuses.b.forge_1_21_8.client;

import com.peltatix.playerstatuses.PlayerStatus;
import com.peltatix.playerstatuses.StatusArmPose;

import java.lang.reflect.Field;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.entity.state.PlayerRenderState;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Player;

/**
 * Frames another player's arms by their visible {@link PlayerStatus}. The arm-pose fields are
 * looked up by reflection under several names. Poses only apply over neutral stances.
 */
public final class ArmPoseRenderer {
    /**
     * Resolved once at class load by trying each name in order with getField, which finds only
     * public fields. If no name matches, the result is null and apply does nothing at all.
     */
    private static final Field RIGHT_ARM_POSE =
            findField(PlayerRenderState.class, "rightArmPose", "field_55304", "field_53429");
    private static final Field LEFT_ARM_POSE =
            findField(PlayerRenderState.class, "leftArmPose", "field_55306", "field_53430");

    private ArmPoseRenderer() {}

    private static Field findField(Class<?> type, String... names) {
        for (String name : names) {
            try {
                Field f = type.getField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException ignored) {
                // try the next name
            }
        }
        return null;
    }

    /** Set both arm poses for this state from the player's status. */
    public static void apply(PlayerRenderState state) {
        if (RIGHT_ARM_POSE == null || LEFT_ARM_POSE == null) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || state == null) {
            return;
        }
        // Leave the player's own gesture (use / attack / swim / elytra / spin) untouched.
        if (state.isUsingItem || state.attackTime > 0.0F
                || state.isFallFlying || state.isVisuallySwimming || state.isAutoSpinAttack) {
            return;
        }
        // Only frame a standing or crouching stance.
        if (state.pose != Pose.STANDING && state.pose != Pose.CROUCHING) {
            return;
        }

        // The render state carries only the entity id, so the live entity is fetched to read its
        // status and main arm. Entities that are not players stop here.
        Entity entity = mc.level.getEntity(state.id);
        if (!(entity instanceof Player player)) {
            return;
        }
        PlayerStatus status = ClientSide.statusForArmPose(player);
        if (status.isNone()) {
            return;
        }

        // Handedness is passed on so StatusArmPose can decide which arm gets which target.
        boolean rightHanded = player.getMainArm() == HumanoidArm.RIGHT;
        StatusArmPose.Pair poses = StatusArmPose.forStatus(status, rightHanded, state.ageInTicks);

        try {
            // The current poses are read first so that mapPose can keep any pose vanilla already
            // chose.
            HumanoidModel.ArmPose right = (HumanoidModel.ArmPose) RIGHT_ARM_POSE.get(state);
            HumanoidModel.ArmPose left = (HumanoidModel.ArmPose) LEFT_ARM_POSE.get(state);
            RIGHT_ARM_POSE.set(state, mapPose(right, poses.right()));
            LEFT_ARM_POSE.set(state, mapPose(left, poses.left()));
        } catch (IllegalAccessException ignored) {
            // leave the vanilla arms rather than crash rendering
        }
    }

    /** Apply our pose only over an empty or plain item pose; any other pose is kept. */
    private static HumanoidModel.ArmPose mapPose(HumanoidModel.ArmPose current, StatusArmPose target) {
        // For example, a hand with a pose other than EMPTY or ITEM keeps that pose. An empty or
        // plain item hand becomes BLOCK for target HIGH and ITEM for target LOW, and any other
        // target leaves it unchanged.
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
