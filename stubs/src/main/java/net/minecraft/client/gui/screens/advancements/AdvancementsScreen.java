// Stand-in for Minecraft's net.minecraft.client.gui.screens.advancements.AdvancementsScreen, not the real class: the mod only recognises it by type; a launcher can open it.
package net.minecraft.client.gui.screens.advancements;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class AdvancementsScreen extends Screen {
    public AdvancementsScreen() { super(Component.literal("Advancements")); }
}
