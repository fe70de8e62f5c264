/* Stand-in for NeoForge's NetworkEvent (1.20.2), not the real one: holds only what this mod calls. */
package net.neoforged.neoforge.network;

import java.util.concurrent.Executor;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.Event;

public class NetworkEvent extends Event {
    private final FriendlyByteBuf payload;
    private final Context source;

    protected NetworkEvent(FriendlyByteBuf payload, Context source) {
        this.payload = payload;
        this.source = source;
    }

    public FriendlyByteBuf getPayload() {
        return payload;
    }

    public Context getSource() {
        return source;
    }

    /** A payload a client sent to the server. */
    public static class ServerCustomPayloadEvent extends NetworkEvent {
        public ServerCustomPayloadEvent(FriendlyByteBuf payload, Context source) {
            super(payload, source);
        }
    }

    /** A payload the server sent to a client. */
    public static class ClientCustomPayloadEvent extends NetworkEvent {
        public ClientCustomPayloadEvent(FriendlyByteBuf payload, Context source) {
            super(payload, source);
        }
    }

    public static class Context {
        private final ServerPlayer sender;
        private final Executor mainThread;
        private boolean packetHandled;

        /** sender is null for a payload that reached a client; work runs on the game's main thread. */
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

        public void setPacketHandled(boolean packetHandled) {
            this.packetHandled = packetHandled;
        }
    }
}
