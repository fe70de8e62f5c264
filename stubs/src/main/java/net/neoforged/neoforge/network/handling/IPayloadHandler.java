/* Stand-in for NeoForge's IPayloadHandler (1.20.5+), not the real one: holds only what this mod
 * calls. */
package net.neoforged.neoforge.network.handling;

public interface IPayloadHandler<T> {
    void handle(T payload, IPayloadContext context);
}
