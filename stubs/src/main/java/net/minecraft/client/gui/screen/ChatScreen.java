// Stand-in for Minecraft's net.minecraft.client.gui.screen.ChatScreen (MCP names), not the real class: the chat
// screen with its input field (a launcher types into it).
package net.minecraft.client.gui.screen;

import net.minecraft.client.gui.widget.TextFieldWidget;
import net.minecraft.util.text.ITextComponent;

public class ChatScreen extends Screen {
    protected TextFieldWidget field_146415_a; // inputField
    private final String initial;

    public ChatScreen(ITextComponent title, String initial) {
        super(title);
        this.initial = initial;
    }

    @Override
    protected void func_231160_c_() {
        field_146415_a = new TextFieldWidget(field_230712_o_, 4, field_230709_l_ - 12, field_230708_k_ - 4, 12, func_231171_q_());
        field_146415_a.func_146180_a(initial);
        func_230481_d_(field_146415_a);
    }
}
