// Stand-in for Minecraft's net.minecraft.client.renderer.entity.model.PlayerModel (MCP names), not the real class:
// a biped model; what the mod touches lives on BipedModel.
package net.minecraft.client.renderer.entity.model;

public class PlayerModel<T> extends BipedModel<T> {
    public final boolean slim;

    public PlayerModel(boolean slim) { this.slim = slim; }
}
