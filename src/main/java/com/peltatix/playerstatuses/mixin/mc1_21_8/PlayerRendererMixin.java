/*
 * Applies arm poses on 1.21.8 by running ArmPoseRenderer at the end of method_62604, which fills a
 * player render state from the entity.
 */
package com.peltatix.playerstatuses.mixin.mc1_21_8;

import com.peltatix.playerstatuses.b.mc1_21_8.client.ArmPoseRenderer;

import net.minecraft.class_10055;
import net.minecraft.class_1007;
import net.minecraft.class_742;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * 1.21.8 render pipeline: the player renderer fills a player render state from the entity, so arm poses
 * are applied to that state at the tail of the extraction. The overhead label is drawn from
 * {@code EntityRendererMixin}.
 */
@Mixin(class_1007.class)
public abstract class PlayerRendererMixin {
    @Inject(
        method = "method_62604(Lnet/minecraft/class_742;Lnet/minecraft/class_10055;F)V",
        at = @At("TAIL")
    )
    private void playerstatuses$extractArmPoses(class_742 entity, class_10055 state, float partialTick,
                                                CallbackInfo ci) {
        // Runs at TAIL, after the state is filled, so these poses are applied last; only the state
        // is passed, not the entity or partialTick.
        ArmPoseRenderer.apply(state);
    }
}
