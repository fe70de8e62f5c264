/* Stand-in for Fabric Loader's ModContainer, not the real one: holds only what this mod calls. */
package net.fabricmc.loader.api;

import net.fabricmc.loader.api.metadata.ModMetadata;

public interface ModContainer {
    ModMetadata getMetadata();
}
