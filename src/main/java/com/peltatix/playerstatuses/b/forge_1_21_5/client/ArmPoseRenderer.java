/*
 * Adjusts the arm poses on a player render state so they reflect that player's status. The apply
 * method returns early in several cases. Otherwise it finds the Player in the client level by the
 * state's entity id, gets the status from ClientSide, and gets a left/right StatusArmPose pair
 * from StatusArmPose.forStatus using the player's handedness and the state's ageInTicks. It then
 * writes the mapped poses back through Field handles that were resolved once at class load. If
 * either handle could not be resolved, apply does nothing at all.
 */
package com.peltatix.playerstatuses.b.forge_1_21_5.client;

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
 * Overrides the arm poses in a player render state to match the player's status, setting
 * the arms to {@link HumanoidModel.ArmPose#ITEM} or {@link HumanoidModel.ArmPose#BLOCK}
 * according to the mapped {@link StatusArmPose}.
 */
public final class ArmPoseRenderer {
    /**
     * The candidate names are tried in order, and the first public field found is used.
     */
    private static final Field RIGHT_ARM_POSE = findField(
            PlayerRenderState.class,
            "rightArmPose", "field_55304", "field_53429"
    );
    private static final Field LEFT_ARM_POSE = findField(
            PlayerRenderState.class,
            "leftArmPose", "field_55306", "field_53430"
    );

    private ArmPoseRenderer() {
    }

    /**
     * getField finds only public fields. The method returns null when none of the names exist,
     * which makes apply a no-op.
     */
    private static Field findField(Class<?> type, String... names) {
        for (String name : names) {
            try {
                Field field = type.getField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException ignored) {
                // Try next candidate name for this field.
            }
        }
        return null;
    }

    /**
     * Mutates the render state to override both arms' {@link HumanoidModel.ArmPose}s. No-op
     * when the player is using an item, attacking, fall-flying, swimming, spin-attacking,
     * neither standing nor crouching, or has no status.
     */
    public static void apply(PlayerRenderState state) {
        // Both handles are required, so a partial lookup leaves both arms with their vanilla poses
        // rather than changing just one.
        if (RIGHT_ARM_POSE == null || LEFT_ARM_POSE == null) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || state == null) {
            return;
        }
        // An attackTime above zero means a swing is in progress. The status pose is skipped during
        // it so the swing animation is kept.
        if (state.isUsingItem || state.attackTime > 0.0f || state.isFallFlying
                || state.isVisuallySwimming || state.isAutoSpinAttack) {
            return;
        }
        if (state.pose != Pose.STANDING && state.pose != Pose.CROUCHING) {
            return;
        }

        // The render state carries only the entity id, so look the player up in the level.
        Entity entity = mc.level.getEntity(state.id);
        // The pattern match also rejects a null result, for example when the entity is not loaded
        // in mc.level.
        if (!(entity instanceof Player other)) {
            return;
        }
        PlayerStatus status = ClientSide.statusForArmPose(other);
        if (status.isNone()) {
            return;
        }

        // Handedness lets forStatus decide which arm gets which pose. ageInTicks is passed so the
        // pair can change over time.
        boolean rightHanded = other.getMainArm() == HumanoidArm.RIGHT;
        StatusArmPose.Pair poses = StatusArmPose.forStatus(status, rightHanded, state.ageInTicks);

        try {
            // The current values are read first because mapPose keeps any pose other than EMPTY or
            // ITEM.
            HumanoidModel.ArmPose currentR = (HumanoidModel.ArmPose) RIGHT_ARM_POSE.get(state);
            HumanoidModel.ArmPose currentL = (HumanoidModel.ArmPose) LEFT_ARM_POSE.get(state);
            RIGHT_ARM_POSE.set(state, mapPose(currentR, poses.right()));
            LEFT_ARM_POSE.set(state, mapPose(currentL, poses.left()));
        } catch (IllegalAccessException ignored) {
            // Cosmetic only; the vanilla poses are left as they were.
        }
    }

    /**
     * Promotes {@link HumanoidModel.ArmPose#EMPTY} / {@link HumanoidModel.ArmPose#ITEM} to
     * whatever the status palette wants, leaving other poses alone.
     */
    private static HumanoidModel.ArmPose mapPose(HumanoidModel.ArmPose current, StatusArmPose target) {
        if (current != HumanoidModel.ArmPose.EMPTY && current != HumanoidModel.ArmPose.ITEM) {
            return current;
        }
        // Worked cases: current EMPTY with target HIGH gives BLOCK; current ITEM with target LOW
        // gives ITEM; current EMPTY with any other target stays EMPTY.
        if (target == StatusArmPose.HIGH) {
            return HumanoidModel.ArmPose.BLOCK;
        }
        if (target == StatusArmPose.LOW) {
            return HumanoidModel.ArmPose.ITEM;
        }
        return current;
    }
}
