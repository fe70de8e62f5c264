/*
 * Defines the translation keys and factories for the mod's two key mappings, both placed in the
 * multiplayer category.
 */
package com.peltatix.playerstatuses.b.forge_1_19_4.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;

public final class SettingsKey {
  public static final String ID = "key.playerstatuses.settings";
  public static final String HOLO_PING_ID = "key.playerstatuses.holo_ping";

  private SettingsKey() {}

  public static KeyMapping create() {
    // Each call builds a new KeyMapping instance with this ID.
    return new KeyMapping(ID, InputConstants.f_84822_.m_84873_(), "key.categories.multiplayer");
  }

  // Unbound by default.
  public static KeyMapping createHoloPing() {
    return new KeyMapping(HOLO_PING_ID, InputConstants.f_84822_.m_84873_(), "key.categories.multiplayer");
  }
}
