/*
 * Two factories each build a new class_304 from its id, the key code of class_3675.field_16237 and
 * the shared category string, so calling one twice yields two separate bindings with the same id.
 */
package com.peltatix.playerstatuses.b.mc1_21_8.client;

import net.minecraft.class_304;
import net.minecraft.class_3675;

/** Key bindings of the mod, unbound by default, in the multiplayer category. */
public final class SettingsKey {

    /**
     * The id passed to create.
     */
    public static final String ID = "key.playerstatuses.settings";
    /** Key binding id for holo pings. */
    public static final String HOLO_PING_ID = "key.playerstatuses.holo_ping";

    private SettingsKey() {
    }

    public static class_304 create() {
        return new class_304(ID, class_3675.field_16237.method_1444(),
                "key.categories.multiplayer");
    }

    public static class_304 createHoloPing() {
        return new class_304(HOLO_PING_ID, class_3675.field_16237.method_1444(),
                "key.categories.multiplayer");
    }
}
