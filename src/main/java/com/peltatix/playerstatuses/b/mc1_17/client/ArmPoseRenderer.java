/*
 * Changes a player model's arm poses so the player's status shows as raised or lowered arms in
 * third person. apply returns early when other player states already pose the arms or the body
 * pose is not one of two accepted values. Otherwise it gets the status from ClientSide and a
 * left/right pair from StatusArmPose. mapPose then applies each target only when that arm's
 * current pose is one of two base states.
 */
package com.peltatix.playerstatuses.b.mc1_17.client;

import com.peltatix.playerstatuses.PlayerStatus;
import com.peltatix.playerstatuses.StatusArmPose;

import net.minecraft.class_1306;
import net.minecraft.class_1657;
import net.minecraft.class_4050;
import net.minecraft.class_572;
import net.minecraft.class_591;

/**
 * Drives the player model's arm poses to show raised-arm
 * statuses in third person.
 */
public final class ArmPoseRenderer {
    private ArmPoseRenderer() {
    }

    public static void apply(class_1657 player, class_591<?> model, float tickDelta) {
        if (player == null || model == null) {
            return;
        }
        // Item / combat / vanilla pose overrides win — only fire on a plain arm-pose state.
        if (player.method_6115() || model.field_3447 > 0.0F || player.method_6128() || player.method_20232()) {
            return;
        }
        if (player.method_6123()) {
            return;
        }
        class_4050 pose = player.method_18376();
        // Only these two body poses continue, and any other pose leaves the model as it was set
        // before this call.
        if (pose != class_4050.field_18076 && pose != class_4050.field_18081) {
            return;
        }

        PlayerStatus status = ClientSide.statusForArmPose(player);
        if (status.isNone()) {
            return;
        }

        // rightMain is true when the main arm equals field_6183, so StatusArmPose can tell which
        // side is the main hand.
        boolean rightMain = player.method_6068() == class_1306.field_6183;
        // Adding tickDelta to the tick counter gives a time value that rises smoothly between
        // ticks, for example 100 + 0.25 = 100.25.
        StatusArmPose.Pair pair = StatusArmPose.forStatus(status, rightMain, player.field_6012 + tickDelta);
        // field_3395 takes the pair's right value and field_3399 takes the left value.
        model.field_3395 = mapPose(model.field_3395, pair.right());
        model.field_3399 = mapPose(model.field_3399, pair.left());
    }

    private static class_572.class_573 mapPose(class_572.class_573 current, StatusArmPose target) {
        // Only field_3409 and field_3410 can be replaced, so a pose chosen earlier for other
        // reasons is kept.
        if (current != class_572.class_573.field_3409 && current != class_572.class_573.field_3410) {
            return current; // any other pose is left alone
        }
        if (target == StatusArmPose.HIGH) {
            return class_572.class_573.field_3406;
        }
        if (target == StatusArmPose.LOW) {
            return class_572.class_573.field_3410;
        }
        // Any target other than HIGH or LOW keeps the current pose.
        return current;
    }
}
