/*
 * Draws the overhead label on 26 at the end of the entity renderer's submit, which gets a render
 * state instead of an entity. Only player states (AvatarRenderState) reach OverheadRenderer; all
 * other entity types pass through unchanged.
 */
package com.peltatix.playerstatuses.mixin.mc26;

import com.mojang.blaze3d.vertex.PoseStack;
import com.peltatix.playerstatuses.b.neoforge_26.client.OverheadRenderer;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.CameraRenderState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * 26 render pipeline: the entity renderer's {@code submit} receives a render state and the camera
 * state, so we hook its tail and submit the overhead label whenever that state is a player render
 * state, facing the camera's orientation.
 */
@Mixin(EntityRenderer.class)
public abstract class EntityRendererMixin {
    @Inject(
        method = "submit(Lnet/minecraft/client/renderer/entity/state/EntityRenderState;Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/SubmitNodeCollector;Lnet/minecraft/client/renderer/state/CameraRenderState;)V",
        at = @At("TAIL")
    )
    private void playerstatuses$submitOverhead(EntityRenderState state, PoseStack poseStack,
                                               SubmitNodeCollector nodeCollector,
                                               CameraRenderState cameraState, CallbackInfo ci) {
        // The cast through Object lets the pattern match compile whatever the static type
        // relation; non-player states are skipped.
        if ((Object) state instanceof AvatarRenderState playerState) {
            OverheadRenderer.submit(playerState, poseStack, nodeCollector, cameraState.orientation);
        }
    }
}
