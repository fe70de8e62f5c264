/*
 * Hands Mod Menu the settings screen as this mod's config screen. SettingsScreen's constructor
 * acts as the factory that receives the parent screen.
 */
package com.peltatix.playerstatuses.b.mc1_21_8;

import com.peltatix.playerstatuses.b.mc1_21_8.client.SettingsScreen;
import com.terraformersmc.modmenu.api.ConfigScreenFactory;
import com.terraformersmc.modmenu.api.ModMenuApi;

public class PlayerStatusesModMenu implements ModMenuApi {

    @Override
    public ConfigScreenFactory<?> getModConfigScreenFactory() {
        return SettingsScreen::new;
    }
}
