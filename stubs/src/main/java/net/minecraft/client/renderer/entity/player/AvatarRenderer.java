// Stand-in for Minecraft's net.minecraft.client.renderer.entity.player.AvatarRenderer (26), not the real
// class: the render-state step that the mc26 arm-pose mixin follows; it copies nothing itself.
package net.minecraft.client.renderer.entity.player;

import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.world.entity.Avatar;

public class AvatarRenderer extends EntityRenderer<Avatar, AvatarRenderState> {
    public void extractRenderState(Avatar entity, AvatarRenderState state, float partialTick) {
    }
}
