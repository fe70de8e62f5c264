// Stand-in for Minecraft's net.minecraft.client.gui.components.ChatComponent, not the real class: holds only what this mod calls.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;

public class ChatComponent {
    public final List<Component> messages = new ArrayList<>();

    /** Clears the chat; the flag says whether sent-message history goes too. */
    public void clearMessages(boolean clearSentHistory) { messages.clear(); }
    public void m_93795_(boolean clearSentHistory) { clearMessages(clearSentHistory); }
}
