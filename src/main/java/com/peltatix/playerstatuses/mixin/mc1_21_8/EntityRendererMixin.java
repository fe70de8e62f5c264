/*
 * Draws the overhead label on 1.21.8 at the end of the entity renderer's method_3936, which gets a
 * render state instead of an entity. Only player states (class_10055) reach OverheadRenderer; all
 * other entity types pass through unchanged.
 */
package com.peltatix.playerstatuses.mixin.mc1_21_8;

import com.peltatix.playerstatuses.b.mc1_21_8.client.OverheadRenderer;

import net.minecraft.class_10017;
import net.minecraft.class_10055;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_897;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * 1.21.8 render pipeline: the entity renderer's {@code render} receives a render state, so we hook its tail
 * and draw the overhead label whenever that state is a player render state.
 */
@Mixin(class_897.class)
public abstract class EntityRendererMixin {
    @Inject(
        method = "method_3936(Lnet/minecraft/class_10017;Lnet/minecraft/class_4587;Lnet/minecraft/class_4597;I)V",
        at = @At("TAIL")
    )
    private void playerstatuses$renderOverhead(class_10017 state, class_4587 poseStack,
                                               class_4597 bufferSource, int packedLight,
                                               CallbackInfo ci) {
        // The cast through Object lets the pattern match compile whatever the static type
        // relation; non-player states are skipped. No visibility flag or partial tick is passed
        // here, unlike the older hooks.
        if ((Object) state instanceof class_10055 playerState) {
            OverheadRenderer.render(playerState, poseStack, bufferSource, packedLight);
        }
    }
}
