/*
 * Wraps class_1007's method_4215 for each class_742. The arm-pose handler edits the model returned
 * by method_4038 straight after method_4218. The overhead handler runs last, derives nameShown
 * from method_1498, method_5733, the camera identity and the range, and passes it to
 * OverheadRenderer.
 */
package com.peltatix.playerstatuses.mixin.mc1_19;

import com.peltatix.playerstatuses.b.mc1_19.client.ArmPoseRenderer;
import com.peltatix.playerstatuses.b.mc1_19.client.OverheadRenderer;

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
 * MC 1.19 variant of the 1.20.1 PlayerRendererMixin.
 */
@Mixin(class_1007.class)
public abstract class PlayerRendererMixin {
    @Inject(method = "method_4215(Lnet/minecraft/class_742;FFLnet/minecraft/class_4587;Lnet/minecraft/class_4597;I)V",
            at = @At(value = "INVOKE",
                     target = "Lnet/minecraft/class_1007;method_4218(Lnet/minecraft/class_742;)V",
                     shift = At.Shift.AFTER))
    private void playerstatuses$applyArmPoses(class_742 entity, float entityYaw, float partialTicks,
            class_4587 poseStack, class_4597 buffer, int packedLight, CallbackInfo ci) {
        // partialTicks is forwarded unchanged from method_4215, so apply works with the same value
        // the renderer was given.
        ArmPoseRenderer.apply(
                entity,
                (class_591<class_742>) (Object) ((class_1007) (Object) this).method_4038(),
                partialTicks);
    }

    @Inject(method = "method_4215(Lnet/minecraft/class_742;FFLnet/minecraft/class_4587;Lnet/minecraft/class_4597;I)V",
            at = @At("TAIL"))
    private void playerstatuses$renderOverhead(class_742 entity, float entityYaw, float partialTicks,
            class_4587 poseStack, class_4597 buffer, int packedLight, CallbackInfo ci) {
        // method_1551 is called on every render rather than kept in a field, so this mixin holds
        // no state between calls.
        class_310 mc = class_310.method_1551();
        class_1297 camera = mc.method_1560();
        // All four conditions must hold; a false method_1498 ends the check before the entity or
        // camera is consulted.
        boolean nameShown = class_310.method_1498()
                && entity.method_5733()
                && entity != camera
                && (camera == null || entity.method_5858(camera) <= 4096.0);

        OverheadRenderer.render(entity, nameShown, poseStack, buffer, packedLight, partialTicks);
    }
}
