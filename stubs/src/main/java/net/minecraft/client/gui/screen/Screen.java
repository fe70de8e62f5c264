// Stand-in for Minecraft's net.minecraft.client.gui.screen.Screen (MCP names), not the real class: holds only what
// this mod calls plus what the stand-in game needs to open, draw and close it.
package net.minecraft.client.gui.screen;

import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.matrix.MatrixStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.AbstractGui;
import net.minecraft.client.gui.FontRenderer;
import net.minecraft.client.gui.IGuiEventListener;
import net.minecraft.client.gui.IRenderable;
import net.minecraft.client.gui.widget.Widget;
import net.minecraft.util.text.ITextComponent;

public class Screen extends AbstractGui implements IRenderable, IGuiEventListener {
    protected final ITextComponent field_230704_d_;           // title
    protected final List<IGuiEventListener> field_230705_e_ = new ArrayList<>(); // children
    protected final List<Widget> buttons = new ArrayList<>();
    protected final List<Widget> field_230710_m_ = buttons;   // buttons
    protected Minecraft field_230706_i_;                       // minecraft
    public int field_230708_k_, field_230709_l_;               // width, height
    protected FontRenderer field_230712_o_;                    // font

    protected Screen(ITextComponent title) { this.field_230704_d_ = title; }

    public ITextComponent func_231171_q_() { return field_230704_d_; } // getTitle

    /** init(Minecraft, width, height): called when the screen opens. */
    public void func_231158_b_(Minecraft minecraft, int width, int height) {
        // Unlike the game's init, this sets no item renderer and does not clear the focused
        // listener before rebuilding.
        field_230706_i_ = minecraft;
        field_230712_o_ = minecraft.field_71466_p;
        field_230708_k_ = width;
        field_230709_l_ = height;
        buttons.clear();
        field_230705_e_.clear();
        func_231160_c_();
    }
    protected void func_231160_c_() {}                          // init
    public void func_231164_f_() {}                             // removed
    public void func_231175_as__() {                            // onClose
        if (field_230706_i_ != null) field_230706_i_.func_147108_a(null);
    }
    public boolean func_231178_ax__() { return true; }          // shouldCloseOnEsc

    /** addButton */
    protected <T extends Widget> T func_230480_a_(T button) {
        buttons.add(button);
        field_230705_e_.add(button);
        return button;
    }
    /** addListener */
    protected <T extends IGuiEventListener> T func_230481_d_(T listener) {
        field_230705_e_.add(listener);
        return listener;
    }
    /** children */
    public List<? extends IGuiEventListener> func_231039_at__() { return field_230705_e_; }

    @Override
    public boolean func_231044_a_(double mouseX, double mouseY, int button) {
        // The game also focuses the child that takes the click and starts dragging; this stub only
        // returns at the first hit.
        for (IGuiEventListener child : new ArrayList<>(field_230705_e_)) {
            if (child.func_231044_a_(mouseX, mouseY, button)) return true;
        }
        return false;
    }

    @Override
    public void func_230430_a_(MatrixStack poseStack, int mouseX, int mouseY, float partialTick) {
        for (Widget w : new ArrayList<>(buttons)) w.func_230430_a_(poseStack, mouseX, mouseY, partialTick);
    }
    /** renderBackground */
    /** Draws a tooltip of these lines at the mouse (func_238654_b_ is renderTooltip). */
    public void func_238654_b_(MatrixStack poseStack, List<? extends net.minecraft.util.IReorderingProcessor> lines, int mouseX, int mouseY) {
        // Draws only each line's text, with no tooltip box behind it as the game draws.
        for (int i = 0; i < lines.size(); i++) {
            field_230712_o_.func_238421_b_(poseStack, lines.get(i).getString(), mouseX + 12, mouseY - 12 + i * 10, 0xFFFFFFFF);
        }
    }

    public void func_230446_a_(MatrixStack poseStack) {
        AbstractGui.func_238467_a_(poseStack, 0, 0, field_230708_k_, field_230709_l_, 0xC0101010);
    }
}
