// Stand-in for Minecraft's net.minecraft.client.gui.components.AbstractWidget, not the real class: holds only what
// this mod calls (official and SRG names); drawing records a fill and the label.
package net.minecraft.client.gui.components;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.gui.GuiComponent;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.network.chat.Component;

public abstract class AbstractWidget implements Renderable, Widget, GuiEventListener {
    public int x, y;
    protected int width, height;
    public int f_93620_, f_93621_;
    protected int f_93618_, f_93619_;
    public boolean active = true;
    public boolean visible = true;
    public boolean f_93623_ = true;
    public boolean f_93624_ = true;
    private Component message;
    private Tooltip tooltip;

    public AbstractWidget(int x, int y, int width, int height, Component message) {
        setBounds(x, y, width, height);
        this.message = message;
    }

    public void setBounds(int x, int y, int width, int height) {
        this.x = f_93620_ = x;
        this.y = f_93621_ = y;
        this.width = f_93618_ = width;
        this.height = f_93619_ = height;
    }

    public int getX() { return x; }
    public int getY() { return y; }
    public int getWidth() { return width; }
    public int getHeight() { return height; }
    /** Active under both names (either flag switched off disables it). */
    public boolean isActive() { return active && f_93623_ && isVisible(); }
    public boolean isVisible() { return visible && f_93624_; }

    public Component getMessage() { return message; }
    public void setMessage(Component message) { this.message = message; }
    public void m_93666_(Component message) { setMessage(message); }

    public void setTooltip(Tooltip tooltip) { this.tooltip = tooltip; }
    public void m_257544_(Tooltip tooltip) { setTooltip(tooltip); }

    @Override
    public boolean isMouseOver(double mx, double my) {
        return isVisible() && mx >= x && my >= y && mx < x + width && my < y + height;
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        // A handled click only calls onClick here; the game's widget also plays the button click
        // sound.
        if (!isActive() || button != 0 || !isMouseOver(mx, my)) return false;
        onClick(mx, my);
        return true;
    }

    /** A click on the widget; subclasses react. */
    public void onClick(double mouseX, double mouseY) {}

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // The game draws the button's texture here; this stub records a flat grey fill and the
        // centered label, passing a null font.
        if (!isVisible()) return;
        graphics.fill(x, y, x + width, y + height, isActive() ? 0xFF6F6F6F : 0xFF2F2F2F);
        graphics.drawCenteredString(null, message, x + width / 2, y + (height - 8) / 2, isActive() ? 0xFFFFFFFF : 0xFFA0A0A0);
    }

    @Override
    public void m_86412_(PoseStack poseStack, int mouseX, int mouseY, float partialTick) {
        if (!isVisible()) return;
        GuiComponent.m_93172_(poseStack, x, y, x + width, y + height, isActive() ? 0xFF6F6F6F : 0xFF2F2F2F);
        GuiComponent.m_93215_(poseStack, null, message, x + width / 2, y + (height - 8) / 2, isActive() ? 0xFFFFFFFF : 0xFFA0A0A0);
    }
}
