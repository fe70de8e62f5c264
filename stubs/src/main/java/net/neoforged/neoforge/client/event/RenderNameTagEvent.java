/* Stand-in for NeoForge's RenderNameTagEvent, not the real one: holds only what this mod calls, the
 * result (1.20.2-1.20.4), canRender (1.20.5+), render state (1.21.2+) and CanRender (1.21.9+). */
package net.neoforged.neoforge.client.event;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.world.entity.Entity;
import net.neoforged.bus.api.Event;
import net.neoforged.neoforge.common.util.TriState;

public class RenderNameTagEvent extends Event {
    private final Entity entity;
    private final EntityRenderState renderState;
    private final PoseStack poseStack;
    private final MultiBufferSource multiBufferSource;
    private final int packedLight;
    private final float partialTick;
    private TriState canRender = TriState.DEFAULT;

    public RenderNameTagEvent(Entity entity, EntityRenderState renderState, PoseStack poseStack,
            MultiBufferSource multiBufferSource, int packedLight, float partialTick) {
        this.entity = entity;
        this.renderState = renderState;
        this.poseStack = poseStack;
        this.multiBufferSource = multiBufferSource;
        this.packedLight = packedLight;
        this.partialTick = partialTick;
    }

    public Entity getEntity() {
        return entity;
    }

    public EntityRenderState getEntityRenderState() {
        return renderState;
    }

    public PoseStack getPoseStack() {
        return poseStack;
    }

    public MultiBufferSource getMultiBufferSource() {
        return multiBufferSource;
    }

    public int getPackedLight() {
        return packedLight;
    }

    public float getPartialTick() {
        return partialTick;
    }

    /**
     * This stub always gives DEFAULT, since nothing here can change the field; NeoForge's event
     * has setCanRender, so a listener can force the name tag to be shown or hidden.
     */
    public TriState canRender() {
        return canRender;
    }

    public static class CanRender extends RenderNameTagEvent {
        public CanRender(Entity entity, EntityRenderState renderState, PoseStack poseStack,
                MultiBufferSource multiBufferSource, int packedLight, float partialTick) {
            super(entity, renderState, poseStack, multiBufferSource, packedLight, partialTick);
        }
    }
}
