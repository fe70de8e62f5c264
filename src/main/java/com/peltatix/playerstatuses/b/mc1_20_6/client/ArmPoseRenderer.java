/*
 * Changes the idle arm poses on a player model based on that player's status. It returns early
 * whenever the player is in a state that already drives the arms, or is not in one of two accepted
 * entity poses. Otherwise it asks StatusArmPose for a right/left pair, chosen by handedness and a
 * fractional time, and writes the pair into the model's two arm fields through mapPose.
 */
package com.peltatix.playerstatuses.b.mc1_20_6.client;

import com.peltatix.playerstatuses.PlayerStatus;
import com.peltatix.playerstatuses.StatusArmPose;

import net.minecraft.class_1306;
import net.minecraft.class_1657;
import net.minecraft.class_4050;
import net.minecraft.class_572;
import net.minecraft.class_591;

/**
 * Makes players hold their idle arms depending on their status, on the
 * {@code class_591} player model.
 */
public final class ArmPoseRenderer {

  private ArmPoseRenderer() {}

  /**
   * Adjusts the model's arm poses for the player's status. Only adjusts the
   * model; rendering is left to the caller.
   */
  public static void apply(final class_1657 player, final class_591<?> model, final float partialTick) {
    if (player == null || model == null) return;
    // Leave active poses (item use, arm swing and similar states) to vanilla.
    if (player.method_6115()
        || model.field_3447 > 0.0F
        || player.method_6128()
        || player.method_20232()) {
      return;
    }
    if (player.method_6123()) return;
    // Only the two entity poses accepted below are adjusted.
    final class_4050 current = player.method_18376();
    if (current != class_4050.field_18076 && current != class_4050.field_18081) return;

    final PlayerStatus status = ClientSide.statusForArmPose(player);
    // A player with no status keeps the vanilla pose entirely.
    if (status.isNone()) return;

    final boolean rightDominant = player.method_6068() == class_1306.field_6183;
    final StatusArmPose.Pair pose =
        StatusArmPose.forStatus(status, rightDominant, player.field_6012 + partialTick);

    model.field_3395 = mapPose(model.field_3395, pose.right());
    model.field_3399 = mapPose(model.field_3399, pose.left());
  }

  /** Only ever replaces two of vanilla's arm poses; any other pose is kept. */
  private static class_572.class_573 mapPose(
      final class_572.class_573 current, final StatusArmPose target) {
    // Only field_3409 and field_3410 can be replaced. HIGH becomes field_3406 and LOW becomes
    // field_3410, and any other target leaves the pose unchanged. For example, LOW applied to
    // field_3410 yields the same value.
    if (current != class_572.class_573.field_3409 && current != class_572.class_573.field_3410) {
      return current;
    }
    if (target == StatusArmPose.HIGH) return class_572.class_573.field_3406;
    if (target == StatusArmPose.LOW) return class_572.class_573.field_3410;
    return current;
  }
}
