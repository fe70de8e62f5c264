/*
 * Builds two key mappings, each identified by its ID string, both in the multiplayer category and
 * both starting on InputConstants.f_84822_.m_84873_().
 */
package com.peltatix.playerstatuses.b.forge_1_20_4.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;

/** Creates the rebindable key mappings for the settings UI and holographic screen pings. */
public final class SettingsKey {
    public static final String ID = "key.playerstatuses.settings";
    public static final String HOLO_PING_ID = "key.playerstatuses.holo_ping";

    private SettingsKey() {
    }

    /**
     * Each call returns a new KeyMapping object.
     */
    public static KeyMapping create() {
        return new KeyMapping(ID, InputConstants.f_84822_.m_84873_(), "key.categories.multiplayer");
    }

    public static KeyMapping createHoloPing() {
        return new KeyMapping(HOLO_PING_ID, InputConstants.f_84822_.m_84873_(), "key.categories.multiplayer");
    }
}
