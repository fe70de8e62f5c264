/*
 * Builds the two key mappings: one whose id names settings and one for holo pings. Both start
 * unbound (InputConstants.UNKNOWN) under the multiplayer category, and every call returns a new
 * KeyMapping.
 */
package com.peltatix.playerstatuses.b.neoforge_1_21_11.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;

public final class SettingsKey {
    public static final String ID = "key.playerstatuses.settings";
    public static final String HOLO_PING_ID = "key.playerstatuses.holo_ping";

    private SettingsKey() {
    }

    public static KeyMapping create() {
        return new KeyMapping(ID, InputConstants.UNKNOWN.getValue(), KeyMapping.Category.MULTIPLAYER);
    }

    public static KeyMapping createHoloPing() {
        return new KeyMapping(HOLO_PING_ID, InputConstants.UNKNOWN.getValue(), KeyMapping.Category.MULTIPLAYER);
    }
}
