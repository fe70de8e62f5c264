// Stand-in for Minecraft's net.minecraft.client.gui.components.AbstractSliderButton, not the real class: holds only
// what this mod calls. The value lives under both names; the official hooks lead to the SRG ones by default, so a
// subclass overriding either pair is called.
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

public abstract class AbstractSliderButton extends AbstractWidget {
    protected double value;
    protected double f_93577_;

    public AbstractSliderButton(int x, int y, int width, int height, Component message, double value) {
        super(x, y, width, height, message);
        this.value = f_93577_ = value;
    }

    public double getValue() { return value; }

    /** Moves the slider (what dragging does): stores the value, applies it and updates the label. */
    public void setValue(double v) {
        double clamped = Math.max(0.0, Math.min(1.0, v));
        if (clamped != value || clamped != f_93577_) {
            value = f_93577_ = clamped;
            applyValue();
        }
        updateMessage();
    }

    @Override
    public void onClick(double mouseX, double mouseY) {
        setValue((mouseX - (x + 4)) / (double) (width - 8));
    }

    protected void updateMessage() { m_5695_(); }
    protected void applyValue() { m_5697_(); }
    protected void m_5695_() {}
    protected void m_5697_() {}
}
