// Stand-in for Minecraft's net.minecraft.client.renderer.entity.EntityRenderDispatcher, not the real class: holds
// only what this mod calls (official and SRG names) plus a setter for a launcher.
package net.minecraft.client.renderer.entity;

import org.joml.Quaternionf;

public class EntityRenderDispatcher {
    private final Quaternionf cameraOrientation = new Quaternionf();

    public void setCameraOrientation(Quaternionf q) { cameraOrientation.set(q); }

    public Quaternionf cameraOrientation() { return cameraOrientation; }
    public Quaternionf m_253208_() { return cameraOrientation; }
    public com.mojang.math.Quaternion m_114470_() { return new com.mojang.math.Quaternion(cameraOrientation); }
}
