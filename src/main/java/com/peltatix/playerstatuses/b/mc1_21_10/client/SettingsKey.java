/*
 * Builds the two key mappings, settings and holo ping. They share the same default key and the
 * same class_304.class_11900 category, and differ only in their ID strings.
 */
package com.peltatix.playerstatuses.b.mc1_21_10.client;

import net.minecraft.class_304;
import net.minecraft.class_3675;

public final class SettingsKey {
    public static final String ID = "key.playerstatuses.settings";
    public static final String HOLO_PING_ID = "key.playerstatuses.holo_ping";

    private SettingsKey() {
    }

    public static class_304 create() {
        return new class_304(
            ID,
            class_3675.field_16237.method_1444(),
            class_304.class_11900.field_62557
        );
    }

    public static class_304 createHoloPing() {
        return new class_304(
            HOLO_PING_ID,
            class_3675.field_16237.method_1444(),
            class_304.class_11900.field_62557
        );
    }
}
