/*
 * Overrides the arm poses on a player model based on the player's status. apply first rejects
 * players who are using an item, swinging, or in any of three other checked states, and also
 * rejects any body pose outside two allowed ones. It then asks ClientSide for the status and
 * StatusArmPose for a right and left pair. mapPose merges each side of that pair into the model's
 * current arm pose.
 */
package com.peltatix.playerstatuses.b.mc1_20_4.client;

import com.peltatix.playerstatuses.PlayerStatus;
import com.peltatix.playerstatuses.StatusArmPose;

import net.minecraft.class_1306;
import net.minecraft.class_1657;
import net.minecraft.class_4050;
import net.minecraft.class_572;
import net.minecraft.class_591;

/**
 * Applies the status arm pose to an observed player's model. Only arms in an empty or
 * item-holding pose are changed, and only while the player is otherwise idle and in a
 * standing or crouching pose.
 */
public final class ArmPoseRenderer {

    private ArmPoseRenderer() {
    }

    /** Is the model mid hand-swing? */
    private static boolean isSwinging(class_591<?> model) {
        // A value of field_3447 above zero counts as swinging; zero or a negative value does not.
        return model.field_3447 > 0.0F;
    }

    /** Replace an empty or item-holding arm pose with the one for {@code target}; leave others. */
    private static class_572.class_573 mapPose(class_572.class_573 current, StatusArmPose target) {
        // Only field_3409 and field_3410 may be replaced; any other current pose is returned
        // untouched.
        if (current != class_572.class_573.field_3409 && current != class_572.class_573.field_3410) {
            return current;
        }
        // HIGH maps to field_3406 and LOW to field_3410. For example, field_3409 with LOW becomes
        // field_3410, while field_3410 with any other target stays field_3410.
        if (target == StatusArmPose.HIGH) {
            return class_572.class_573.field_3406;
        }
        if (target == StatusArmPose.LOW) {
            return class_572.class_573.field_3410;
        }
        return current;
    }

    /** Hand the observed player's status pose to the model. */
    public static void apply(class_1657 player, class_591<?> model, float partialTick) {
        if (player == null || model == null) return;
        if (player.method_6115() || isSwinging(model)
                || player.method_6128() || player.method_20232() || player.method_6123()) return;
        class_4050 pose = player.method_18376();
        // Only body poses field_18076 and field_18081 continue; every other pose leaves the model
        // as it is.
        if (pose != class_4050.field_18076 && pose != class_4050.field_18081) return;

        PlayerStatus status = ClientSide.statusForArmPose(player);
        if (status.isNone()) return;

        // Handedness is passed so StatusArmPose can assign the poses to sides, and field_6012 plus
        // partialTick gives a fractional time: 120 and 0.25 become 120.25.
        boolean rightHanded = player.method_6068() == class_1306.field_6183;
        StatusArmPose.Pair poses = StatusArmPose.forStatus(status, rightHanded,
                player.field_6012 + partialTick);
        // The right model arm takes poses.right() and the left arm takes poses.left(), each
        // filtered through mapPose.
        model.field_3395 = mapPose(model.field_3395, poses.right());
        model.field_3399 = mapPose(model.field_3399, poses.left());
    }
}
