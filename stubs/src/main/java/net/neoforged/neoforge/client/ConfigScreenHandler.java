/* Stand-in for NeoForge's ConfigScreenHandler (1.20.2-1.20.4), not the real one: holds only what
 * this mod calls. */
package net.neoforged.neoforge.client;

import java.util.function.BiFunction;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

public class ConfigScreenHandler {
    private ConfigScreenHandler() {
    }

    /** Given the game and the mod list screen, makes the mod's config screen. */
    public record ConfigScreenFactory(BiFunction<Minecraft, Screen, Screen> screenFunction) {
    }
}
