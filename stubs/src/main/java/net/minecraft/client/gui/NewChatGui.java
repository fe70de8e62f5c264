// Stand-in for Minecraft's net.minecraft.client.gui.NewChatGui (MCP names), not the real class: holds only what this mod calls.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.util.text.ITextComponent;

public class NewChatGui {
    public final List<ITextComponent> messages = new ArrayList<>();

    /** Clears the chat; the flag says whether sent-message history goes too. */
    public void func_146231_a(boolean clearSentHistory) { messages.clear(); }
}
