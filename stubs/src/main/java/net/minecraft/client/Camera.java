// Stand-in for Minecraft's net.minecraft.client.Camera, not the real class: holds only what this mod calls
// (official and SRG names) plus setters for a launcher.
package net.minecraft.client;

import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

public class Camera {
    private Vec3 position;
    private final Quaternionf rotation = new Quaternionf();

    public void setPosition(Vec3 position) { this.position = position; }
    public void setRotation(float yawDegrees, float pitchDegrees) {
        rotation.rotationYXZ((float) Math.toRadians(-yawDegrees), (float) Math.toRadians(pitchDegrees), 0.0F);
    }

    public Vec3 getPosition() { return position; }
    public Vec3 position() { return position; }
    public Vec3 m_90583_() { return position; }
    public Quaternionf rotation() { return rotation; }
    public Quaternionf m_253121_() { return rotation; }
}
