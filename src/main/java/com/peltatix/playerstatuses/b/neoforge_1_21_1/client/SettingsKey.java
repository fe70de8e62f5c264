/*
 * Builds the two key mappings, settings and holo ping, both unbound by default and placed in the
 * vanilla multiplayer category.
 */
package com.peltatix.playerstatuses.b.neoforge_1_21_1.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;

/**
 * Keybinds of the mod, registered under the vanilla "Multiplayer" category and
 * unbound by default.
 */
public final class SettingsKey {

    /** Opens the settings screen. */
    public static final String ID = "key.playerstatuses.settings";

    /** Sends holo pings. */
    public static final String HOLO_PING_ID = "key.playerstatuses.holo_ping";

    private SettingsKey() {
    }

    public static KeyMapping create() {
        // The key code from InputConstants.UNKNOWN leaves the mapping without a key until the
        // player assigns one.
        return new KeyMapping(ID, InputConstants.UNKNOWN.getValue(), "key.categories.multiplayer");
    }

    public static KeyMapping createHoloPing() {
        // Each call returns a new mapping.
        return new KeyMapping(HOLO_PING_ID, InputConstants.UNKNOWN.getValue(), "key.categories.multiplayer");
    }
}
