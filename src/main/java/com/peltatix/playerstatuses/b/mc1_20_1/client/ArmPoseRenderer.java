/*
 * Replaces a player model's arm poses with the pose for that player's status. It is called with
 * the render partial tick after vanilla has set the arm fields. It stops early for null inputs,
 * item use, a swing in progress and three other player states, and for any body pose other than
 * two. Otherwise it gets the status from ClientSide and a right/left pair from StatusArmPose, and
 * mapPose merges that pair into the current arm fields.
 */
package com.peltatix.playerstatuses.b.mc1_20_1.client;

import com.peltatix.playerstatuses.PlayerStatus;
import com.peltatix.playerstatuses.StatusArmPose;

import net.minecraft.class_1306;
import net.minecraft.class_1657;
import net.minecraft.class_4050;
import net.minecraft.class_572;
import net.minecraft.class_591;

/**
 * Puts a status-specific arm pose on a player's model arms.
 *
 * <p>Only the model's right and left arm pose fields are edited, after vanilla has computed them,
 * and only for {@link com.peltatix.playerstatuses.StatusArmPose#HIGH} and
 * {@link com.peltatix.playerstatuses.StatusArmPose#LOW}; any other target leaves the arm as it is.
 */
public final class ArmPoseRenderer {

    private ArmPoseRenderer() {}

    /** Applies the player's status arm pose after vanilla's arm-pose logic has run. */
    public static void apply(class_1657 player, class_591<?> model, float partialTick) {
        if (player == null || model == null) return;
        // Leave the pose alone while the player is using an item, swinging, or otherwise busy.
        if (player.method_6115() || model.field_3447 > 0.0F) return;
        if (player.method_6128() || player.method_20232() || player.method_6123()) return;
        class_4050 pose = player.method_18376();
        // Only two class_4050 values get through this check; any other pose returns here.
        if (pose != class_4050.field_18076 && pose != class_4050.field_18081) return;
        PlayerStatus status = ClientSide.statusForArmPose(player);
        // A player with no status keeps vanilla's arms.
        if (status.isNone()) return;
        boolean rightMain = player.method_6068() == class_1306.field_6183;
        // The partial tick is added to field_6012 to give a fractional time: for example, 120 +
        // 0.25 gives 120.25. This value and rightMain are passed to StatusArmPose.forStatus.
        float ticks = player.field_6012 + partialTick;
        StatusArmPose.Pair pose2 = StatusArmPose.forStatus(status, rightMain, ticks);
        // Each arm is mapped from its own current value, so an arm vanilla has already set to some
        // other pose keeps that pose.
        model.field_3395 = mapPose(model.field_3395, pose2.right());
        model.field_3399 = mapPose(model.field_3399, pose2.left());
    }

    private static class_572.class_573 mapPose(class_572.class_573 current,
                                                            StatusArmPose target) {
        // Only the two replaceable vanilla poses are overwritten; anything else is left untouched.
        if (current != class_572.class_573.field_3409 && current != class_572.class_573.field_3410) {
            return current;
        }
        // Example: current field_3409 with target HIGH becomes field_3406. Current field_3410 with
        // target LOW stays field_3410, because LOW maps to that same value.
        if (target == StatusArmPose.HIGH) return class_572.class_573.field_3406;
        if (target == StatusArmPose.LOW) return class_572.class_573.field_3410;
        return current;                                // any other target: leave untouched
    }
}
