// Stand-in for Minecraft's net.minecraft.client.renderer.entity.state.PlayerRenderState (1.21.2-1.21.8), not the
// real class: a player's render state for one frame (only the fields this mod reads).
package net.minecraft.client.renderer.entity.state;

import net.minecraft.network.chat.Component;

public class PlayerRenderState extends HumanoidRenderState {
    public int id;
    public Component scoreText;
    public boolean showExtraEars;
}
