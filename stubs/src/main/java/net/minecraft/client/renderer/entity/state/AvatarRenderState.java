// Stand-in for Minecraft's net.minecraft.client.renderer.entity.state.AvatarRenderState (1.21.9+), not the real
// class: a player's render state for one frame (only the fields this mod reads).
package net.minecraft.client.renderer.entity.state;

import net.minecraft.network.chat.Component;

public class AvatarRenderState extends HumanoidRenderState {
    public int id;
    public Component scoreText;
    public boolean showExtraEars;
}
