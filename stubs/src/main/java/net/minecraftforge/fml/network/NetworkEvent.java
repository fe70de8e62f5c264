/* Stand-in for Forge 1.16's NetworkEvent, not the real one: holds only what this mod calls. */
package net.minecraftforge.fml.network;

import java.util.concurrent.Executor;
import java.util.function.Supplier;

import net.minecraft.network.PacketBuffer;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraftforge.eventbus.api.Event;

public class NetworkEvent extends Event {
    private final PacketBuffer payload;
    private final Supplier<Context> source;

    public NetworkEvent(PacketBuffer payload, Context source) {
        this.payload = payload;
        this.source = () -> source;
    }

    public PacketBuffer getPayload() {
        return payload;
    }

    public Supplier<Context> getSource() {
        return source;
    }

    public static class Context {
        private final ServerPlayerEntity sender;
        private final Executor mainThread;
        private boolean packetHandled;

        /** sender: the player who sent it to the server, or null on a client. */
        public Context(ServerPlayerEntity sender, Executor mainThread) {
            this.sender = sender;
            this.mainThread = mainThread;
        }

        public ServerPlayerEntity getSender() {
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
