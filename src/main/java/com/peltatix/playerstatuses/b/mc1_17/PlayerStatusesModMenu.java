/*
 * Supplies Mod Menu with a factory that builds the settings screen.
 */
package com.peltatix.playerstatuses.b.mc1_17;

import com.peltatix.playerstatuses.b.mc1_17.client.SettingsScreen;
import com.terraformersmc.modmenu.api.ConfigScreenFactory;
import com.terraformersmc.modmenu.api.ModMenuApi;

/** Provides the settings screen to Mod Menu. */
public class PlayerStatusesModMenu implements ModMenuApi {
    @Override
    public ConfigScreenFactory<?> getModConfigScreenFactory() {
        // The constructor reference takes the parent screen that Mod Menu passes to the factory.
        return SettingsScreen::new;
    }
}
