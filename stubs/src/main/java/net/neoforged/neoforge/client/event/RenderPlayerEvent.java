/* Stand-in for NeoForge's RenderPlayerEvent, not the real one: holds only what this mod calls, the
 * player and renderer (up to 1.21.1) and the render state and node collector (1.21.9+). */
package net.neoforged.neoforge.client.event;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.Event;

public abstract class RenderPlayerEvent<T> extends Event {
    private final Player player;
    private final PlayerRenderer renderer;
    private final AvatarRenderState renderState;
    private final PoseStack poseStack;
    private final SubmitNodeCollector submitNodeCollector;
    private final float partialTick;

    protected RenderPlayerEvent(Player player, PlayerRenderer renderer, AvatarRenderState renderState,
            PoseStack poseStack, SubmitNodeCollector submitNodeCollector, float partialTick) {
        this.player = player;
        this.renderer = renderer;
        this.renderState = renderState;
        this.poseStack = poseStack;
        this.submitNodeCollector = submitNodeCollector;
        this.partialTick = partialTick;
    }

    public Player getEntity() {
        return player;
    }

    public PlayerRenderer getRenderer() {
        return renderer;
    }

    public AvatarRenderState getRenderState() {
        return renderState;
    }

    public PoseStack getPoseStack() {
        return poseStack;
    }

    public SubmitNodeCollector getSubmitNodeCollector() {
        return submitNodeCollector;
    }

    public float getPartialTick() {
        return partialTick;
    }

    /**
     * Pre here cannot be cancelled, unlike NeoForge's RenderPlayerEvent.Pre, which implements
     * ICancellableEvent so that a listener can stop the player from being drawn.
     */
    public static class Pre<T> extends RenderPlayerEvent<T> {
        public Pre(Player player, PlayerRenderer renderer, AvatarRenderState renderState,
                PoseStack poseStack, SubmitNodeCollector submitNodeCollector, float partialTick) {
            super(player, renderer, renderState, poseStack, submitNodeCollector, partialTick);
        }
    }

    public static class Post<T> extends RenderPlayerEvent<T> {
        public Post(Player player, PlayerRenderer renderer, AvatarRenderState renderState,
                PoseStack poseStack, SubmitNodeCollector submitNodeCollector, float partialTick) {
            super(player, renderer, renderState, poseStack, submitNodeCollector, partialTick);
        }
    }
}
