// Stand-in for Minecraft's net.minecraft.client.gui.widget.AbstractSlider (MCP names), not the real class: holds
// only what this mod calls plus a setter for dragging.
package net.minecraft.client.gui.widget;

import net.minecraft.util.text.ITextComponent;

public abstract class AbstractSlider extends Widget {
    protected double field_230683_b_; // value

    public AbstractSlider(int x, int y, int width, int height, ITextComponent message, double value) {
        super(x, y, width, height, message);
        this.field_230683_b_ = value;
    }

    /** Moves the slider (what dragging does): stores the value, applies it and updates the label. */
    public void setValue(double v) {
        double clamped = Math.max(0.0, Math.min(1.0, v));
        if (clamped != field_230683_b_) {
            field_230683_b_ = clamped;
            func_230972_a_();
        }
        func_230979_b_();
    }

    @Override
    public void func_230982_a_(double mouseX, double mouseY) {
        setValue((mouseX - (field_230690_l_ + 4)) / (double) (field_230688_j_ - 8));
    }

    protected abstract void func_230979_b_(); // updateMessage
    protected abstract void func_230972_a_(); // applyValue
}
