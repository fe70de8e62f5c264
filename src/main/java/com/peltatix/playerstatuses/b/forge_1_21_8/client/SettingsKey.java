/*
 * Builds the two key mappings, one for opening settings and one for sending holo pings, both with
 * no default key and in the multiplayer category. The ID strings serve as the mappings'
 * translation keys.
 */
package com.peltatix.playerstatuses.b.forge_1_21_8.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;

/** Creates the unbound key mappings for opening settings and sending holo pings. */
public final class SettingsKey {

    public static final String ID = "key.playerstatuses.settings";
    public static final String HOLO_PING_ID = "key.playerstatuses.holo_ping";

    private SettingsKey() {
    }

    /**
     * Each call returns a new, unregistered mapping; registering it is left to the caller.
     */
    public static KeyMapping create() {
        return new KeyMapping(
                ID, InputConstants.UNKNOWN.getValue(),
                "key.categories.multiplayer");
    }

    public static KeyMapping createHoloPing() {
        return new KeyMapping(
                HOLO_PING_ID, InputConstants.UNKNOWN.getValue(),
                "key.categories.multiplayer");
    }
}
