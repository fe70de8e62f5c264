/*
 * Applies arm poses on 1.21.11 by running ArmPoseRenderer at the end of method_62604, which fills a
 * player render state from the entity.
 */
package com.peltatix.playerstatuses.mixin.mc1_21_11;

import com.peltatix.playerstatuses.b.mc1_21_11.client.ArmPoseRenderer;

import net.minecraft.class_10017;
import net.minecraft.class_10055;
import net.minecraft.class_1007;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * 1.21.11 render pipeline: the player renderer fills a player render state from a player-like
 * entity, so arm poses are applied to that state at the tail of the extraction. The overhead label
 * is submitted from {@code EntityRendererMixin}.
 */
@Mixin(class_1007.class)
public abstract class PlayerRendererMixin {
    @Inject(method = "method_62604", at = @At("TAIL"))
    private void playerstatuses$extractArmPoses(@Coerce Object entity, @Coerce class_10017 state,
                                                float partialTick, CallbackInfo ci) {
        // Runs at TAIL, after the state is filled, so these poses are applied last; only a player
        // render state is passed on, not the entity or partialTick.
        if ((Object) state instanceof class_10055 playerState) {
            ArmPoseRenderer.apply(playerState);
        }
    }
}
