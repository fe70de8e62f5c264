// Stand-in for Minecraft's net.minecraft.client.gui.screens.DeathScreen, not the real class: the mod only recognises it by type; a launcher can open it.
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

public class DeathScreen extends Screen {
    public DeathScreen(Component cause, boolean hardcore) { super(Component.literal("Game Over")); }
}
