// Stand-in for Minecraft's net.minecraft.client.renderer.entity.state.EntityRenderState, not the real class: what a
// renderer extracted from an entity for one frame (only the fields this mod reads; a launcher fills them).
package net.minecraft.client.renderer.entity.state;

import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.Vec3;

public class EntityRenderState {
    public double x, y, z;
    public float ageInTicks;
    public float boundingBoxWidth, boundingBoxHeight;
    public Component nameTag;
    public Vec3 nameTagAttachment;
    public int lightCoords = 0x00F000F0;
}
