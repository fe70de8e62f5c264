/* Stand-in for Forge's RenderNameTagEvent (1.19+), not the real one: holds only what this mod calls. */
package net.minecraftforge.client.event;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.CameraRenderState;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.bus.EventBus;

/**
 * This stub carries no name-tag text, unlike Forge's event, which holds the content that can be
 * read and replaced.
 */
public class RenderNameTagEvent extends Event {
    public static final EventBus<RenderNameTagEvent> BUS = EventBus.create(RenderNameTagEvent.class);

    private final Entity entity;
    private final EntityRenderState state;
    private final PoseStack poseStack;
    private final MultiBufferSource buffers;
    private final int packedLight;
    private final float partialTick;
    private final SubmitNodeCollector nodeCollector;
    private final CameraRenderState cameraState;

    /** 1.19 to 1.21.1: drawn from the entity. */
    public RenderNameTagEvent(Entity entity, PoseStack poseStack, MultiBufferSource buffers, int packedLight, float partialTick) {
        this(entity, null, poseStack, buffers, packedLight, partialTick, null, null);
    }

    /** 1.21.2 to 1.21.8: drawn from a render state. */
    public RenderNameTagEvent(EntityRenderState state, PoseStack poseStack, MultiBufferSource buffers, int packedLight) {
        this(null, state, poseStack, buffers, packedLight, 0.0F, null, null);
    }

    /** 1.21.9 on: submitted to a node collector. */
    public RenderNameTagEvent(EntityRenderState state, PoseStack poseStack, SubmitNodeCollector nodeCollector, CameraRenderState cameraState) {
        this(null, state, poseStack, null, 0, 0.0F, nodeCollector, cameraState);
    }

    private RenderNameTagEvent(Entity entity, EntityRenderState state, PoseStack poseStack, MultiBufferSource buffers,
            int packedLight, float partialTick, SubmitNodeCollector nodeCollector, CameraRenderState cameraState) {
        this.entity = entity;
        this.state = state;
        this.poseStack = poseStack;
        this.buffers = buffers;
        this.packedLight = packedLight;
        this.partialTick = partialTick;
        this.nodeCollector = nodeCollector;
        this.cameraState = cameraState;
    }

    public Entity getEntity() {
        return entity;
    }

    public EntityRenderState getState() {
        return state;
    }

    public PoseStack getPoseStack() {
        return poseStack;
    }

    public MultiBufferSource getMultiBufferSource() {
        return buffers;
    }

    public int getPackedLight() {
        return packedLight;
    }

    public float getPartialTick() {
        return partialTick;
    }

    public SubmitNodeCollector getNodeCollector() {
        return nodeCollector;
    }

    public CameraRenderState getCameraState() {
        return cameraState;
    }
}
