/*
 * Builds the two client key mappings: one opens settings and one sends a holo ping. Each call
 * returns a new mapping, starting unbound in the multiplayer category under one of the two ID
 * strings.
 */
package com.peltatix.playerstatuses.b.forge_26.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;

/**
 * Key mappings for the settings screen and the holo ping, both unbound by default
 * and listed under the multiplayer category.
 */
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
