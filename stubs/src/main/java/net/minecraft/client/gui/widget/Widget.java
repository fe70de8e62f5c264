// Stand-in for Minecraft's net.minecraft.client.gui.widget.Widget (MCP names), not the real class: holds only what
// this mod calls; drawing records a fill and the label.
package net.minecraft.client.gui.widget;

import com.mojang.blaze3d.matrix.MatrixStack;

import net.minecraft.client.gui.AbstractGui;
import net.minecraft.client.gui.IGuiEventListener;
import net.minecraft.client.gui.IRenderable;
import net.minecraft.util.text.ITextComponent;

/**
 * Keeps a widget's box, flags and message; a left click inside a widget that is visible and active
 * calls onClick.
 */
public abstract class Widget extends AbstractGui implements IRenderable, IGuiEventListener {
    public int field_230690_l_, field_230691_m_; // x, y
    protected int field_230688_j_, field_230689_k_; // width, height
    public boolean field_230693_o_ = true; // active
    public boolean field_230694_p_ = true; // visible
    private ITextComponent message;

    public Widget(int x, int y, int width, int height, ITextComponent message) {
        field_230690_l_ = x;
        field_230691_m_ = y;
        field_230688_j_ = width;
        field_230689_k_ = height;
        this.message = message;
    }

    public ITextComponent func_230458_i_() { return message; }       // getMessage
    public void func_238482_a_(ITextComponent message) { this.message = message; } // setMessage

    @Override
    public boolean func_231047_b_(double mx, double my) {
        return field_230694_p_ && mx >= field_230690_l_ && my >= field_230691_m_
                && mx < field_230690_l_ + field_230688_j_ && my < field_230691_m_ + field_230689_k_;
    }

    @Override
    public boolean func_231044_a_(double mx, double my, int button) {
        // Unlike the game's widget, this stub plays no click sound before onClick.
        if (!field_230693_o_ || !field_230694_p_ || button != 0 || !func_231047_b_(mx, my)) return false;
        func_230982_a_(mx, my);
        return true;
    }

    /** A click on the widget (onClick); subclasses react. */
    public void func_230982_a_(double mouseX, double mouseY) {}

    @Override
    public void func_230430_a_(MatrixStack poseStack, int mouseX, int mouseY, float partialTick) {
        if (!field_230694_p_) return;
        int x = field_230690_l_, y = field_230691_m_;
        AbstractGui.func_238467_a_(poseStack, x, y, x + field_230688_j_, y + field_230689_k_, field_230693_o_ ? 0xFF6F6F6F : 0xFF2F2F2F);
        AbstractGui.func_238472_a_(poseStack, null, message, x + field_230688_j_ / 2, y + (field_230689_k_ - 8) / 2, 0xFFFFFFFF);
    }
}
