// Stand-in for Minecraft's net.minecraft.client.renderer.entity.player.PlayerRenderer, not the real class: holds
// only the model this mod adjusts (official, SRG and MCP getters; the MCP one hands out the MCP model).
package net.minecraft.client.renderer.entity.player;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;

public class PlayerRenderer {
    private final PlayerModel<AbstractClientPlayer> model;
    private final net.minecraft.client.renderer.entity.model.PlayerModel<net.minecraft.client.entity.player.ClientPlayerEntity> mcpModel;

    public PlayerRenderer(boolean slim) {
        model = new PlayerModel<>(slim);
        mcpModel = new net.minecraft.client.renderer.entity.model.PlayerModel<>(slim);
    }

    public PlayerModel<AbstractClientPlayer> getModel() { return model; }
    public PlayerModel<AbstractClientPlayer> m_7200_() { return model; }
    public net.minecraft.client.renderer.entity.model.PlayerModel<net.minecraft.client.entity.player.ClientPlayerEntity> func_217764_d() { return mcpModel; }
}
