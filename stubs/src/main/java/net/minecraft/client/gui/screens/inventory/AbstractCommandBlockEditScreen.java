// Stand-in for Minecraft's net.minecraft.client.gui.screens.inventory.AbstractCommandBlockEditScreen, not the real class: the mod only recognises it by type; a launcher can open it.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class AbstractCommandBlockEditScreen extends Screen {
    public AbstractCommandBlockEditScreen() { super(Component.literal("Command Block")); }
}
