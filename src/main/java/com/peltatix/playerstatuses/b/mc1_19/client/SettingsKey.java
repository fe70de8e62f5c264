/*
 * Builds the settings and holo-ping key bindings, each with its own id, an unbound key code from
 * class_3675.field_16237 and the multiplayer category. Each call constructs a new class_304.
 */
package com.peltatix.playerstatuses.b.mc1_19.client;

import net.minecraft.class_304;
import net.minecraft.class_3675;

/**
 * the raw keybindings, both unbound by default in the multiplayer category.
 */
public final class SettingsKey {

    /**
     * the two distinct ids keep the bindings separate.
     */
    public static final String ID = "key.playerstatuses.settings";
    public static final String HOLO_PING_ID = "key.playerstatuses.holo_ping";

    private SettingsKey() {}

    public static class_304 create() {
        return new class_304(ID, class_3675.field_16237.method_1444(), "key.categories.multiplayer");
    }

    /** binding for holo pings. */
    public static class_304 createHoloPing() {
        return new class_304(HOLO_PING_ID, class_3675.field_16237.method_1444(), "key.categories.multiplayer");
    }
}
