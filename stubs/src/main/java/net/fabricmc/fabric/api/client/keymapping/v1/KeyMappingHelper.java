// Stand-in for Fabric API's KeyMappingHelper (official-name Minecraft), not the real one: holds only
// what this mod calls, plus the list a launcher reads to see what was registered.
package net.fabricmc.fabric.api.client.keymapping.v1;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.client.KeyMapping;

public final class KeyMappingHelper {
    private static final List<KeyMapping> REGISTERED = new ArrayList<>();

    private KeyMappingHelper() {
    }

    public static KeyMapping registerKeyMapping(KeyMapping keyMapping) {
        REGISTERED.add(keyMapping);
        return keyMapping;
    }

    public static List<KeyMapping> registered() {
        return Collections.unmodifiableList(REGISTERED);
    }
}
