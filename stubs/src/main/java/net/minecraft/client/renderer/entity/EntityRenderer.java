// Stand-in for Minecraft's net.minecraft.client.renderer.entity.EntityRenderer (1.21.9+ shape), not the
// real class: the submit step that the mc26 name tag mixin follows; it submits nothing itself. It fires
// the injection point the mod's mixin names (standin.fabric.Injections), as the mixed class would run it.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.CameraRenderState;
import net.minecraft.world.entity.Entity;

import standin.fabric.Injections;

public abstract class EntityRenderer<T extends Entity, S extends EntityRenderState> {
    public void submit(S state, PoseStack poseStack, SubmitNodeCollector nodeCollector, CameraRenderState cameraState) {
        Injections.fire(this, "net/minecraft/client/renderer/entity/EntityRenderer", "submit", "TAIL",
                state, poseStack, nodeCollector, cameraState);
    }
}
