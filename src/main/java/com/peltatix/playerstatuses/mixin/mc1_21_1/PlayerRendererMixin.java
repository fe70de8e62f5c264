/*
 * Hooks two extra steps into the player renderer's method_4215 call on 1.21.1. Right after
 * method_4218 returns, ArmPoseRenderer receives the entity, the model from method_4038 and the
 * partial tick. At the end, OverheadRenderer receives the entity, a visibility flag and
 * method_4215's pose stack, buffer and light, so both hooks work on the same frame.
 */
package com.peltatix.playerstatuses.mixin.mc1_21_1;

import com.peltatix.playerstatuses.b.mc1_21_1.client.ArmPoseRenderer;
import com.peltatix.playerstatuses.b.mc1_21_1.client.OverheadRenderer;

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
 * 1.21.1 player model hook: arm poses after the model properties are set, and our overhead name renderer
 * at the end of {@code render} (which already has the player entity).
 */
@Mixin(class_1007.class)
public abstract class PlayerRendererMixin {
    /**
     * Shift AFTER runs this after method_4218 has returned, so the poses written here are not
     * overwritten by that call.
     */
    @Inject(
        method = "method_4215(Lnet/minecraft/class_742;FFLnet/minecraft/class_4587;Lnet/minecraft/class_4597;I)V",
        at = @At(value = "INVOKE", target = "Lnet/minecraft/class_1007;method_4218(Lnet/minecraft/class_742;)V", shift = At.Shift.AFTER)
    )
    private void playerstatuses$applyArmPoses(class_742 entity, float entityYaw, float partialTicks,
                                              class_4587 poseStack, class_4597 buffer, int packedLight,
                                              CallbackInfo ci) {
        ArmPoseRenderer.apply(entity, (class_591) (Object) ((class_1007) (Object) this).method_4038(), partialTicks);
    }

    @Inject(
        method = "method_4215(Lnet/minecraft/class_742;FFLnet/minecraft/class_4587;Lnet/minecraft/class_4597;I)V",
        at = @At("TAIL")
    )
    private void playerstatuses$renderOverhead(class_742 entity, float entityYaw, float partialTicks,
                                               class_4587 poseStack, class_4597 buffer, int packedLight,
                                               CallbackInfo ci) {
        // The flag needs names enabled, the entity showing its name, the entity not being the
        // camera, and distance within range.
        class_310 mc = class_310.method_1551();
        class_1297 camera = mc.method_1560();
        // The bound 64*64 is 4096, so 70 blocks (4900) fails; a null camera skips the distance
        // test and passes.
        boolean nameShown = class_310.method_1498() && entity.method_5733()
                && entity != camera && (camera == null || entity.method_5858(camera) <= 64.0D * 64.0D);
        OverheadRenderer.render(entity, nameShown, poseStack, buffer, packedLight, partialTicks);
    }
}
