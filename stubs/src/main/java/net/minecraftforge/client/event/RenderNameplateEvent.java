/* Stand-in for Forge's RenderNameplateEvent (1.16-1.18), not the real one: holds only what this mod calls. */
package net.minecraftforge.client.event;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.eventbus.api.Event;

/**
 * Keeps no name text or renderer, unlike Forge's event, which also carries the name's content and
 * the entity renderer.
 */
public class RenderNameplateEvent extends Event {
    private final Entity entity;
    private final PoseStack poseStack;
    private final MultiBufferSource buffers;
    private final int packedLight;

    public RenderNameplateEvent(Entity entity, PoseStack poseStack, MultiBufferSource buffers, int packedLight) {
        this.entity = entity;
        this.poseStack = poseStack;
        this.buffers = buffers;
        this.packedLight = packedLight;
    }

    public Entity getEntity() {
        return entity;
    }

    public PoseStack getMatrixStack() {
        return poseStack;
    }

    public PoseStack getPoseStack() {
        return poseStack;
    }

    public MultiBufferSource getRenderTypeBuffer() {
        return buffers;
    }

    public MultiBufferSource getMultiBufferSource() {
        return buffers;
    }

    public int getPackedLight() {
        return packedLight;
    }
}
