// Stand-in for Minecraft's net.minecraft.client.gui.screens.inventory.BookEditScreen, not the real class: the mod only recognises it by type; a launcher can open it.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class BookEditScreen extends Screen {
    public BookEditScreen() { super(Component.literal("Book")); }
}
