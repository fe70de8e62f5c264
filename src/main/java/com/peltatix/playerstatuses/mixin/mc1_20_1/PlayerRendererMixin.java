/*
 * Each class_742 rendered through class_1007's method_4215 passes through both handlers in order.
 * The model edit runs mid-method, right after method_4218, and the overhead call runs at the tail,
 * after all of method_4215's own work. The handlers keep no fields and read only method_4215's
 * arguments and client state fetched on each call.
 */
package com.peltatix.playerstatuses.mixin.mc1_20_1;

import com.peltatix.playerstatuses.b.mc1_20_1.client.ArmPoseRenderer;
import com.peltatix.playerstatuses.b.mc1_20_1.client.OverheadRenderer;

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
 * Hooks into the vanilla player renderer to:
 *   1. Apply custom arm poses to the player model right after method_4218 runs
 *   2. Draw the overhead status line at the end of rendering, telling the
 *      renderer whether the vanilla nametag is shown
 */
@Mixin(class_1007.class)
public abstract class PlayerRendererMixin {
    /**
     * Without the AFTER shift, the hook would run before method_4218, letting that call act on the
     * model after apply.
     */
    @Inject(method = "method_4215(Lnet/minecraft/class_742;FFLnet/minecraft/class_4587;Lnet/minecraft/class_4597;I)V",
            at = @At(value = "INVOKE",
                     target = "Lnet/minecraft/class_1007;method_4218(Lnet/minecraft/class_742;)V",
                     shift = At.Shift.AFTER))
    private void playerstatuses$applyArmPoses(class_742 entity, float entityYaw, float partialTicks,
                                               class_4587 poseStack, class_4597 buffer, int packedLight,
                                               CallbackInfo ci) {
        // The renderer instance is reached by casting this through Object to class_1007, and its
        // method_4038 result is cast to class_591<class_742> the same way, unchecked.
        ArmPoseRenderer.apply(entity, (class_591<class_742>) (Object) ((class_1007) (Object) this).method_4038(), partialTicks);
    }

    @Inject(method = "method_4215(Lnet/minecraft/class_742;FFLnet/minecraft/class_4587;Lnet/minecraft/class_4597;I)V",
            at = @At("TAIL"))
    private void playerstatuses$renderOverhead(class_742 entity, float entityYaw, float partialTicks,
                                                class_4587 poseStack, class_4597 buffer, int packedLight,
                                                CallbackInfo ci) {
        class_310 mc = class_310.method_1551();
        // A null result here is handled below, where the range test is then skipped.
        class_1297 camera = mc.method_1560();
        // Nametag is shown when in range of the camera (64 blocks, squared)
        boolean nameShown = class_310.method_1498() && entity.method_5733() && entity != camera
                && (camera == null || entity.method_5858(camera) <= 4096.0);

        OverheadRenderer.render(entity, nameShown, poseStack, buffer, packedLight, partialTicks);
    }
}
