/*
 * Builds the two class_304 key bindings, one for settings and one for holo pings, each with its
 * own ID and both in the shared multiplayer category.
 */
package com.peltatix.playerstatuses.b.mc1_19_4.client;

import net.minecraft.class_304;
import net.minecraft.class_3675;

/** Key bindings for opening the settings and for holo pings; both start unbound. */
public final class SettingsKey {
    public static final String ID = "key.playerstatuses.settings";

    public static final String HOLO_PING_ID = "key.playerstatuses.holo_ping";

    private SettingsKey() {}

    public static class_304 create() {
        return new class_304(ID, class_3675.field_16237.method_1444(), "key.categories.multiplayer");
    }

    /**
     * Each call builds a new instance.
     */
    public static class_304 createHoloPing() {
        return new class_304(HOLO_PING_ID, class_3675.field_16237.method_1444(), "key.categories.multiplayer");
    }
}
