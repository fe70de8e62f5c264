/* Stand-in for NeoForge's RenderLivingEvent (1.21.2+), not the real one: holds only what this mod
 * calls. */
package net.neoforged.neoforge.client.event;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.neoforged.bus.api.Event;

public abstract class RenderLivingEvent<T, S extends LivingEntityRenderState, M> extends Event {
    private final S renderState;
    private final PoseStack poseStack;
    private final MultiBufferSource multiBufferSource;
    private final int packedLight;

    protected RenderLivingEvent(S renderState, PoseStack poseStack, MultiBufferSource multiBufferSource,
            int packedLight) {
        this.renderState = renderState;
        this.poseStack = poseStack;
        this.multiBufferSource = multiBufferSource;
        this.packedLight = packedLight;
    }

    public S getRenderState() {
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

    /**
     * Pre here cannot be cancelled, unlike NeoForge's RenderLivingEvent.Pre, which implements
     * ICancellableEvent so that a listener can stop the entity from being drawn.
     */
    public static class Pre<T, S extends LivingEntityRenderState, M> extends RenderLivingEvent<T, S, M> {
        public Pre(S renderState, PoseStack poseStack, MultiBufferSource multiBufferSource, int packedLight) {
            super(renderState, poseStack, multiBufferSource, packedLight);
        }
    }

    public static class Post<T, S extends LivingEntityRenderState, M> extends RenderLivingEvent<T, S, M> {
        public Post(S renderState, PoseStack poseStack, MultiBufferSource multiBufferSource, int packedLight) {
            super(renderState, poseStack, multiBufferSource, packedLight);
        }
    }
}
