/*
 * Submits the overhead label on 1.21.11 at the end of the entity renderer's method_3936, which gets
 * a render state, a command collector and the camera's state instead of an entity. Only player
 * states (class_10055) reach OverheadRenderer, facing the camera's rotation; all other entity types
 * pass through unchanged.
 */
package com.peltatix.playerstatuses.mixin.mc1_21_11;

import com.peltatix.playerstatuses.b.mc1_21_11.client.ClientAccess;
import com.peltatix.playerstatuses.b.mc1_21_11.client.OverheadRenderer;

import net.minecraft.class_10017;
import net.minecraft.class_10055;
import net.minecraft.class_11659;
import net.minecraft.class_310;
import net.minecraft.class_4587;
import net.minecraft.class_897;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * 1.21.11 render pipeline: the entity renderer submits a render state to a command collector, so we
 * hook its tail and submit the overhead label whenever that state is a player render state.
 */
@Mixin(class_897.class)
public abstract class EntityRendererMixin {
    @Inject(method = "method_3936", at = @At("TAIL"))
    private void playerstatuses$submitOverhead(class_10017 state, class_4587 poseStack,
                                               class_11659 collector, @Coerce Object cameraState,
                                               CallbackInfo ci) {
        // The cast through Object lets the pattern match compile whatever the static type
        // relation; non-player states are skipped. The camera's rotation is read from the game,
        // so the camera state itself is only matched, not read.
        if ((Object) state instanceof class_10055 playerState) {
            OverheadRenderer.submit(playerState, poseStack, collector,
                    ClientAccess.cameraRotation(class_310.method_1551()));
        }
    }
}
