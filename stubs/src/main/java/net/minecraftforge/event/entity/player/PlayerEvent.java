/* Stand-in for Forge's PlayerEvent, not the real one: holds only what this mod calls. */
package net.minecraftforge.event.entity.player;

import net.minecraft.world.entity.player.Player;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.bus.EventBus;

public class PlayerEvent extends Event {
    private final Object player;

    /** The player of either naming (PlayerEntity for 1.16, Player after). */
    public PlayerEvent(Object player) {
        this.player = player;
    }

    /** Typed by the caller, since the player class differs between namings. */
    @SuppressWarnings("unchecked")
    public <P> P getPlayer() {
        return (P) player;
    }

    public Player getEntity() {
        return (Player) player;
    }

    public static class PlayerLoggedOutEvent extends PlayerEvent {
        public static final EventBus<PlayerLoggedOutEvent> BUS = EventBus.create(PlayerLoggedOutEvent.class);

        public PlayerLoggedOutEvent(Object player) {
            super(player);
        }
    }
}
