/*
 * Rewrites the arm poses in a player render state to reflect that player's status. apply returns
 * early when there is no world or state, when the state is one the engine animates itself, or when
 * the pose is neither standing nor crouching. Otherwise it finds the entity by id, asks ClientSide
 * for its status and gets a right/left pair from StatusArmPose. Each arm is then written through
 * mapPose, which replaces only the two plain poses.
 */
package com.peltatix.playerstatuses.b.mc1_21_11.client;

import com.peltatix.playerstatuses.PlayerStatus;
import com.peltatix.playerstatuses.StatusArmPose;

import net.minecraft.class_10055;
import net.minecraft.class_1297;
import net.minecraft.class_1306;
import net.minecraft.class_1657;
import net.minecraft.class_310;
import net.minecraft.class_4050;
import net.minecraft.class_572;

/** Poses the player model's arms to a player's status. */
public final class ArmPoseRenderer {

    private ArmPoseRenderer() {}

    /** Applies the pose to the render state in place. */
    public static void apply(class_10055 state) {
        class_310 mc = class_310.method_1551();
        // The world check is needed because method_8469 is called on mc.field_1687 further down.
        if (mc.field_1687 == null || state == null) return;

        // Skip states where the engine animates the arms itself, so the poses don't fight.
        if (state.field_53414 || state.field_63604 > 0.0F
                || state.field_53411 || state.field_53412 || state.field_53459) return;

        // Only the standing and crouching poses are changed.
        if (state.field_53465 != class_4050.field_18076
                && state.field_53465 != class_4050.field_18081) return;
        // field_53528 is the entity id; recover the entity to look up its status.
        class_1297 entity = mc.field_1687.method_8469(state.field_53528);
        // Non-player entities are skipped, and so is a null lookup result, since null fails
        // instanceof.
        if (!(entity instanceof class_1657 player)) return;

        PlayerStatus status = ClientSide.statusForArmPose(player);
        // A status that isNone leaves the engine's poses untouched.
        if (status.isNone()) return;

        // field_55303 is the main arm; true when it is the right one.
        boolean mainHanded = state.field_55303 == class_1306.field_6183;
        StatusArmPose.Pair pair = StatusArmPose.forStatus(status, mainHanded, state.field_53328);

        // The right arm field takes pair.right() and the left arm field takes pair.left(), and
        // each keeps its current pose if mapPose declines to change it.
        state.field_55304 = mapPose(state.field_55304, pair.right());
        state.field_55306 = mapPose(state.field_55306, pair.left());
    }

    /**
     * Example: current field_3409 with target HIGH returns field_3406. Current field_3410 with
     * target LOW returns field_3410. Any other current pose, or any target other than HIGH or LOW,
     * returns current unchanged.
     */
    private static class_572.class_573 mapPose(class_572.class_573 current, StatusArmPose target) {
        // Only the two plain arm poses may be replaced.
        if (current != class_572.class_573.field_3409 && current != class_572.class_573.field_3410) return current;
        if (target == StatusArmPose.HIGH) return class_572.class_573.field_3406;
        if (target == StatusArmPose.LOW) return class_572.class_573.field_3410;
        return current;
    }
}
