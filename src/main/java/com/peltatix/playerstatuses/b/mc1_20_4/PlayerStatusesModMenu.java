/*
 * Supplies ModMenu with a factory that builds this mod's settings screen.
 */
package com.peltatix.playerstatuses.b.mc1_20_4;

import com.peltatix.playerstatuses.b.mc1_20_4.client.SettingsScreen;
import com.terraformersmc.modmenu.api.ConfigScreenFactory;
import com.terraformersmc.modmenu.api.ModMenuApi;

/** ModMenu integration: the "Configure" button on the mods list opens the settings screen. */
public class PlayerStatusesModMenu implements ModMenuApi {
    @Override
    public ConfigScreenFactory<?> getModConfigScreenFactory() {
        // The constructor reference serves as the factory, so every Configure click builds a new
        // SettingsScreen from the parent screen ModMenu passes in.
        return SettingsScreen::new;
    }
}
