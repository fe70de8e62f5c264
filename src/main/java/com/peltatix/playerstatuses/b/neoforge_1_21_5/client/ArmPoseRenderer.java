/*
 * Rewrites the arm poses stored in a PlayerRenderState so that a player with an active status is
 * drawn with arms raised or lowered. apply finds the Player behind the render state, gets its
 * status from ClientSide, and asks StatusArmPose for a target per arm. It then writes both pose
 * fields through reflection. The Field handles are resolved once at class load, and if either is
 * missing, apply does nothing at all.
 */
package com.peltatix.playerstatuses.b.neoforge_1_21_5.client;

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
 * Holds arms in a status's natural pose by reflection on PlayerRenderState's
 * arm pose fields. Arms with a live purpose (using an item, attacking, flying,
 * swimming, spin attacking) are never disturbed.
 */
public final class ArmPoseRenderer {
    /**
     * Each candidate name is tried in order and the first public field found is used; the result
     * is null when none match.
     */
    private static final Field RIGHT_ARM_POSE =
            findField(PlayerRenderState.class, "rightArmPose", "field_55304", "field_53429");
    private static final Field LEFT_ARM_POSE =
            findField(PlayerRenderState.class, "leftArmPose", "field_55306", "field_53430");

    private ArmPoseRenderer() {
    }

    private static Field findField(Class<?> type, String... names) {
        for (String name : names) {
            try {
                // getField searches public fields only, including inherited ones. setAccessible is
                // set so the later get and set calls go through.
                Field f = type.getField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException ignored) {
            }
        }
        return null;
    }

    public static void apply(PlayerRenderState state) {
        if (RIGHT_ARM_POSE == null || LEFT_ARM_POSE == null) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || state == null) {
            return;
        }
        // Arms in use take precedence over everything below.
        if (state.isUsingItem || state.attackTime > 0.0F || state.isFallFlying
                || state.isVisuallySwimming || state.isAutoSpinAttack) {
            return;
        }
        // Only standing or crouching players are posed.
        if (state.pose != Pose.STANDING && state.pose != Pose.CROUCHING) {
            return;
        }
        // Looks up the entity by the render state's id in the client level. Anything that is
        // missing or is not a Player is left unposed.
        Entity entity = mc.level.getEntity(state.id);
        if (!(entity instanceof Player player)) {
            return;
        }
        PlayerStatus status = ClientSide.statusForArmPose(player);
        // When the status reports none, the poses stay exactly as the renderer set them.
        if (status.isNone()) {
            return;
        }
        // The main arm tells StatusArmPose which side is dominant, and it returns one target for
        // each side.
        boolean rightHanded = player.getMainArm() == HumanoidArm.RIGHT;
        StatusArmPose.Pair poses = StatusArmPose.forStatus(status, rightHanded, state.ageInTicks);
        try {
            // Both current poses are read before either is written, and each side is mapped on its
            // own.
            HumanoidModel.ArmPose right = (HumanoidModel.ArmPose) RIGHT_ARM_POSE.get(state);
            HumanoidModel.ArmPose left = (HumanoidModel.ArmPose) LEFT_ARM_POSE.get(state);
            RIGHT_ARM_POSE.set(state, mapPose(right, poses.right()));
            LEFT_ARM_POSE.set(state, mapPose(left, poses.left()));
        } catch (IllegalAccessException ignored) {
        }
    }

    /**
     * Worked cases: EMPTY with target HIGH gives BLOCK; EMPTY with target LOW gives ITEM; ITEM
     * with target LOW stays ITEM. Any other target returns the current pose unchanged.
     */
    private static HumanoidModel.ArmPose mapPose(HumanoidModel.ArmPose current, StatusArmPose target) {
        // Only moderate the "doing nothing" default (EMPTY) and the held-item default (ITEM).
        // Any other pose the renderer chose is kept as it is.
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
