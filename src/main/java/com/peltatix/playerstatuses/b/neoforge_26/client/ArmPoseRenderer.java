/*
 * Rewrites the arm poses of a finished player render state so that the player's status shows as a
 * raised or lowered arm. apply returns early for any real arm action or pose other than standing
 * or crouching. It then finds the player by the state's entity id, asks ClientSide for the status
 * and StatusArmPose for a target per arm, and maps each target onto the vanilla ArmPose enum.
 */
package com.peltatix.playerstatuses.b.neoforge_26.client;

import com.peltatix.playerstatuses.PlayerStatus;
import com.peltatix.playerstatuses.StatusArmPose;

import java.lang.reflect.Field;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Player;

/**
 * Applies a status-driven arm pose, mixed per arm instead of overriding the
 * whole body.
 *
 * The render state is a finished data snapshot, so this just rewrites its arm-pose
 * fields after extraction. Both arms are computed independently from
 * {@link StatusArmPose#forStatus}, driven by the render state's {@code ageInTicks}.
 * Real animations — using, swinging, flying, swimming — are always preserved.
 */
public final class ArmPoseRenderer {

    /**
     * Looked up once; null when the render state has neither field name, and then isSwinging
     * always reports false.
     */
    private static final Field SWING_FIELD = findField(AvatarRenderState.class, "swingAnimation", "attackTime");

    private ArmPoseRenderer() {
    }

    private static Field findField(Class<?> owner, String... names) {
        for (String name : names) {
            try {
                // getField finds only public fields, inherited ones included, so the names are
                // probed in order and the first public match wins.
                Field f = owner.getField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException ignored) {
            }
        }
        return null;
    }

    /**
     * true while the player is swinging an arm (attacking/mining) — their own action,
     * which the status pose must never override. The field has two spellings
     * (swingAnimation / attackTime); we probe both.
     */
    private static boolean isSwinging(AvatarRenderState state) {
        if (SWING_FIELD == null) {
            return false;
        }
        try {
            // Only a value strictly above 0 counts as swinging.
            return SWING_FIELD.getFloat(state) > 0f;
        } catch (IllegalAccessException ignored) {
        }
        return false;
    }

    public static void apply(AvatarRenderState state) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || state == null) {
            return;
        }
        // Never override an action already driving the arms.
        if (state.isUsingItem || isSwinging(state)
            || state.isFallFlying || state.isVisuallySwimming || state.isAutoSpinAttack) {
            return;
        }
        // Every pose other than standing or crouching is left untouched.
        if (state.pose != Pose.STANDING && state.pose != Pose.CROUCHING) {
            return;
        }
        // The render state carries only an entity id, so the player is fetched from the client
        // level; a missing or non-player entity stops here.
        Entity entity = mc.level.getEntity(state.id);
        if (!(entity instanceof Player player)) {
            return;
        }
        PlayerStatus status = ClientSide.statusForArmPose(player);
        if (status.isNone()) {
            return;
        }
        // Any main arm other than RIGHT is passed to StatusArmPose as left-handed.
        boolean rightHanded = state.mainArm == HumanoidArm.RIGHT;
        StatusArmPose.Pair pose = StatusArmPose.forStatus(status, rightHanded, state.ageInTicks);
        state.rightArmPose = mapPose(state.rightArmPose, pose.right());
        state.leftArmPose = mapPose(state.leftArmPose, pose.left());
    }

    /**
     * Replaces an idle arm pose with the status target.
     *
     * @param current the arm pose derived by the render pipeline; anything other than
     *                EMPTY or ITEM is kept as is.
     */
    private static HumanoidModel.ArmPose mapPose(HumanoidModel.ArmPose current, StatusArmPose target) {
        // Example: a right arm in EMPTY with target HIGH becomes BLOCK, with target LOW becomes
        // ITEM, and with any other target stays EMPTY.
        if (current != HumanoidModel.ArmPose.EMPTY && current != HumanoidModel.ArmPose.ITEM) {
            return current;
        }
        if (target == StatusArmPose.HIGH) {
            return HumanoidModel.ArmPose.BLOCK;
        }
        if (target == StatusArmPose.LOW) {
            return HumanoidModel.ArmPose.ITEM;
        }
        return current;
    }
}
