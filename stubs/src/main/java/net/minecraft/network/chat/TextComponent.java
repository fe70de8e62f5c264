// Stand-in for Minecraft's TextComponent (1.16-1.18 official names with SRG aliases), not the real
// one: literal text.
package net.minecraft.network.chat;

public class TextComponent extends MutableComponent {
    public static final Component EMPTY = new TextComponent("");
    public static final Component f_131282_ = EMPTY;

    public TextComponent(String text) { super(text); }
}
