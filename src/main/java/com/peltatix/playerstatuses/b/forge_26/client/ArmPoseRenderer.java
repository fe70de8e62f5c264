/*
 * Rewrites the arm poses in a player's render state so that the player's status shows on their
 * arms. apply reads flags from the AvatarRenderState, looks the entity up in the client level by
 * the state's id, asks ClientSide for its status, and lets StatusArmPose choose a pose for each
 * arm, which mapPose turns into a vanilla ArmPose. The swing field is resolved once by reflection
 * under either of two names.
 */
package com.peltatix.playerstatuses.b.forge_26.client;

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
 * Applies the status arm pose to a player's rendered arms. Runs on the client
 * and only changes the render state; the arms are never overridden while
 * vanilla is already drawing something else on them.
 */
public final class ArmPoseRenderer {

    /** May be null if neither field exists; isSwinging then reports false. */
    private static final Field SWING_FIELD = findField(AvatarRenderState.class, "swingAnimation", "attackTime");

    private ArmPoseRenderer() {
    }

    /**
     * getField only sees public fields, inherited ones included; the first name found wins, and
     * null means none matched.
     */
    private static Field findField(Class<?> type, String... names) {
        for (String name : names) {
            try {
                Field f = type.getField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException ignored) {
            }
        }
        return null;
    }

    private static boolean isSwinging(AvatarRenderState state) {
        if (SWING_FIELD == null) return false;
        try {
            return SWING_FIELD.getFloat(state) > 0.0F;
        } catch (IllegalAccessException ignored) {
            return false;
        }
    }

    public static void apply(AvatarRenderState state) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || state == null) return;
        // Don't override poses vanilla is already drawing, and never change the
        // pose of a player in flight, swimming, or in a spin attack.
        if (state.isUsingItem || isSwinging(state) || state.isFallFlying
                || state.isVisuallySwimming || state.isAutoSpinAttack) {
            return;
        }
        // Only standing or crouching players are posed; any other pose, such as sleeping, keeps
        // the vanilla arms.
        if (state.pose != Pose.STANDING && state.pose != Pose.CROUCHING) return;

        Entity entity = mc.level.getEntity(state.id);
        if (!(entity instanceof Player)) return;
        PlayerStatus status = ClientSide.statusForArmPose((Player) entity);
        if (status.isNone()) return;

        // rightHanded tells StatusArmPose which side is the main arm, and ageInTicks is passed so
        // the chosen poses can depend on time.
        boolean rightHanded = state.mainArm == HumanoidArm.RIGHT;
        StatusArmPose.Pair poses = StatusArmPose.forStatus(status, rightHanded, state.ageInTicks);
        state.rightArmPose = mapPose(state.rightArmPose, poses.right());
        state.leftArmPose = mapPose(state.leftArmPose, poses.left());
    }

    private static HumanoidModel.ArmPose mapPose(HumanoidModel.ArmPose v, StatusArmPose target) {
        // Only an empty hand or a plain held item is replaced, so a pose such as BOW_AND_ARROW is
        // kept. HIGH becomes BLOCK, LOW becomes ITEM, and any other target leaves the pose as it
        // was.
        if (v != HumanoidModel.ArmPose.EMPTY && v != HumanoidModel.ArmPose.ITEM) return v;
        if (target == StatusArmPose.HIGH) {
            return HumanoidModel.ArmPose.BLOCK;
        } else if (target == StatusArmPose.LOW) {
            return HumanoidModel.ArmPose.ITEM;
        }
        return v;
    }
}
