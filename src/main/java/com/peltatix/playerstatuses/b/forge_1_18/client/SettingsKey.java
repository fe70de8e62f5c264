/*
 * Builds the two key mappings, for opening settings and for holo pings. Both use the same
 * InputConstants default key value and the multiplayer category, and each call returns a new
 * mapping under its fixed id.
 */
package com.peltatix.playerstatuses.b.forge_1_18.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;

public final class SettingsKey {
    public static final String ID = "key.playerstatuses.settings";
    public static final String HOLO_PING_ID = "key.playerstatuses.holo_ping";

    private SettingsKey() {
    }

    public static KeyMapping create() {
        return new KeyMapping(ID, InputConstants.f_84822_.m_84873_(), "key.categories.multiplayer");
    }

    public static KeyMapping createHoloPing() {
        return new KeyMapping(HOLO_PING_ID, InputConstants.f_84822_.m_84873_(), "key.categories.multiplayer");
    }
}
