/* Stand-in for Fabric Loader's ClientModInitializer, not the real one: holds only what this mod calls. */
package net.fabricmc.api;

public interface ClientModInitializer {
    void onInitializeClient();
}
