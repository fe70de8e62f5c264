// Stand-in for Minecraft's net.minecraft.client.gui.screens.ChatScreen, not the real class: the chat screen with
// its input box (a launcher types into it).
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;

public class ChatScreen extends Screen {
    protected EditBox input;
    protected EditBox f_95573_;
    private final String initial;

    public ChatScreen(String initial) {
        super(Component.literal("Chat"));
        this.initial = initial;
    }

    @Override
    protected void init() {
        input = f_95573_ = new EditBox(font, 4, height - 12, width - 4, 12, Component.literal("chat"));
        input.setValue(initial);
        addWidget(input);
    }
}
