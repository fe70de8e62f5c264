/*
 * Supplies Mod Menu with a config screen factory, where the constructor reference builds a
 * SettingsScreen from the parent screen that Mod Menu passes in.
 */
package com.peltatix.playerstatuses.b.mc1_21_10;

import com.peltatix.playerstatuses.b.mc1_21_10.client.SettingsScreen;
import com.terraformersmc.modmenu.api.ConfigScreenFactory;
import com.terraformersmc.modmenu.api.ModMenuApi;

public class PlayerStatusesModMenu implements ModMenuApi {
	
	@Override
	public ConfigScreenFactory<?> getModConfigScreenFactory() {
		return SettingsScreen::new;
	}
	
	
}
