/*
 * Creates the key mappings for opening settings and for sending a holo ping. Both start unbound
 * and are listed under the multiplayer category, with ID and HOLO_PING_ID as their translation
 * keys.
 */
package com.peltatix.playerstatuses.b.forge_1_21_11.client;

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
        return new KeyMapping(HOLO_PING_ID, InputConstants.UNKNOWN.getValue(),
                KeyMapping.Category.MULTIPLAYER);
    }
}
