/* Stand-in for Forge's TickEvent, not the real one: holds only what this mod uses (old phases and the newer Pre/Post buses). */
package net.minecraftforge.event;

import net.minecraft.server.MinecraftServer;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.bus.EventBus;

public abstract class TickEvent extends Event {
    public enum Phase {
        START,
        END
    }

    public final Phase phase;

    protected TickEvent(Phase phase) {
        this.phase = phase;
    }

    public static class ClientTickEvent extends TickEvent {
        public ClientTickEvent(Phase phase) {
            super(phase);
        }

        /** The end of a client tick, with its own bus (Forge 1.21.6+). */
        public static class Post extends ClientTickEvent {
            public static final EventBus<Post> BUS = EventBus.create(Post.class);

            public Post() {
                super(Phase.END);
            }
        }
    }

    public static class ServerTickEvent extends TickEvent {
        private final MinecraftServer server;

        public ServerTickEvent(Phase phase, MinecraftServer server) {
            super(phase);
            this.server = server;
        }

        public MinecraftServer getServer() {
            return server;
        }

        /** The end of a server tick, with its own bus (Forge 1.21.6+). */
        public static class Post extends ServerTickEvent {
            public static final EventBus<Post> BUS = EventBus.create(Post.class);

            public Post(MinecraftServer server) {
                super(Phase.END, server);
            }
        }
    }
}
