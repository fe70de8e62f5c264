/*
 * Builds the two key bindings, for the settings screen and the holo ping. Both start unbound and
 * sit in the multiplayer category.
 */
package com.peltatix.playerstatuses.b.mc1_17.client;

/**
 * Keybind definitions for the settings screen and the holo ping.
 */
public final class SettingsKey {
    /**
     * Also used as the identifier for the settings binding created below.
     */
    public static final String ID = "key.playerstatuses.settings";
    /** The "ping the holo status" key; left unbound by default. */
    public static final String HOLO_PING_ID = "key.playerstatuses.holo_ping";

    private SettingsKey() {}

    /**
     * Each call returns a new class_304, so repeated calls give separate bindings with the same
     * identifier.
     */
    public static net.minecraft.class_304 create() {
        return new net.minecraft.class_304(ID,
                net.minecraft.class_3675.field_16237.method_1444(), // unbound by default
                "key.categories.multiplayer");
    }

    public static net.minecraft.class_304 createHoloPing() {
        return new net.minecraft.class_304(HOLO_PING_ID,
                net.minecraft.class_3675.field_16237.method_1444(), "key.categories.multiplayer");
    }
}
