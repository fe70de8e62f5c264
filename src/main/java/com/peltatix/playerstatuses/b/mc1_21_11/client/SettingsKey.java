/*
 * Declares the mod's two key bindings, built with the same default key and category and differing
 * only in their translation id.
 */
package com.peltatix.playerstatuses.b.mc1_21_11.client;

import net.minecraft.class_304;
import net.minecraft.class_3675;

/** Declaración de los atajos de teclado del mod. */
public final class SettingsKey {

    public static final String ID = "key.playerstatuses.settings";

    /** Identificador del atajo dedicado al hologram ping. */
    public static final String HOLO_PING_ID = "key.playerstatuses.holo_ping";

    private SettingsKey() {
    }

    public static class_304 create() {
        return new class_304(ID, class_3675.field_16237.method_1444(), class_304.class_11900.field_62557);
    }

    public static class_304 createHoloPing() {
        // Uses the same default key as the settings binding, so both start on one key until the
        // player rebinds one of them.
        return new class_304(HOLO_PING_ID, class_3675.field_16237.method_1444(), class_304.class_11900.field_62557);
    }
}
