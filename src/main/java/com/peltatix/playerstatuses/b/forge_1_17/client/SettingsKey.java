/*
 * Creates the key mappings for opening settings and for holo pings, both under the multiplayer
 * category with the same default key; each call returns a new KeyMapping.
 */
package com.peltatix.playerstatuses.b.forge_1_17.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;

/** Unbound key bindings for opening the settings and for holo pings. */
public final class SettingsKey {

    /**
     * These IDs are the names the mappings are created under.
     */
    public static final String ID = "key.playerstatuses.settings";
    public static final String HOLO_PING_ID = "key.playerstatuses.holo_ping";

    private SettingsKey() {}

    public static KeyMapping create() {
        return new KeyMapping(ID, InputConstants.f_84822_.m_84873_(), "key.categories.multiplayer");
    }

    public static KeyMapping createHoloPing() {
        return new KeyMapping(HOLO_PING_ID, InputConstants.f_84822_.m_84873_(), "key.categories.multiplayer");
    }
}
