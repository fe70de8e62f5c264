/*
 * Changes the arm poses on a player's render state so that third-person models show their status,
 * using the shared StatusArmPose rules. apply takes the state's entity id, looks the entity up in
 * the client level, asks ClientSide which status to show and writes mapped poses back for each
 * arm. The poses only take effect if the state is changed before the model reads it. The swing
 * progress field is found by reflection under either of two names, and a missing field counts as
 * not swinging.
 */
package com.peltatix.playerstatuses.b.mc26.client;

import com.peltatix.playerstatuses.PlayerStatus;
import com.peltatix.playerstatuses.StatusArmPose;
import com.peltatix.playerstatuses.b.neoforge_26.client.ClientSide;

import java.lang.reflect.Field;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Player;

/**
 * Drives 3rd-person hand placement for players with a status, by overriding
 * the arm pose on the avatar's render state before the model is set up.
 *
 * <ul>
 *   <li>{@code HIGH} maps to the vanilla {@code BLOCK} pose.</li>
 *   <li>{@code LOW} maps to the vanilla {@code ITEM} pose.</li>
 * </ul>
 */
public final class ArmPoseRenderer {

    /**
     * Resolved once with getField, so only public fields match, and it stays null if neither name
     * exists.
     */
    private static final Field SWING_FIELD = findField(AvatarRenderState.class,
            "swingAnimation", "attackTime");

    private ArmPoseRenderer() {
    }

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
            // Any swing progress above zero counts as mid-swing: 0.3 skips the override, while 0.0
            // lets it run.
            return SWING_FIELD.getFloat(state) > 0.0F;
        } catch (IllegalAccessException ignored) {
            return false;
        }
    }

    /**
     * Overrides the avatar's arm poses based on their status. Only replaces
     * {@link HumanoidModel.ArmPose#EMPTY} / {@link HumanoidModel.ArmPose#ITEM}
     * so other poses keep their state. Skipped while the player is using an
     * item, swinging, gliding, swimming or spin-attacking, or is neither
     * standing nor crouching.
     */
    public static void apply(AvatarRenderState state) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || state == null) return;
        if (state.isUsingItem
                || isSwinging(state)
                || state.isFallFlying
                || state.isVisuallySwimming
                || state.isAutoSpinAttack) {
            return;
        }
        if (state.pose != Pose.STANDING && state.pose != Pose.CROUCHING) return;

        // The render state carries only an entity id, so the entity is fetched from the level; a
        // non-player, or an id not found in the level, stops here.
        Entity entity = mc.level.getEntity(state.id);
        if (!(entity instanceof Player)) return;

        PlayerStatus status = ClientSide.statusForArmPose((Player) entity);
        if (status.isNone()) return;

        // Handedness lets StatusArmPose put each pose on the correct side, and ageInTicks is
        // passed through as its time input.
        boolean rightHanded = state.mainArm == HumanoidArm.RIGHT;
        StatusArmPose.Pair poses = StatusArmPose.forStatus(status, rightHanded, state.ageInTicks);
        state.rightArmPose = mapPose(state.rightArmPose, poses.right());
        state.leftArmPose = mapPose(state.leftArmPose, poses.left());
    }

    private static HumanoidModel.ArmPose mapPose(HumanoidModel.ArmPose current, StatusArmPose target) {
        // Only EMPTY and ITEM are replaced; for example, a right arm already in BLOCK or a bow
        // pose is returned unchanged even when the target is HIGH.
        if (current != HumanoidModel.ArmPose.EMPTY && current != HumanoidModel.ArmPose.ITEM) {
            return current;
        }
        if (target == StatusArmPose.HIGH) return HumanoidModel.ArmPose.BLOCK;
        if (target == StatusArmPose.LOW) return HumanoidModel.ArmPose.ITEM;
        // Any target other than HIGH or LOW leaves the arm as it was.
        return current;
    }
}
