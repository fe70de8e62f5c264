/*
 * Builds two key mappings under the multiplayer category: one that opens settings and one for holo
 * pings. Both use the same default key code. Every call returns a new KeyMapping with the same id.
 */
package com.peltatix.playerstatuses.b.forge_1_20_1.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;

public final class SettingsKey {
    public static final String ID = "key.playerstatuses.settings";
    public static final String HOLO_PING_ID = "key.playerstatuses.holo_ping";

    private SettingsKey() {
    }

    /**
     * Uses the same default key code as createHoloPing, differing only in its id.
     */
    public static KeyMapping create() {
        return new KeyMapping(ID, InputConstants.f_84822_.m_84873_(), "key.categories.multiplayer");
    }

    /** Key mapping for holo pings; unbound by default. */
    public static KeyMapping createHoloPing() {
        return new KeyMapping(HOLO_PING_ID, InputConstants.f_84822_.m_84873_(), "key.categories.multiplayer");
    }
}
