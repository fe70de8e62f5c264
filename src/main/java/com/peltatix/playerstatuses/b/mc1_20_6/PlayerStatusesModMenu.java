/*
 * Gives ModMenu a factory that builds a SettingsScreen from the parent screen that ModMenu passes
 * in.
 */
package com.peltatix.playerstatuses.b.mc1_20_6;

import com.peltatix.playerstatuses.b.mc1_20_6.client.SettingsScreen;
import com.terraformersmc.modmenu.api.ConfigScreenFactory;
import com.terraformersmc.modmenu.api.ModMenuApi;

/** ModMenu integration: supplies the settings screen as this mod's config screen. */
public class PlayerStatusesModMenu implements ModMenuApi {
  @Override
  public ConfigScreenFactory<?> getModConfigScreenFactory() {
    return SettingsScreen::new;
  }
}
