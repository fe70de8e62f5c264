/*
 * Stand-in for NeoForge's ModList, not the real one: holds only what this mod calls. The launcher in
 * standin.neoforge fills it with the mods that a game has, as FML would.
 */
package net.neoforged.fml;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

public class ModList {
    private static final ModList INSTANCE = new ModList();

    private final Map<String, ModContainer> mods = new LinkedHashMap<>();

    public static ModList get() {
        return INSTANCE;
    }

    public Optional<? extends ModContainer> getModContainerById(String id) {
        return Optional.ofNullable(mods.get(id));
    }

    /** The loader's part: a mod found with this id and version. */
    public void add(String id, String version) {
        mods.put(id, new ModContainer(id, version));
    }
}
