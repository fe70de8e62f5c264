// Stand-in for Minecraft's Display entity, not the real one: the billboard mode and, for text
// displays, the text; the setters are private as in the game (this mod reaches them by reflection).
package net.minecraft.world.entity;

import net.minecraft.network.chat.Component;
import net.minecraft.world.level.Level;

public class Display extends Entity {
    public enum BillboardConstraints { FIXED, VERTICAL, HORIZONTAL, CENTER }

    private BillboardConstraints billboard = BillboardConstraints.FIXED;

    public Display(EntityType<?> type, Level level) { super(type, level); }

    private void setBillboardConstraints(BillboardConstraints billboard) { this.billboard = billboard; }

    public static class TextDisplay extends Display {
        private Component text = Component.empty();

        public TextDisplay(EntityType<?> type, Level level) { super(type, level); }

        private void setText(Component text) { this.text = text; }

        public Component getText() { return text; }
    }
}
