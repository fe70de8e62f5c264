/*
 * Receives a player, that player's model and the frame's partial tick. It returns early unless the
 * player is idle in one of two poses and ClientSide reports a status. Otherwise it asks
 * StatusArmPose for a pair of per-hand poses and writes each into the model's matching arm field
 * through mapPose.
 */
package com.peltatix.playerstatuses.b.mc1_19.client;

import com.peltatix.playerstatuses.PlayerStatus;
import com.peltatix.playerstatuses.StatusArmPose;

import net.minecraft.class_1306;
import net.minecraft.class_1657;
import net.minecraft.class_4050;
import net.minecraft.class_572;
import net.minecraft.class_591;

/**
 * Poses a player model's idle arms so a status shows in the avatar's hands. When a
 * player has a status and is otherwise idle, this drives the model's two arms to a
 * raised or lowered pose based on the status. The mapping itself lives in
 * {@link StatusArmPose}.
 */
public final class ArmPoseRenderer {

	private ArmPoseRenderer() {}

	/**
	 * Overrides the player model's idle arm poses when the player has a status. A no-op
	 * for a player who is doing anything the model should animate itself.
	 *
	 * @param partialTick this frame's partial tick
	 */
	public static void apply(class_1657 player, class_591<?> model, float partialTick) {
		// Null inputs make this a no-op.
		if (player == null || model == null) return;
		// Skip a player busy with anything that animates the arms, so the status pose
		// never overrides real actions.
		if (player.method_6115() || model.field_3447 > 0.0F || player.method_6128() || player.method_20232() || player.method_6123()) return;
		class_4050 pose = player.method_18376();
		// Only these two poses continue; for any other pose the model keeps whatever arm poses it
		// already has.
		if (pose != class_4050.field_18076 && pose != class_4050.field_18081) return;
		PlayerStatus status = ClientSide.statusForArmPose(player);
		if (status.isNone()) return;
		// Map the status to its pair of arm poses, one per hand.
		boolean rightHanded = player.method_6068() == class_1306.field_6183;
		// The time argument is the tick count plus the partial tick, giving a smooth fractional
		// value; for example, 200 ticks with a partial tick of 0.25 gives 200.25.
		StatusArmPose.Pair poses = StatusArmPose.forStatus(status, rightHanded, player.field_6012 + partialTick);
		// The right pose goes to field_3395 and the left to field_3399, each filtered by mapPose.
		model.field_3395 = mapPose(model.field_3395, poses.right());
		model.field_3399 = mapPose(model.field_3399, poses.left());
	}

	/**
	 * Replaces a pose with the wanted raise or lower, but only where the model left the
	 * hand at one of its two plain poses, so any other pose is never clobbered.
	 */
	private static class_572.class_573 mapPose(class_572.class_573 current, StatusArmPose target) {
		// Any pose other than the two plain ones is returned unchanged.
		if (current != class_572.class_573.field_3409 && current != class_572.class_573.field_3410) return current;
		if (target == StatusArmPose.HIGH) return class_572.class_573.field_3406;
		// HIGH maps to field_3406 and LOW to field_3410, and any other target keeps the current
		// pose; for example, field_3409 with LOW becomes field_3410.
		if (target == StatusArmPose.LOW) return class_572.class_573.field_3410;
		return current;
	}
}
