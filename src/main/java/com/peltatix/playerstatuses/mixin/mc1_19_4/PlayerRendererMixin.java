/*
 * Injects into class_1007's method_4215 so that each class_742 gets ArmPoseRenderer applied to its
 * model immediately after method_4218, then OverheadRenderer called once drawing is done. The
 * overhead call receives the same class_4587, class_4597 and packedLight as method_4215, plus a
 * nameShown flag computed here.
 */
package com.peltatix.playerstatuses.mixin.mc1_19_4;

import com.peltatix.playerstatuses.b.mc1_19_4.client.ArmPoseRenderer;
import com.peltatix.playerstatuses.b.mc1_19_4.client.OverheadRenderer;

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
 * MC 1.19.4 variant of the 1.20.1 PlayerRendererMixin. The injection
 * targets are identical to the 1.19 variant.
 */
@Mixin(class_1007.class)
public abstract class PlayerRendererMixin {
    /**
     * The INVOKE target must match a call inside method_4215; the hook fires after each such call,
     * which places the pose changes after method_4218's.
     */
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

    @Inject(method = "method_4215(Lnet/minecraft/class_742;FFLnet/minecraft/class_4587;Lnet/minecraft/class_4597;I)V",
            at = @At("TAIL"))
    private void playerstatuses$renderOverhead(class_742 entity, float entityYaw, float partialTicks,
            class_4587 poseStack, class_4597 buffer, int packedLight, CallbackInfo ci) {
        class_310 mc = class_310.method_1551();
        class_1297 camera = mc.method_1560();
        // Worked case: with method_1498 and method_5733 true, a different non-null camera and a
        // method_5858 result of 3000.0, nameShown is true. At 5000.0 it is false, because 5000.0
        // exceeds 4096.0.
        boolean nameShown = class_310.method_1498()
                && entity.method_5733()
                && entity != camera
                && (camera == null || entity.method_5858(camera) <= 4096.0);

        OverheadRenderer.render(entity, nameShown, poseStack, buffer, packedLight, partialTicks);
    }
}
