// Stand-in for Minecraft's net.minecraft.client.gui.IngameGui (MCP names), not the real class: holds only what
// this mod calls; the overlay message is kept so a run can print it.
package net.minecraft.client.gui;

import net.minecraft.util.text.ITextComponent;

public class IngameGui {
    private final NewChatGui chat = new NewChatGui();
    /** The last overlay (action bar) message, or null. */
    public ITextComponent overlayMessage;

    public NewChatGui func_146158_b() { return chat; }

    public void func_175188_a(ITextComponent message, boolean animate) { overlayMessage = message; }
}
