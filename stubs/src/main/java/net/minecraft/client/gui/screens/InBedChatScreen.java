// Stand-in for Minecraft's net.minecraft.client.gui.screens.InBedChatScreen, not the real class: the mod only recognises it by type; a launcher can open it.
package net.minecraft.client.gui.screens;

public class InBedChatScreen extends ChatScreen {
    public InBedChatScreen() { super(""); }
}
