/* Stand-in for Forge 1.16's ClientRegistry, not the real one: holds only what this mod calls. */
package net.minecraftforge.fml.client.registry;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.settings.KeyBinding;

public class ClientRegistry {
    private static final List<KeyBinding> KEYS = new ArrayList<>();

    public static void registerKeyBinding(KeyBinding key) {
        KEYS.add(key);
    }

    /** The loader's part: the key bindings registered so far. */
    public static List<KeyBinding> registered() {
        return KEYS;
    }
}
