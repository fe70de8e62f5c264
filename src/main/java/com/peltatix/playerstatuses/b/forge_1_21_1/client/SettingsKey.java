/*
 * Builds the client's two key mappings, with no default key and both filed under the multiplayer
 * category.
 */
package com.peltatix.playerstatuses.b.forge_1_21_1.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;

/**
 * Factory for the settings and holo ping keybinds, both unbound by default in
 * the multiplayer category.
 */
public final class SettingsKey {

    public static final String ID = "key.playerstatuses.settings";
    /** Key id for holo pings. */
    public static final String HOLO_PING_ID = "key.playerstatuses.holo_ping";

    private SettingsKey() {
    }

    /**
     * Returns a fresh KeyMapping on each call, with UNKNOWN as its key code so it starts unbound.
     */
    public static KeyMapping create() {
        return new KeyMapping(
                ID, InputConstants.UNKNOWN.getValue(), "key.categories.multiplayer");
    }

    /**
     * Same shape as create, under the holo ping id.
     */
    public static KeyMapping createHoloPing() {
        return new KeyMapping(
                HOLO_PING_ID, InputConstants.UNKNOWN.getValue(), "key.categories.multiplayer");
    }
}
