// Stand-in for Minecraft's net.minecraft.client.gui.Gui, not the real class: holds only what this mod calls
// (official and SRG names); the overlay message is kept so a run can print it.
package net.minecraft.client.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.network.chat.Component;

public class Gui {
    private final ChatComponent chat = new ChatComponent();
    /** The last overlay (action bar) message, or null. */
    public Component overlayMessage;
    public boolean overlayAnimated;

    public Gui(Minecraft minecraft) {}

    public ChatComponent getChat() { return chat; }
    public ChatComponent m_93076_() { return chat; }

    public void setOverlayMessage(Component message, boolean animate) {
        overlayMessage = message;
        overlayAnimated = animate;
    }
    public void m_93063_(Component message, boolean animate) { setOverlayMessage(message, animate); }
}
