/*
 * Stand-in for Fabric Loader's FabricLoader, not the real one: holds only what this mod calls. The
 * launcher in standin.fabric fills it with the mods that a game has, as the real loader would.
 */
package net.fabricmc.loader.api;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import net.fabricmc.loader.api.metadata.ModMetadata;

public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();

    private final Map<String, ModContainer> mods = new LinkedHashMap<>();
    private Path configDir = Paths.get("config");

    public static FabricLoader getInstance() {
        return INSTANCE;
    }

    public Optional<ModContainer> getModContainer(String id) {
        return Optional.ofNullable(mods.get(id));
    }

    public Path getConfigDir() {
        return configDir;
    }

    /** The loader's part: where the game keeps its config files. */
    public void setConfigDir(Path configDir) {
        this.configDir = configDir;
    }

    /** The loader's part: a mod found with this id and version. */
    public void addMod(String id, String version) throws VersionParsingException {
        Version parsed = Version.parse(version);
        ModMetadata metadata = new ModMetadata() {
            @Override
            public String getId() {
                return id;
            }

            @Override
            public Version getVersion() {
                return parsed;
            }
        };
        mods.put(id, () -> metadata);
    }
}
