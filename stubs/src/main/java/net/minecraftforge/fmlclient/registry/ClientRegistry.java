/* Stand-in for Forge 1.17's ClientRegistry, not the real one: holds only what this mod calls. */
package net.minecraftforge.fmlclient.registry;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.KeyMapping;

public class ClientRegistry {
    private static final List<KeyMapping> KEYS = new ArrayList<>();

    public static void registerKeyBinding(KeyMapping key) {
        KEYS.add(key);
    }

    /** The loader's part: the key bindings registered so far. */
    public static List<KeyMapping> registered() {
        return KEYS;
    }
}
