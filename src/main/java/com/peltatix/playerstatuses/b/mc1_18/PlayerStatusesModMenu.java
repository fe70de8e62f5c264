/*
 * Exposes SettingsScreen to Mod Menu as this mod's config screen. The constructor reference serves
 * as the factory and receives the parent screen Mod Menu passes in.
 */
package com.peltatix.playerstatuses.b.mc1_18;

import com.peltatix.playerstatuses.b.mc1_18.client.SettingsScreen;
import com.terraformersmc.modmenu.api.ConfigScreenFactory;
import com.terraformersmc.modmenu.api.ModMenuApi;

/** Mod Menu integration: the settings screen is opened from the mods list. */
public class PlayerStatusesModMenu implements ModMenuApi {

    @Override
    public ConfigScreenFactory<?> getModConfigScreenFactory() {
        return SettingsScreen::new;
    }
}
