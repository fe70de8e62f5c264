/* Stand-in for Fabric Loader's ModMetadata, not the real one: holds only what this mod calls. */
package net.fabricmc.loader.api.metadata;

import net.fabricmc.loader.api.Version;

public interface ModMetadata {
    String getId();

    Version getVersion();
}
