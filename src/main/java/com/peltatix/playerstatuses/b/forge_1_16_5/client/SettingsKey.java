/*
 * Builds the two key bindings from their description IDs, both with the same default key and the
 * multiplayer category. Each call returns a new KeyBinding, so the two IDs stay fixed while
 * instances differ per call.
 */
package com.peltatix.playerstatuses.b.forge_1_16_5.client;

import net.minecraft.client.settings.KeyBinding;
import net.minecraft.client.util.InputMappings;

public final class SettingsKey {

    
    public static final String ID = "key.playerstatuses.settings";
    public static final String HOLO_PING_ID = "key.playerstatuses.holo_ping";

    private SettingsKey() {}

    public static KeyBinding create() {
        return new KeyBinding(ID, InputMappings.field_197958_a.func_197937_c(), "key.categories.multiplayer");
    }

    public static KeyBinding createHoloPing() {
        return new KeyBinding(HOLO_PING_ID, InputMappings.field_197958_a.func_197937_c(), "key.categories.multiplayer");
    }
}
