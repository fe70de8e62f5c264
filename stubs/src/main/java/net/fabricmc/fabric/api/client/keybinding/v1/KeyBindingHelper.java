/*
 * Stand-in for Fabric API's KeyBindingHelper (intermediary names), not the real one: holds only what
 * this mod calls, plus the list a launcher reads to see what was registered.
 */
package net.fabricmc.fabric.api.client.keybinding.v1;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.class_304;

public final class KeyBindingHelper {
    private static final List<class_304> REGISTERED = new ArrayList<>();

    private KeyBindingHelper() {
    }

    public static class_304 registerKeyBinding(class_304 keyBinding) {
        REGISTERED.add(keyBinding);
        return keyBinding;
    }

    public static List<class_304> registered() {
        return Collections.unmodifiableList(REGISTERED);
    }
}
