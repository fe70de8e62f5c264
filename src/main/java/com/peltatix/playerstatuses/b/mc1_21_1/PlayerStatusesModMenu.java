/*
 * Gives Mod Menu a config screen factory that builds a SettingsScreen from the parent screen it is
 * handed.
 */
package com.peltatix.playerstatuses.b.mc1_21_1;

import com.peltatix.playerstatuses.b.mc1_21_1.client.SettingsScreen;
import com.terraformersmc.modmenu.api.ConfigScreenFactory;
import com.terraformersmc.modmenu.api.ModMenuApi;

/** Opens the Player Statuses settings screen from Mod Menu. */
public class PlayerStatusesModMenu implements ModMenuApi {
    @Override
    public ConfigScreenFactory<?> getModConfigScreenFactory() {
        // The constructor reference is the factory, so each request builds a new SettingsScreen.
        return SettingsScreen::new;
    }
}
