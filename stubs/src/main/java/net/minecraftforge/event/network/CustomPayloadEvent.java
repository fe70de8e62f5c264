/* Stand-in for Forge's CustomPayloadEvent (1.20.2+), not the real one: holds only what this mod calls. */
package net.minecraftforge.event.network;

import java.util.concurrent.Executor;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.eventbus.api.Event;

public class CustomPayloadEvent extends Event {
    private final FriendlyByteBuf payload;
    private final Context source;

    public CustomPayloadEvent(FriendlyByteBuf payload, Context source) {
        this.payload = payload;
        this.source = source;
    }

    public FriendlyByteBuf getPayload() {
        return payload;
    }

    public Context getSource() {
        return source;
    }

    public static class Context {
        private final ServerPlayer sender;
        private final boolean clientSide;
        private final Executor mainThread;
        private boolean packetHandled;

        /** sender: the player who sent it to the server, or null on a client. */
        public Context(ServerPlayer sender, boolean clientSide, Executor mainThread) {
            this.sender = sender;
            this.clientSide = clientSide;
            this.mainThread = mainThread;
        }

        public ServerPlayer getSender() {
            return sender;
        }

        public boolean isClientSide() {
            return clientSide;
        }

        /**
         * This returns nothing, whereas Forge's Context returns a CompletableFuture for the queued
         * work.
         */
        public void enqueueWork(Runnable work) {
            mainThread.execute(work);
        }

        public void setPacketHandled(boolean handled) {
            packetHandled = handled;
        }
    }
}
