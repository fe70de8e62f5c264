/*
 * Builds the two keybinds, both unbound by default and listed under the multiplayer category; each
 * call returns a new KeyMapping.
 */
package com.peltatix.playerstatuses.b.neoforge_1_20_2.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;

/** The "open settings" and "holo ping" keybinds. */
public final class SettingsKey {
    /**
     * These ids are also the translation keys of the keybind names.
     */
    public static final String ID = "key.playerstatuses.settings";
    public static final String HOLO_PING_ID = "key.playerstatuses.holo_ping";

    private SettingsKey() {
    }

    /**
     * InputConstants.UNKNOWN leaves the key unbound until the player picks one.
     */
    public static KeyMapping create() {
        return new KeyMapping(
                ID,
                InputConstants.UNKNOWN.getValue(),
                "key.categories.multiplayer");
    }

    public static KeyMapping createHoloPing() {
        return new KeyMapping(
                HOLO_PING_ID,
                InputConstants.UNKNOWN.getValue(),
                "key.categories.multiplayer");
    }
}
