/*
 * Builds the two client keybinds, settings and holo ping. Both are unbound by default and listed
 * under the multiplayer category.
 */
package com.peltatix.playerstatuses.b.mc1_21_1.client;

import net.minecraft.class_304;
import net.minecraft.class_3675;

/** Factories for the mod's keybinds; both default to unbound. */
public final class SettingsKey {

  public static final String ID = "key.playerstatuses.settings";

  /** Translation key of the holo-ping keybind. */
  public static final String HOLO_PING_ID = "key.playerstatuses.holo_ping";

  private SettingsKey() {}

  /**
   * Each call creates a new, separate binding. The caller registers it.
   */
  public static class_304 create() {
    return new class_304(ID, class_3675.field_16237.method_1444(), "key.categories.multiplayer");
  }

  /**
   * Uses the same unbound default and category as create, with the holo-ping translation key.
   */
  public static class_304 createHoloPing() {
    return new class_304(HOLO_PING_ID, class_3675.field_16237.method_1444(),
        "key.categories.multiplayer");
  }
}
