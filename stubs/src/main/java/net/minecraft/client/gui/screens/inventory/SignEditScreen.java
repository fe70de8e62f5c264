// Stand-in for Minecraft's net.minecraft.client.gui.screens.inventory.SignEditScreen, not the real class: the mod only recognises it by type; a launcher can open it.
package net.minecraft.client.gui.screens.inventory;

public class SignEditScreen extends AbstractSignEditScreen {
    public SignEditScreen() {}
}
