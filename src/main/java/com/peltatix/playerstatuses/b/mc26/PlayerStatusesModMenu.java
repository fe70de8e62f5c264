/*
 * Lets Mod Menu open this mod's settings by building a SettingsScreen from the parent screen it
 * passes in.
 */
package com.peltatix.playerstatuses.b.mc26;

import com.peltatix.playerstatuses.b.neoforge_26.client.SettingsScreen;
import com.terraformersmc.modmenu.api.ConfigScreenFactory;
import com.terraformersmc.modmenu.api.ModMenuApi;

public class PlayerStatusesModMenu implements ModMenuApi {

    @Override
    public ConfigScreenFactory<?> getModConfigScreenFactory() {
        return SettingsScreen::new;
    }
}
