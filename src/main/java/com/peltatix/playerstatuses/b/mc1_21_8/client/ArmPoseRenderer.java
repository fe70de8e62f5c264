/*
 * Changes the two arm poses on a class_10055 render state for a player who has a status.
 * StatusArmPose chooses a HIGH or LOW rest pose for each arm. The two pose fields are found
 * reflectively once, and apply does nothing if either one is missing. Before changing the state,
 * apply requires a loaded level, rejects certain flags and pose values, finds the entity through
 * the level and asks ClientSide for its status.
 */
package com.peltatix.playerstatuses.b.mc1_21_8.client;

import com.peltatix.playerstatuses.PlayerStatus;
import com.peltatix.playerstatuses.StatusArmPose;

import java.lang.reflect.Field;

import net.minecraft.class_10055;
import net.minecraft.class_1297;
import net.minecraft.class_1306;
import net.minecraft.class_1657;
import net.minecraft.class_310;
import net.minecraft.class_4050;
import net.minecraft.class_572;

/**
 * Rewrites the arm poses on a player's render state so that a player with a
 * status shows the arm pose for that status.
 */
public final class ArmPoseRenderer {

    private ArmPoseRenderer() {}

    /** Returns the first public field of {@code cls} found under one of {@code names}, or null. */
    private static Field findField(Class<?> cls, String... names) {
        // Names are tried in the order given, and the first public field found is returned.
        for (String name : names) {
            try {
                Field f = cls.getField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException ignored) {
            }
        }
        return null;
    }

    private static final Field RIGHT_ARM_POSE = findField(class_10055.class, "rightArmPose",
        "field_55304", "field_53429");
    private static final Field LEFT_ARM_POSE = findField(class_10055.class, "leftArmPose",
        "field_55306", "field_53430");

    /** Applies the status arm poses to {@code state}, skipping players in
     *  special states, in other poses, or without a status. */
    public static void apply(class_10055 state) {
        if (RIGHT_ARM_POSE == null || LEFT_ARM_POSE == null) {
            return;
        }
        class_310 mc = class_310.method_1551();
        if (mc.field_1687 == null || state == null) {
            return;
        }
        // If any of these flags is set, or field_53404 is above zero, the state keeps its poses.
        // For example, a value of 0.5 returns here before any entity lookup.
        if (state.field_53414 || state.field_53404 > 0f
            || state.field_53411 || state.field_53412 || state.field_53459) {
            return;
        }
        if (state.field_53465 != class_4050.field_18076
            && state.field_53465 != class_4050.field_18081) {
            return;
        }
        // Only an entity that resolves to a class_1657 goes on. A missing entity or any other type
        // keeps the state unchanged.
        class_1297 entity = mc.field_1687.method_8469(state.field_53528);
        if (!(entity instanceof class_1657 player)) {
            return;
        }
        PlayerStatus status = ClientSide.statusForArmPose(player);
        if (status.isNone()) {
            return;
        }

        // Resolve the rest pose per arm from the status and the player's main hand.
        boolean rightDominant = player.method_6068() == class_1306.field_6183;
        StatusArmPose.Pair pose = StatusArmPose.forStatus(status, rightDominant, state.field_53328);
        try {
            class_572.class_573 right = (class_572.class_573) RIGHT_ARM_POSE.get(state);
            class_572.class_573 left = (class_572.class_573) LEFT_ARM_POSE.get(state);
            // Each arm is remapped from its own current value. An arm already in a non-default
            // pose keeps that pose while the other arm may still change.
            RIGHT_ARM_POSE.set(state, mapPose(right, pose.right()));
            LEFT_ARM_POSE.set(state, mapPose(left, pose.left()));
        } catch (IllegalAccessException ignored) {
            // Reflection refusal must never break the render - leave the poses.
        }
    }

    /** Remaps one of the two default arm poses to the {@code target} rest
     * pose; any other pose, or no target, keeps the current pose. */
    private static class_572.class_573 mapPose(class_572.class_573 current,
                                               StatusArmPose target) {
        // For example, current field_3409 with target HIGH becomes field_3406, and with LOW
        // becomes field_3410. With any other target it stays field_3409.
        if (current != class_572.class_573.field_3409
            && current != class_572.class_573.field_3410) {
            return current;
        }
        if (target == StatusArmPose.HIGH) {
            return class_572.class_573.field_3406;
        }
        if (target == StatusArmPose.LOW) {
            return class_572.class_573.field_3410;
        }
        return current;
    }
}
