/* Stand-in for Fabric Loader's ModInitializer, not the real one: holds only what this mod calls. */
package net.fabricmc.api;

public interface ModInitializer {
    void onInitialize();
}
