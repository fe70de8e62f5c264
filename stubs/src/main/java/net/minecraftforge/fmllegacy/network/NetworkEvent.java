/* Stand-in for Forge 1.17's NetworkEvent, not the real one: holds only what this mod calls. */
package net.minecraftforge.fmllegacy.network;

import java.util.concurrent.Executor;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.eventbus.api.Event;

public class NetworkEvent extends Event {
    private final FriendlyByteBuf payload;
    private final Supplier<Context> source;

    public NetworkEvent(FriendlyByteBuf payload, Context source) {
        this.payload = payload;
        this.source = () -> source;
    }

    public FriendlyByteBuf getPayload() {
        return payload;
    }

    public Supplier<Context> getSource() {
        return source;
    }

    public static class Context {
        private final ServerPlayer sender;
        private final Executor mainThread;
        private boolean packetHandled;

        /** sender: the player who sent it to the server, or null on a client. */
        public Context(ServerPlayer sender, Executor mainThread) {
            this.sender = sender;
            this.mainThread = mainThread;
        }

        public ServerPlayer getSender() {
            return sender;
        }

        public void enqueueWork(Runnable work) {
            mainThread.execute(work);
        }

        public void setPacketHandled(boolean handled) {
            packetHandled = handled;
        }
    }
}
