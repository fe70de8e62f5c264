/*
 * Changes arm poses in a render state before drawing. apply returns early unless a world is
 * loaded, no acting flag is set and the body pose is one of two values. It then finds the entity
 * by id, gets its status from ClientSide, and asks StatusArmPose for a right/left pair.
 */
package com.peltatix.playerstatuses.b.mc1_21_10.client;

import com.peltatix.playerstatuses.PlayerStatus;
import com.peltatix.playerstatuses.StatusArmPose;

import net.minecraft.class_10055;
import net.minecraft.class_1297;
import net.minecraft.class_1306;
import net.minecraft.class_1657;
import net.minecraft.class_310;
import net.minecraft.class_4050;
import net.minecraft.class_572;

/**
 * Layers a status's arm pose on another player's body. An actively acting player
 * keeps their natural animation; they only take the status pose when they're idle.
 */
public final class ArmPoseRenderer {

	private ArmPoseRenderer() {
	}

	public static void apply(class_10055 state) {
		class_310 mc = class_310.method_1551();
		if (mc.field_1687 == null || state == null) {
			return;
		}

		// Only when the natural pose would be idle.
		boolean acting = state.field_53414 || state.field_53404 > 0.0F || state.field_53411 || state.field_53412 || state.field_53459;
		if (acting) {
			return;
		}
		// Only in the two allowed body poses.
		if (state.field_53465 != class_4050.field_18076 && state.field_53465 != class_4050.field_18081) {
			return;
		}

		// The entity is looked up in the client world by field_53528, and an id that resolves to
		// nothing or to a non-class_1657 entity leaves the state unchanged.
		class_1297 entity = mc.field_1687.method_8469(state.field_53528);
		if (!(entity instanceof class_1657)) {
			return;
		}

		PlayerStatus status = ClientSide.statusForArmPose((class_1657) entity);
		if (status.isNone()) {
			return;
		}

		boolean rightHanded = state.field_55303 == class_1306.field_6183;
		StatusArmPose.Pair poses = StatusArmPose.forStatus(status, rightHanded, state.field_53328);
		// Each arm goes through mapPose with its existing pose, so poses.right() can only alter
		// field_55304 and poses.left() only field_55306.
		state.field_55304 = mapPose(state.field_55304, poses.right());
		state.field_55306 = mapPose(state.field_55306, poses.left());
	}

	private static class_572.class_573 mapPose(class_572.class_573 current, StatusArmPose target) {
		// Only field_3409 and field_3410 are ever replaced. For example, field_3409 with target
		// LOW becomes field_3410, field_3410 with HIGH becomes field_3406, and any other target
		// keeps the current pose.
		if (current != class_572.class_573.field_3409 && current != class_572.class_573.field_3410) {
			return current;
		}
		if (target == StatusArmPose.HIGH) {
			return class_572.class_573.field_3406;
		} else if (target == StatusArmPose.LOW) {
			return class_572.class_573.field_3410;
		}
		return current;
	}

}
