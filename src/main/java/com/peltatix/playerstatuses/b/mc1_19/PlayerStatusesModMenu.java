/*
 * Gives Mod Menu a factory for the settings screen; the constructor reference receives the parent
 * screen that Mod Menu passes to the factory.
 */
package com.peltatix.playerstatuses.b.mc1_19;

import com.peltatix.playerstatuses.b.mc1_19.client.SettingsScreen;
import com.terraformersmc.modmenu.api.ConfigScreenFactory;
import com.terraformersmc.modmenu.api.ModMenuApi;

/**
 * Mod Menu integration, so the settings screen is reachable from the mod list.
 */
public class PlayerStatusesModMenu implements ModMenuApi {

	@Override
	public ConfigScreenFactory<?> getModConfigScreenFactory() {
		return SettingsScreen::new;
	}
}
