/*
 * Gives ModMenu a factory whose create call builds a SettingsScreen from the parent screen it is
 * passed.
 */
package com.peltatix.playerstatuses.b.mc1_16;

import com.peltatix.playerstatuses.b.mc1_16.client.SettingsScreen;
import com.terraformersmc.modmenu.api.ConfigScreenFactory;
import com.terraformersmc.modmenu.api.ModMenuApi;

/**
 * ModMenu entry point that opens the settings screen.
 */
public class PlayerStatusesModMenu implements ModMenuApi {

    @Override
    public ConfigScreenFactory<?> getModConfigScreenFactory() {
        return SettingsScreen::new;
    }
}
