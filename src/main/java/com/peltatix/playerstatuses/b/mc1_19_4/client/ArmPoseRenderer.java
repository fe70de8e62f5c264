/*
 * Overrides the two arm poses on a class_591 model, based on the status that ClientSide reports
 * for the player. It does nothing unless the player and model are present, none of method_6115,
 * method_6128, method_20232 or method_6123 is true, model.field_3447 is not positive, and the pose
 * is field_18076 or field_18081. It then asks StatusArmPose for a right/left pair and replaces
 * only those arm poses currently set to field_3409 or field_3410.
 */
package com.peltatix.playerstatuses.b.mc1_19_4.client;

import com.peltatix.playerstatuses.PlayerStatus;
import com.peltatix.playerstatuses.StatusArmPose;

import net.minecraft.class_1306;
import net.minecraft.class_1657;
import net.minecraft.class_4050;
import net.minecraft.class_572;
import net.minecraft.class_591;

/** Holds the player's arm up/down according to their status. */
public final class ArmPoseRenderer {

    private ArmPoseRenderer() {
    }

    public static void apply(class_1657 player, class_591<?> model, float partialTick) {
        if (player == null || model == null) {
            return;
        }
        if (player.method_6115() || model.field_3447 > 0.0F
                || player.method_6128() || player.method_20232() || player.method_6123()) {
            return;
        }
        class_4050 pose = player.method_18376();
        if (pose != class_4050.field_18076 && pose != class_4050.field_18081) {
            return;
        }
        PlayerStatus status = ClientSide.statusForArmPose(player);
        if (status.isNone()) {
            return;
        }
        // rightHanded is true only when method_6068 equals field_6183.
        boolean rightHanded = player.method_6068() == class_1306.field_6183;
        // The time input is field_6012 plus partialTick; for example, 120 + 0.25 gives 120.25, so
        // the value changes between ticks as well as on them.
        StatusArmPose.Pair poses = StatusArmPose.forStatus(status, rightHanded,
                player.field_6012 + partialTick);
        // The pair's right value goes to field_3395 and its left value to field_3399.
        model.field_3395 = mapPose(model.field_3395, poses.right());
        model.field_3399 = mapPose(model.field_3399, poses.left());
    }

    /**
     * Any arm pose other than field_3409 or field_3410 is kept as it is. Otherwise HIGH becomes
     * field_3406, LOW becomes field_3410, and any other target keeps the current pose.
     */
    private static class_572.class_573 mapPose(class_572.class_573 current, StatusArmPose target) {
        if (current != class_572.class_573.field_3409 && current != class_572.class_573.field_3410) {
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
