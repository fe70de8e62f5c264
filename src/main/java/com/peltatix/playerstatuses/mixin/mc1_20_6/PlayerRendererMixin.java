/*
 * Hooks two extra steps into the player renderer's method_4215 call on 1.20.6. Right after
 * method_4218 returns, ArmPoseRenderer receives the entity, the model from method_4038 and the
 * partial tick. At the end, OverheadRenderer receives the entity, a visibility flag and the same
 * pose stack, buffer and light. Both hooks read method_4215's own arguments, so they share its
 * frame and draw state.
 */
package com.peltatix.playerstatuses.mixin.mc1_20_6;

import com.peltatix.playerstatuses.b.mc1_20_6.client.ArmPoseRenderer;
import com.peltatix.playerstatuses.b.mc1_20_6.client.OverheadRenderer;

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
 * 1.20.6 player model hook: arm poses after the model properties are set, and our overhead name renderer
 * at the end of {@code render} (which already has the player entity).
 */
@Mixin(class_1007.class)
public abstract class PlayerRendererMixin {
    /**
     * Shift AFTER places the hook after the method_4218 call returns, so poses set here are
     * applied last and that call does not replace them.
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
        // Whether the name tag is visible: names enabled, entity shows its name, not the camera, within 64 blocks.
        class_310 mc = class_310.method_1551();
        class_1297 camera = mc.method_1560();
        // Compared against 4096 (64 squared): at 50 blocks the value is 2500 and passes, at 70 it
        // is 4900 and fails. A null camera short-circuits to true.
        boolean nameShown = class_310.method_1498()
                && entity.method_5733()
                && entity != camera
                && (camera == null || entity.method_5858(camera) <= 64.0D * 64.0D);
        // The renderer is called even when nameShown is false; it gets the flag and decides what
        // to draw.
        OverheadRenderer.render(entity, nameShown, poseStack, buffer, packedLight, partialTicks);
    }
}
