// Stand-in for Minecraft's net.minecraft.client.gui.screens.PauseScreen, not the real class: the mod only recognises it by type; a launcher can open it.
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

public class PauseScreen extends Screen {
    public PauseScreen(boolean showPauseMenu) { super(Component.literal("Game Menu")); }
}
