// Stand-in for Minecraft's net.minecraft.client.renderer.GameRenderer, not the real class: holds only what this
// mod calls (official, SRG and MCP names).
package net.minecraft.client.renderer;

import net.minecraft.client.Camera;

public class GameRenderer {
    private final Camera mainCamera = new Camera();
    private final ActiveRenderInfo activeRenderInfo = new ActiveRenderInfo();

    public Camera getMainCamera() { return mainCamera; }
    public Camera mainCamera() { return mainCamera; }
    public Camera m_109153_() { return mainCamera; }
    public ActiveRenderInfo func_215316_n() { return activeRenderInfo; }
}
