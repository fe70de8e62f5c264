/*
 * Overrides the player model's two arm poses from the player's status while the model is posed for
 * a frame. apply bails out on null input, on several player states, on any pose other than two
 * allowed ones, and when the status is NONE. Otherwise StatusArmPose picks a target per arm from
 * the status, the handedness and a tick-based time. mapPose then turns each target into a model
 * arm pose, but only where that arm currently holds one of two replaceable poses.
 */
package com.peltatix.playerstatuses.b.mc1_18.client;

import com.peltatix.playerstatuses.PlayerStatus;
import com.peltatix.playerstatuses.StatusArmPose;

import net.minecraft.class_1306;
import net.minecraft.class_1657;
import net.minecraft.class_4050;
import net.minecraft.class_572;
import net.minecraft.class_591;

/** Sets the arm poses of the player model from the player's status. */
public final class ArmPoseRenderer {

    private ArmPoseRenderer() {
    }

    public static void apply(final class_1657 player, final class_591<?> model,
            final float partialTick) {
        if (player == null || model == null) {
            return;
        }
        // Leave the arms alone while the player uses an item, swings or moves in a special way.
        if (player.method_6115() || model.field_3447 > 0.0F
                || player.method_6128() || player.method_20232()
                || player.method_6123()) {
            return;
        }
        final class_4050 pose = player.method_18376();
        // Only the two listed poses get status arms; every other pose keeps the model's own arms.
        if (pose != class_4050.field_18076 && pose != class_4050.field_18081) {
            return;
        }
        final PlayerStatus status = ClientSide.statusForArmPose(player);
        if (status.isNone()) {
            return;
        }
        final boolean rightHanded = player.method_6068() == class_1306.field_6183;
        // The time is the integer field plus the partial tick, so it changes smoothly between
        // ticks; for example, 100 and 0.25 give 100.25.
        final StatusArmPose.Pair poses = StatusArmPose.forStatus(
                status, rightHanded, player.field_6012 + partialTick);
        model.field_3395 = mapPose(model.field_3395, poses.right());
        model.field_3399 = mapPose(model.field_3399, poses.left());
    }

    private static class_572.class_573 mapPose(final class_572.class_573 current,
            final StatusArmPose target) {
        if (current != class_572.class_573.field_3409 && current != class_572.class_573.field_3410) {
            // The arm already has a pose of its own.
            return current;
        }
        // HIGH and LOW map to fixed poses, and any other target leaves the arm unchanged. Applying
        // twice is stable: HIGH produces a pose that the first check then leaves alone, and LOW
        // produces a pose that maps to itself again.
        if (target == StatusArmPose.HIGH) {
            return class_572.class_573.field_3406;
        }
        if (target == StatusArmPose.LOW) {
            return class_572.class_573.field_3410;
        }
        return current;
    }
}
