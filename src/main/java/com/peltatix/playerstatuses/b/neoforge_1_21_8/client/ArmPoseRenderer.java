/*
 * Rewrites a player's render-state arm poses to reflect that player's status. apply first returns
 * early when a reflected field is missing, no level is loaded, or combat, flight or swimming
 * animation owns the arms. It then finds the entity by the state's id, asks ClientSide for the
 * player's status, and asks StatusArmPose for a right/left pair computed from handedness and
 * ageInTicks. The pair is written back through reflection, and only onto arms that are currently
 * EMPTY or ITEM.
 */
package com.peltatix.playerstatuses.b.neoforge_1_21_8.client;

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
 * Applies {@link StatusArmPose} to the render state's arm poses.
 * The arm-pose fields are looked up reflectively under their named and
 * intermediary names.
 */
public final class ArmPoseRenderer {

    /**
     * Candidate names are tried in order and the first public field found is used. If either
     * lookup fails, apply does nothing at all rather than posing only one arm.
     */
    private static final Field RIGHT_ARM_POSE = findField(PlayerRenderState.class,
            "rightArmPose", "field_55304", "field_53429");
    private static final Field LEFT_ARM_POSE = findField(PlayerRenderState.class,
            "leftArmPose", "field_55306", "field_53430");

    private ArmPoseRenderer() {
    }

    /**
     * Returns null when none of the names matches a public field of the type or its supertypes.
     */
    private static Field findField(Class<?> type, String... names) {
        for (String name : names) {
            try {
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
        // Skip during combat / active-item / swimming / elytra / spin-attack
        // so a status pose never fights "raise sword" or "swing".
        if (state.isUsingItem
                || state.attackTime > 0.0F
                || state.isFallFlying
                || state.isVisuallySwimming
                || state.isAutoSpinAttack) {
            return;
        }
        // Only on an upright pose.
        if (state.pose != Pose.STANDING && state.pose != Pose.CROUCHING) {
            return;
        }

        // The render state carries only an entity id, so the live Player is looked up in the
        // client level to read its status and main arm. Entities that are not found, or are not
        // players, are skipped.
        Entity entity = mc.level.getEntity(state.id);
        if (!(entity instanceof Player player)) {
            return;
        }
        PlayerStatus status = ClientSide.statusForArmPose(player);
        if (status.isNone()) {
            return;
        }

        // Handedness lets StatusArmPose decide which side gets which pose, and ageInTicks is
        // passed through as its time input.
        boolean rightHanded = player.getMainArm() == HumanoidArm.RIGHT;
        StatusArmPose.Pair poses = StatusArmPose.forStatus(
                status, rightHanded, state.ageInTicks);
        // Both current poses are read before either is written, and each is mapped on its own, so
        // a bow or shield pose on one arm survives while the other arm is replaced.
        try {
            HumanoidModel.ArmPose currentRight =
                    (HumanoidModel.ArmPose) RIGHT_ARM_POSE.get(state);
            HumanoidModel.ArmPose currentLeft =
                    (HumanoidModel.ArmPose) LEFT_ARM_POSE.get(state);
            RIGHT_ARM_POSE.set(state, mapPose(currentRight, poses.right()));
            LEFT_ARM_POSE.set(state, mapPose(currentLeft, poses.left()));
        } catch (IllegalAccessException ignored) {
        }
    }

    // Only override an empty or plain item-holding pose; any other pose is kept.
    private static HumanoidModel.ArmPose mapPose(HumanoidModel.ArmPose current, StatusArmPose target) {
        if (current != HumanoidModel.ArmPose.EMPTY && current != HumanoidModel.ArmPose.ITEM) {
            return current;
        }
        // HIGH → shield-block raise, LOW → item-hold raise.
        if (target == StatusArmPose.HIGH) {
            return HumanoidModel.ArmPose.BLOCK;
        }
        if (target == StatusArmPose.LOW) {
            return HumanoidModel.ArmPose.ITEM;
        }
        // Any other target value leaves the empty or item pose unchanged.
        return current;
    }
}
