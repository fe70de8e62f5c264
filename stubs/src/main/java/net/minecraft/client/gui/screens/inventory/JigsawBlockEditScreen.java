// Stand-in for Minecraft's net.minecraft.client.gui.screens.inventory.JigsawBlockEditScreen, not the real class: the mod only recognises it by type; a launcher can open it.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class JigsawBlockEditScreen extends Screen {
    public JigsawBlockEditScreen() { super(Component.literal("Jigsaw")); }
}
