// Stand-in for Minecraft's net.minecraft.client.gui.screens.Screen, not the real class: holds only what this mod
// calls (official and SRG names of 1.17 to 26.x) plus what the stand-in game needs to open, draw and close it.
// Each official hook leads to its SRG twin by default, so a subclass overriding either is called.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiComponent;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.Widget;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public class Screen extends GuiComponent implements Renderable, GuiEventListener {
    protected final Component title;
    protected final Component f_96539_;
    public int width, height;
    public int f_96543_, f_96544_;
    protected Minecraft minecraft;
    protected Minecraft f_96541_;
    protected Font font;
    protected Font f_96547_;
    protected final List<Renderable> renderables = new ArrayList<>();
    protected final List<GuiEventListener> children = new ArrayList<>();

    protected Screen(Component title) {
        this.title = f_96539_ = title;
    }

    public Component getTitle() { return title; }

    // ---- opening (called by Minecraft.setScreen) ----
    public void init(Minecraft minecraft, int width, int height) {
        this.minecraft = f_96541_ = minecraft;
        this.font = f_96547_ = minecraft.font;
        this.width = f_96543_ = width;
        this.height = f_96544_ = height;
        clearWidgets();
        init();
    }
    protected void init() { m_7856_(); }
    protected void m_7856_() {}

    public void rebuildWidgets() { clearWidgets(); init(); }
    protected void m_232761_() { rebuildWidgets(); }

    // ---- closing ----
    public void removed() { m_7861_(); }
    public void m_7861_() {}
    public void onClose() { m_7379_(); }
    public void m_7379_() { if (minecraft != null) minecraft.setScreen(null); }
    public boolean shouldCloseOnEsc() { return m_6913_(); }
    public boolean m_6913_() { return true; }
    public boolean isPauseScreen() { return true; }
    public boolean m_7043_() { return isPauseScreen(); }

    // ---- widgets ----
    protected <T extends GuiEventListener & Renderable> T addRenderableWidget(T widget) {
        renderables.add(widget);
        children.add(widget);
        return widget;
    }
    protected <T extends GuiEventListener & Renderable> T m_142416_(T widget) { return addRenderableWidget(widget); }
    protected Renderable addRenderableOnly(Renderable renderable) {
        renderables.add(renderable);
        return renderable;
    }
    protected Renderable m_169394_(Renderable renderable) { return addRenderableOnly(renderable); }
    /** 1.17-1.19.3 shape: a drawable of the older Widget type. */
    protected Widget m_169394_(Widget widget) {
        renderables.add(widget);
        return widget;
    }

    /**
     * A draw step given as a lambda (Renderable itself has no single abstract method here, since it carries the
     * draw methods of every version). It takes the newest graphics type, which every older one's code accepts.
     */
    @FunctionalInterface
    public interface DrawStep {
        void draw(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick);
    }

    protected Renderable addRenderableOnly(DrawStep step) {
        return addRenderableOnly(new Renderable() {
            @Override
            public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
                step.draw(GuiGraphicsExtractor.of(graphics), mouseX, mouseY, partialTick);
            }
        });
    }
    protected <T extends GuiEventListener> T addWidget(T listener) {
        children.add(listener);
        return listener;
    }
    protected <T extends GuiEventListener> T m_7787_(T listener) { return addWidget(listener); }
    protected void clearWidgets() {
        renderables.clear();
        children.clear();
    }
    protected void m_169413_() { clearWidgets(); }

    public List<? extends GuiEventListener> children() { return children; }
    public List<? extends GuiEventListener> m_6702_() { return children(); }
    /** What is drawn each frame (for a launcher to inspect). */
    public List<Renderable> renderables() { return renderables; }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Unlike the game, a child that takes the click is not made focused and no drag starts;
        // the loop only returns at the first hit.
        for (GuiEventListener child : new ArrayList<>(children)) {
            if (child.mouseClicked(mouseX, mouseY, button)) return true;
        }
        return false;
    }

    // ---- drawing ----
    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        for (Renderable r : new ArrayList<>(renderables)) r.extractRenderState(graphics, mouseX, mouseY, partialTick);
    }
    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        m_88315_(graphics, mouseX, mouseY, partialTick);
    }
    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        for (Renderable r : new ArrayList<>(renderables)) r.render(graphics, mouseX, mouseY, partialTick);
    }
    @Override
    public void m_86412_(PoseStack poseStack, int mouseX, int mouseY, float partialTick) {
        for (Renderable r : new ArrayList<>(renderables)) r.m_86412_(poseStack, mouseX, mouseY, partialTick);
    }
    @Override
    public void m_6305_(PoseStack poseStack, int mouseX, int mouseY, float partialTick) {
        for (Renderable r : new ArrayList<>(renderables)) r.m_6305_(poseStack, mouseX, mouseY, partialTick);
    }

    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // The game draws a gradient or textured backdrop here; this stub records one flat fill of
        // the whole screen.
        graphics.fill(0, 0, width, height, 0xC0101010);
    }
    public void renderBackground(GuiGraphics graphics) { renderBackground(graphics, 0, 0, 0.0F); }
    public void m_280273_(GuiGraphics graphics) { renderBackground(graphics); }
    /** renderTooltip (SRG, PoseStack): records the tooltip lines. */
    public void m_96617_(PoseStack poseStack, List<? extends FormattedCharSequence> lines, int x, int y) {
        for (int i = 0; i < lines.size(); i++) {
            // Only the text of each line is recorded, as a string in DRAWN; no tooltip box is
            // drawn as the game does.
            GuiComponent.DRAWN.add(String.format("tooltip \"%s\" at %d,%d", lines.get(i).getString(), x + 12, y - 12 + i * 10));
        }
    }
    /**
     * The game draws a gradient when in a level and a textured backdrop otherwise; this stub fills
     * the screen in one flat colour.
     */
    public void m_7333_(PoseStack poseStack) { GuiComponent.m_93172_(poseStack, 0, 0, f_96543_, f_96544_, 0xC0101010); }
}
