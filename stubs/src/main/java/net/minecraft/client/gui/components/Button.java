// Stand-in for Minecraft's net.minecraft.client.gui.components.Button, not the real class: holds only what this
// mod calls (constructor of older versions, builder of newer ones; official and SRG names).
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

public class Button extends AbstractWidget {
    public interface OnPress {
        void onPress(Button button);
    }

    private final OnPress onPress;

    /**
     * The game's newer Button constructor is protected and also takes a narration supplier; this
     * stub keeps only the older public six-argument form.
     */
    public Button(int x, int y, int width, int height, Component message, OnPress onPress) {
        super(x, y, width, height, message);
        this.onPress = onPress;
    }

    /** Presses the button (what a click on an active button does). */
    public void onPress() { onPress.onPress(this); }

    @Override
    public void onClick(double mouseX, double mouseY) { onPress(); }

    public static Builder builder(Component message, OnPress onPress) { return new Builder(message, onPress); }
    public static Builder m_253074_(Component message, OnPress onPress) { return builder(message, onPress); }

    public static class Builder {
        private final Component message;
        private final OnPress onPress;
        private int x, y, width = 150, height = 20;
        private Tooltip tooltip;

        public Builder(Component message, OnPress onPress) {
            this.message = message;
            this.onPress = onPress;
        }

        public Builder pos(int x, int y) { this.x = x; this.y = y; return this; }
        public Builder size(int width, int height) { this.width = width; this.height = height; return this; }
        public Builder width(int width) { this.width = width; return this; }
        public Builder bounds(int x, int y, int width, int height) { return pos(x, y).size(width, height); }
        public Builder tooltip(Tooltip tooltip) { this.tooltip = tooltip; return this; }

        public Button build() {
            Button b = new Button(x, y, width, height, message, onPress);
            b.setTooltip(tooltip);
            return b;
        }

        public Builder m_252987_(int x, int y, int width, int height) { return bounds(x, y, width, height); }
        public Builder m_257505_(Tooltip tooltip) { return tooltip(tooltip); }
        public Button m_253136_() { return build(); }
    }
}
