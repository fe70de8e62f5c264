// Stand-in for Minecraft's net.minecraft.client.renderer.ActiveRenderInfo (MCP names), not the real class: holds
// only what this mod calls plus a setter for a launcher.
package net.minecraft.client.renderer;

import net.minecraft.util.math.vector.Vector3d;

public class ActiveRenderInfo {
    private Vector3d position;

    public void setPosition(Vector3d position) { this.position = position; }

    public Vector3d func_216785_c() { return position; }
}
