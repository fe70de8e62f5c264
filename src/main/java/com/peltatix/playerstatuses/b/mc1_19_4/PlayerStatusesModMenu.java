/*
 * Gives Mod Menu a config screen factory: the SettingsScreen constructor reference receives the
 * parent screen.
 */
package com.peltatix.playerstatuses.b.mc1_19_4;

import com.peltatix.playerstatuses.b.mc1_19_4.client.SettingsScreen;
import com.terraformersmc.modmenu.api.ConfigScreenFactory;
import com.terraformersmc.modmenu.api.ModMenuApi;

public class PlayerStatusesModMenu implements ModMenuApi {

    @Override
    public ConfigScreenFactory<?> getModConfigScreenFactory() {
        return SettingsScreen::new;
    }
}
