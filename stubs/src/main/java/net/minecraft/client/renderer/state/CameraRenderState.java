// Stand-in for Minecraft's net.minecraft.client.renderer.state.CameraRenderState (1.21.9+), not the real class: the
// camera's part of a frame's render state (only what this mod reads; a launcher fills it).
package net.minecraft.client.renderer.state;

import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

public class CameraRenderState {
    public Vec3 pos;
    public final Quaternionf orientation = new Quaternionf();
}
