/*
 * Adds two hooks to class_1007's method_4215 for each class_742 drawn. One runs right after the
 * method_4218 call and passes the renderer's model to ArmPoseRenderer. The other runs at the end,
 * decides whether the name counts as shown, and hands that to OverheadRenderer. Neither hook
 * cancels method_4215, so its own rendering always runs.
 */
package com.peltatix.playerstatuses.mixin.mc1_16;

import com.peltatix.playerstatuses.b.mc1_16.client.ArmPoseRenderer;
import com.peltatix.playerstatuses.b.mc1_16.client.OverheadRenderer;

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
 * MC 1.16 variant of the 1.20.1 PlayerRendererMixin.
 */
@Mixin(class_1007.class)
public abstract class PlayerRendererMixin {
    /**
     * Shift AFTER puts this hook directly after the method_4218 call, so apply's changes to the
     * model follow that call rather than being replaced by it.
     */
    @Inject(method = "method_4215(Lnet/minecraft/class_742;FFLnet/minecraft/class_4587;Lnet/minecraft/class_4597;I)V",
            at = @At(value = "INVOKE",
                     target = "Lnet/minecraft/class_1007;method_4218(Lnet/minecraft/class_742;)V",
                     shift = At.Shift.AFTER))
    private void playerstatuses$applyArmPoses(class_742 entity, float entityYaw, float partialTicks,
            class_4587 poseStack, class_4597 buffer, int packedLight, CallbackInfo ci) {
        // Casting through Object lets the mixin treat this as the class_1007 instance and take
        // method_4038's result as class_591<class_742> unchecked.
        ArmPoseRenderer.apply(
                entity,
                (class_591<class_742>) (Object) ((class_1007) (Object) this).method_4038(),
                partialTicks);
    }

    @Inject(method = "method_4215(Lnet/minecraft/class_742;FFLnet/minecraft/class_4587;Lnet/minecraft/class_4597;I)V",
            at = @At("TAIL"))
    private void playerstatuses$renderOverhead(class_742 entity, float entityYaw, float partialTicks,
            class_4587 poseStack, class_4597 buffer, int packedLight, CallbackInfo ci) {
        class_310 mc = class_310.method_1551();
        class_1297 camera = mc.method_1560();
        // Evaluation stops at the first false term, and a null camera skips the range test and
        // counts as passed.
        boolean nameShown = class_310.method_1498()
                && entity.method_5733()
                && entity != camera
                && (camera == null || entity.method_5858(camera) <= 4096.0);

        OverheadRenderer.render(entity, nameShown, poseStack, buffer, packedLight, partialTicks);
    }
}
