/* Stand-in for NeoForge's IConfigScreenFactory (1.20.5+), not the real one: holds only what this
 * mod calls. */
package net.neoforged.neoforge.client.gui;

import net.minecraft.client.gui.screens.Screen;
import net.neoforged.fml.ModContainer;

public interface IConfigScreenFactory {
    Screen createScreen(ModContainer container, Screen modListScreen);
}
