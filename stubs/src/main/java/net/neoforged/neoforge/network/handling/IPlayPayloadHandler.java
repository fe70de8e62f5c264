/* Stand-in for NeoForge's IPlayPayloadHandler (1.20.4), not the real one: holds only what this mod
 * calls. */
package net.neoforged.neoforge.network.handling;

public interface IPlayPayloadHandler<T> {
    void handle(T payload, PlayPayloadContext context);
}
