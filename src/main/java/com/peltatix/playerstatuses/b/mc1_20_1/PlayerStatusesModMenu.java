/*
 * Gives ModMenu a factory that builds a SettingsScreen from the parent screen ModMenu passes in,
 * so the mod's settings open from its config button.
 */
package com.peltatix.playerstatuses.b.mc1_20_1;

import com.peltatix.playerstatuses.b.mc1_20_1.client.SettingsScreen;
import com.terraformersmc.modmenu.api.ConfigScreenFactory;
import com.terraformersmc.modmenu.api.ModMenuApi;

/**
 * Wires the settings screen into ModMenu's config button.
 */
public class PlayerStatusesModMenu implements ModMenuApi {

    @Override
    public ConfigScreenFactory<?> getModConfigScreenFactory() {
        return SettingsScreen::new;
    }
}
