/*
 * Extends class_1007's method_4215 for every class_742 it draws. It first adjusts the model via
 * ArmPoseRenderer once method_4218 has run, then calls OverheadRenderer at the end with a flag
 * saying whether the name passes the shown checks. The two handlers share no state and read only
 * what method_4215 already received.
 */
package com.peltatix.playerstatuses.mixin.mc1_18;

import com.peltatix.playerstatuses.b.mc1_18.client.ArmPoseRenderer;
import com.peltatix.playerstatuses.b.mc1_18.client.OverheadRenderer;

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
 * MC 1.18 variant of the 1.20.1 PlayerRendererMixin.
 */
@Mixin(class_1007.class)
public abstract class PlayerRendererMixin {
    /**
     * Mixin matches handler parameters to method_4215's descriptor (class_742, two floats,
     * class_4587, class_4597, int), followed by CallbackInfo, so changing the descriptor means
     * changing this list too.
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
        // camera may be null; the check below allows for that instead of calling method_5858 on
        // it.
        class_1297 camera = mc.method_1560();
        // entity != camera is a reference test, so the entity returned by method_1560 never gets
        // nameShown true.
        boolean nameShown = class_310.method_1498()
                && entity.method_5733()
                && entity != camera
                && (camera == null || entity.method_5858(camera) <= 4096.0);

        OverheadRenderer.render(entity, nameShown, poseStack, buffer, packedLight, partialTicks);
    }
}
