// Stand-in for Minecraft's net.minecraft.client.renderer.entity.EntityRendererManager (MCP names), not the real
// class: holds only what this mod calls plus a setter for a launcher.
package net.minecraft.client.renderer.entity;

import net.minecraft.util.math.vector.Quaternion;

public class EntityRendererManager {
    private final Quaternion cameraOrientation = new Quaternion();

    public Quaternion func_229098_b_() { return cameraOrientation; } // getCameraOrientation
}
