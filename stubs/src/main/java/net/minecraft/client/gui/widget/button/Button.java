// Stand-in for Minecraft's net.minecraft.client.gui.widget.button.Button (MCP names), not the real class: holds only
// what this mod calls.
package net.minecraft.client.gui.widget.button;

import net.minecraft.client.gui.widget.Widget;
import net.minecraft.util.text.ITextComponent;

public class Button extends Widget {
    public interface IPressable {
        void onPress(Button button);
    }

    private final IPressable onPress;

    public Button(int x, int y, int width, int height, ITextComponent message, IPressable onPress) {
        super(x, y, width, height, message);
        this.onPress = onPress;
    }

    /** Presses the button (onPress). */
    public void func_230930_b_() { onPress.onPress(this); }

    @Override
    public void func_230982_a_(double mouseX, double mouseY) { func_230930_b_(); }
}
