/* Stand-in for Forge's RenderPlayerEvent, not the real one: holds only what this mod calls. */
package net.minecraftforge.client.event;

import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.eventbus.api.Event;

public class RenderPlayerEvent extends Event {
    private final Object player;
    private final PlayerRenderer renderer;
    private final float partialTick;

    /** The player of either naming (PlayerEntity for 1.16, Player after). */
    public RenderPlayerEvent(Object player, PlayerRenderer renderer, float partialTick) {
        this.player = player;
        this.renderer = renderer;
        this.partialTick = partialTick;
    }

    /** Typed by the caller, since the player class differs between namings. */
    @SuppressWarnings("unchecked")
    public <P> P getPlayer() {
        return (P) player;
    }

    public Player getEntity() {
        return (Player) player;
    }

    public PlayerRenderer getRenderer() {
        return renderer;
    }

    public float getPartialRenderTick() {
        return partialTick;
    }

    public float getPartialTick() {
        return partialTick;
    }

    public static class Pre extends RenderPlayerEvent {
        public Pre(Object player, PlayerRenderer renderer, float partialTick) {
            super(player, renderer, partialTick);
        }
    }

    public static class Post extends RenderPlayerEvent {
        public Post(Object player, PlayerRenderer renderer, float partialTick) {
            super(player, renderer, partialTick);
        }
    }
}
