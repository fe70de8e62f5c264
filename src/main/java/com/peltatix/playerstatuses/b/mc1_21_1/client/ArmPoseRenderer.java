/*
 * Overrides the arm poses on a player model during rendering so they follow the player's active
 * status. apply runs a series of early exits first: any of several player states, a positive
 * field_3447 on the model, a pose other than the two allowed, or a status with no arm pose. Only
 * after these does it ask StatusArmPose for a right and left target. mapPose then changes an arm
 * only when it still holds one of two base poses, so poses set earlier for the arm stay.
 */
package com.peltatix.playerstatuses.b.mc1_21_1.client;

import com.peltatix.playerstatuses.PlayerStatus;
import com.peltatix.playerstatuses.StatusArmPose;

import net.minecraft.class_1306;
import net.minecraft.class_1657;
import net.minecraft.class_4050;
import net.minecraft.class_572;
import net.minecraft.class_591;

/** Forces the player's arms into the pose defined by their active {@link PlayerStatus}. */
public final class ArmPoseRenderer {

    private ArmPoseRenderer() {
    }

    /**
     * Does nothing for a null player or model; otherwise it may write both arm fields of the
     * model.
     */
    public static void apply(class_1657 player, class_591<?> model, float partialTick) {
        if (player == null || model == null) {
            return;
        }

        // Real gameplay state outranks a status pose: skip while the player is busy with
        // an action or swing.
        if (player.method_6115()
                || model.field_3447 > 0.0F
                || player.method_6128()
                || player.method_20232()
                || player.method_6123()) {
            return;
        }

        // Only two entity poses get a status arm pose.
        class_4050 pose = player.method_18376();
        if (pose != class_4050.field_18076 && pose != class_4050.field_18081) {
            return;
        }
        PlayerStatus status = ClientSide.statusForArmPose(player);
        if (status.isNone()) {
            return;
        }

        // Which hand is the main one is passed on so StatusArmPose can choose which arm gets which
        // target.
        boolean mainRight = player.method_6068() == class_1306.field_6183;
        // Adding partialTick to field_6012 gives a fractional time value, for example 100 + 0.25 =
        // 100.25, so anything the pose derives from time moves smoothly between ticks.
        StatusArmPose.Pair arms = StatusArmPose.forStatus(status, mainRight,
                player.field_6012 + partialTick);
        // right() goes to field_3395 and left() to field_3399, and each passes through mapPose
        // separately.
        model.field_3395 = mapPose(model.field_3395, arms.right());
        model.field_3399 = mapPose(model.field_3399, arms.left());
    }

    // Only replaces one of the two base poses; any other pose already set for the arm is kept.
    private static class_572.class_573 mapPose(class_572.class_573 current, StatusArmPose target) {
        // An arm already in any pose other than field_3409 or field_3410 comes back unchanged,
        // whatever the target.
        if (current != class_572.class_573.field_3409 && current != class_572.class_573.field_3410) {
            return current;
        }
        if (target == StatusArmPose.HIGH) {
            return class_572.class_573.field_3406;
        }
        // LOW maps to field_3410, which is itself one of the two base poses, so an arm already
        // there stays as it is.
        if (target == StatusArmPose.LOW) {
            return class_572.class_573.field_3410;
        }
        return current;
    }
}
