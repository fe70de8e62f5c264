/*
 * Builds two key mappings, one for settings and one for holo pings, and exposes their IDs as
 * constants.
 */
package com.peltatix.playerstatuses.b.mc1_20_6.client;

import net.minecraft.class_304;
import net.minecraft.class_3675;

public final class SettingsKey {

    public static final String ID = "key.playerstatuses.settings";
    public static final String HOLO_PING_ID = "key.playerstatuses.holo_ping";

    private SettingsKey() {}

    // Both key mappings start unbound, in the multiplayer category.
    public static class_304 create() {
        return new class_304(ID,
                class_3675.field_16237.method_1444(),
                "key.categories.multiplayer");
    }

    /**
     * Same initial key and category as create, differing only in ID. Each call returns a new
     * mapping.
     */
    public static class_304 createHoloPing() {
        return new class_304(HOLO_PING_ID,
                class_3675.field_16237.method_1444(),
                "key.categories.multiplayer");
    }
}
