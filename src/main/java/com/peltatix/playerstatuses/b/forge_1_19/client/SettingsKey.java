/*
 * Builds the client's two key bindings, both in the multiplayer category and with the same default
 * key from InputConstants.
 */
package com.peltatix.playerstatuses.b.forge_1_19.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;

public final class SettingsKey {
    /** Lang key for the “open settings” binding. */
    public static final String ID = "key.playerstatuses.settings";
    /** Lang key for the HoloPing binding. */
    public static final String HOLO_PING_ID = "key.playerstatuses.holo_ping";

    private SettingsKey() {
    }

    /**
     * Returns a new KeyMapping on every call, so a caller should keep and register a single
     * instance.
     */
    public static KeyMapping create() {
        return new KeyMapping(ID, InputConstants.f_84822_.m_84873_(), "key.categories.multiplayer");
    }

    public static KeyMapping createHoloPing() {
        return new KeyMapping(HOLO_PING_ID, InputConstants.f_84822_.m_84873_(), "key.categories.multiplayer");
    }
}
