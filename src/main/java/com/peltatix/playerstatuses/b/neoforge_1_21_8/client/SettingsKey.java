/*
 * Builds the settings and holo ping key mappings in the multiplayer controls category, making a
 * fresh mapping on every call.
 */
package com.peltatix.playerstatuses.b.neoforge_1_21_8.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;

/** Key mappings for the settings screen and the holo ping (both unbound by default). */
public final class SettingsKey {

    public static final String ID = "key.playerstatuses.settings";
    /** Key id for the holo ping. */
    public static final String HOLO_PING_ID = "key.playerstatuses.holo_ping";

    private SettingsKey() {
    }

    public static KeyMapping create() {
        // InputConstants.UNKNOWN supplies the key code, so the mapping starts with no key; this
        // method only constructs it.
        return new KeyMapping(ID, InputConstants.UNKNOWN.getValue(), "key.categories.multiplayer");
    }

    public static KeyMapping createHoloPing() {
        return new KeyMapping(HOLO_PING_ID, InputConstants.UNKNOWN.getValue(), "key.categories.multiplayer");
    }
}
