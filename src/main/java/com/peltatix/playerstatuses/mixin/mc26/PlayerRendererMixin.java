/*
 * Applies arm poses on 26 by running ArmPoseRenderer at the end of AvatarRenderer's
 * extractRenderState, which fills a player render state from the entity.
 */
package com.peltatix.playerstatuses.mixin.mc26;

import com.peltatix.playerstatuses.b.mc26.client.ArmPoseRenderer;

import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.world.entity.Avatar;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * 26 render pipeline: the avatar (player) renderer fills a player render state from the entity, so
 * arm poses are applied to that state at the tail of the extraction. The overhead label is drawn
 * from {@code EntityRendererMixin}.
 */
@Mixin(AvatarRenderer.class)
public abstract class PlayerRendererMixin {
    @Inject(
        method = "extractRenderState(Lnet/minecraft/world/entity/Avatar;Lnet/minecraft/client/renderer/entity/state/AvatarRenderState;F)V",
        at = @At("TAIL")
    )
    private void playerstatuses$extractArmPoses(Avatar entity, AvatarRenderState state, float partialTick,
                                                CallbackInfo ci) {
        // Runs at TAIL, after the state is filled, so these poses are applied last; only the state
        // is passed, not the entity or partialTick.
        ArmPoseRenderer.apply(state);
    }
}
