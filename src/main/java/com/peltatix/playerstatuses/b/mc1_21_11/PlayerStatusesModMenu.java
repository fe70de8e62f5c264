/*
 * Gives Mod Menu a config screen factory, using SettingsScreen's constructor as that factory, so
 * each request builds a new screen.
 */
package com.peltatix.playerstatuses.b.mc1_21_11;

import com.peltatix.playerstatuses.b.mc1_21_11.client.SettingsScreen;
import com.terraformersmc.modmenu.api.ConfigScreenFactory;
import com.terraformersmc.modmenu.api.ModMenuApi;

public class PlayerStatusesModMenu implements ModMenuApi {
    @Override
    public ConfigScreenFactory<?> getModConfigScreenFactory() {
        return SettingsScreen::new;
    }
}
