/* Stand-in for NeoForge's IEventBus, not the real one: holds only what this mod calls. */
package net.neoforged.bus.api;

public interface IEventBus {
}
