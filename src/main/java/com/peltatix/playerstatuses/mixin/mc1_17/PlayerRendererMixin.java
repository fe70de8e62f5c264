/*
 * Hooks class_1007's method_4215 twice for each class_742 rendered. After its method_4218 call,
 * the model from method_4038 goes to ArmPoseRenderer with partialTicks. At the very end, a
 * visibility flag is computed and passed to OverheadRenderer with the same pose stack, buffer and
 * light. Both handlers use this package's own ArmPoseRenderer and OverheadRenderer.
 */
package com.peltatix.playerstatuses.mixin.mc1_17;

import com.peltatix.playerstatuses.b.mc1_17.client.ArmPoseRenderer;
import com.peltatix.playerstatuses.b.mc1_17.client.OverheadRenderer;

import net.minecraft.class_1007;
import net.minecraft.class_1297;
import net.minecraft.class_310;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_591;
import net.minecraft.class_742;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * MC 1.17 variant of the 1.20.1 PlayerRendererMixin.
 */
@Mixin(class_1007.class)
public abstract class PlayerRendererMixin {
    @Inject(method = "method_4215(Lnet/minecraft/class_742;FFLnet/minecraft/class_4587;Lnet/minecraft/class_4597;I)V",
            at = @At(value = "INVOKE",
                     target = "Lnet/minecraft/class_1007;method_4218(Lnet/minecraft/class_742;)V",
                     shift = At.Shift.AFTER))
    private void playerstatuses$applyArmPoses(class_742 entity, float entityYaw, float partialTicks,
            class_4587 poseStack, class_4597 buffer, int packedLight, CallbackInfo ci) {
        ArmPoseRenderer.apply(
                entity,
                (class_591<class_742>) (Object) ((class_1007) (Object) this).method_4038(),
                partialTicks);
    }

    /**
     * TAIL runs just before method_4215 returns, so the overhead output is drawn after everything
     * method_4215 itself draws.
     */
    @Inject(method = "method_4215(Lnet/minecraft/class_742;FFLnet/minecraft/class_4587;Lnet/minecraft/class_4597;I)V",
            at = @At("TAIL"))
    private void playerstatuses$renderOverhead(class_742 entity, float entityYaw, float partialTicks,
            class_4587 poseStack, class_4597 buffer, int packedLight, CallbackInfo ci) {
        class_310 mc = class_310.method_1551();
        class_1297 camera = mc.method_1560();
        // 4096.0 is 64 × 64, so a method_5858 value of 4096.0 passes and 4225.0 (65 × 65) does
        // not.
        boolean nameShown = class_310.method_1498()
                && entity.method_5733()
                && entity != camera
                && (camera == null || entity.method_5858(camera) <= 4096.0);

        // render is called whether or not nameShown is true; the flag only tells it the outcome.
        OverheadRenderer.render(entity, nameShown, poseStack, buffer, packedLight, partialTicks);
    }
}
