/* Stand-in for NeoForge's FMLPaths, not the real one: holds only what this mod calls. */
package net.neoforged.fml.loading;

import java.nio.file.Path;

public enum FMLPaths {
    GAMEDIR(""),
    CONFIGDIR("config");

    private final String relative;
    private Path absolute;

    FMLPaths(String relative) {
        this.relative = relative;
    }

    /** The loader's part: every path is resolved against the game directory. */
    public static void loadAbsolutePaths(Path gameDir) {
        for (FMLPaths path : values()) {
            path.absolute = gameDir.resolve(path.relative).toAbsolutePath().normalize();
        }
    }

    public Path get() {
        return absolute;
    }
}
