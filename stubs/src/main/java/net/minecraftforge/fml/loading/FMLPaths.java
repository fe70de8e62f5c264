/* Stand-in for Forge's FMLPaths, not the real one: holds only what this mod calls. */
package net.minecraftforge.fml.loading;

import java.nio.file.Path;

public enum FMLPaths {
    GAMEDIR,
    CONFIGDIR;

    private Path path;

    public Path get() {
        return path;
    }

    /** The loader's part: the game directory and the config directory inside it. */
    public static void loadAbsolutePaths(Path gameDir) {
        GAMEDIR.path = gameDir;
        CONFIGDIR.path = gameDir.resolve("config");
    }
}
