/*
 * Replaces the model's two arm poses with status-driven ones, but only for a player in one of two
 * loose poses who has a non-empty status from ClientSide. apply returns early on null input or
 * when any of several player or model checks is set. It then asks StatusArmPose for a right/left
 * pair, keyed by handedness and a smooth time value. mapPose only swaps an arm that currently
 * holds one of two base poses.
 */
package com.peltatix.playerstatuses.b.mc1_16.client;

import com.peltatix.playerstatuses.PlayerStatus;
import com.peltatix.playerstatuses.StatusArmPose;

import net.minecraft.class_1306;
import net.minecraft.class_1657;
import net.minecraft.class_4050;
import net.minecraft.class_572;
import net.minecraft.class_591;

public final class ArmPoseRenderer {

    private ArmPoseRenderer() {}

    public static void apply(class_1657 player, class_591<?> model, float partialTick) {
        if (player == null || model == null) return;
        if (player.method_6115() || model.field_3447 > 0.0F
            || player.method_6128() || player.method_20232() || player.method_6123()) {
            return;
        }

        class_4050 pose = player.method_18376();
        boolean loose = pose == class_4050.field_18076 || pose == class_4050.field_18081;
        if (!loose) return;

        PlayerStatus status = ClientSide.statusForArmPose(player);
        if (status.isNone()) return;

        boolean rightDominant = player.method_6068() == class_1306.field_6183;
        // The time argument is the player's tick counter plus partialTick, so poses animated by
        // StatusArmPose move smoothly between ticks.
        StatusArmPose.Pair poses = StatusArmPose.forStatus(status, rightDominant, player.field_6012 + partialTick);

        model.field_3395 = mapPose(model.field_3395, poses.right());
        model.field_3399 = mapPose(model.field_3399, poses.left());
    }

    private static class_572.class_573 mapPose(class_572.class_573 current,
                                               com.peltatix.playerstatuses.StatusArmPose target) {
        // Any current pose other than these two is returned unchanged, so an arm already posed by
        // something else is never overwritten.
        if (current != class_572.class_573.field_3409 && current != class_572.class_573.field_3410) {
            return current;
        }
        if (target == com.peltatix.playerstatuses.StatusArmPose.HIGH) {
            return class_572.class_573.field_3406;
        }
        if (target == com.peltatix.playerstatuses.StatusArmPose.LOW) {
            return class_572.class_573.field_3410;
        }
        return current;
    }
}
