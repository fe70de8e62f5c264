/* Stand-in for NeoForge's IDirectionAwarePayloadHandlerBuilder (1.20.4), not the real one: holds
 * only what this mod calls. */
package net.neoforged.neoforge.network.handling;

public class IDirectionAwarePayloadHandlerBuilder<P, T> {
    private T server;
    private T client;

    public IDirectionAwarePayloadHandlerBuilder<P, T> server(T handler) {
        this.server = handler;
        return this;
    }

    public IDirectionAwarePayloadHandlerBuilder<P, T> client(T handler) {
        this.client = handler;
        return this;
    }

    /** The handler for payloads that reach the server, or null. */
    public T serverHandler() {
        return server;
    }

    /** The handler for payloads that reach a client, or null. */
    public T clientHandler() {
        return client;
    }
}
