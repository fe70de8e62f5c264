// Stand-in for Minecraft's MutableComponent (official names with SRG aliases), not the real one:
// literal or translatable contents, a style and appended siblings.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;
import net.minecraft.locale.Language;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.UnaryOperator;

public class MutableComponent implements Component {
    private final String text;
    private final String key;
    private final Object[] args;
    private Style style = Style.EMPTY;
    private final List<Component> siblings = new ArrayList<>();

    /** Literal text. */
    public MutableComponent(String text) {
        this.text = text;
        this.key = null;
        this.args = null;
    }

    /** Translatable text: the key and its format arguments. */
    public MutableComponent(String key, Object[] args) {
        this.text = null;
        this.key = key;
        this.args = args;
    }

    /** The translation key, or null for literal text. */
    public String getKey() { return key; }

    @Override
    public String contentsString() {
        if (key == null) return text;
        String pattern = Language.getInstance().getOrDefault(key);
        Object[] shown = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            shown[i] = args[i] instanceof Component ? ((Component) args[i]).getString() : args[i];
        }
        try {
            // Translates with Java's String.format, so any of its conversions work and a failure
            // gives the bare pattern; the game parses only %s and %n$s itself.
            return String.format(pattern, shown);
        } catch (RuntimeException e) {
            return pattern;
        }
    }

    @Override
    public Style getStyle() { return style; }

    @Override
    public List<Component> getSiblings() { return siblings; }

    @Override
    public MutableComponent plainCopy() {
        MutableComponent out = key == null ? new MutableComponent(text) : new MutableComponent(key, args.clone());
        out.style = style;
        return out;
    }

    public MutableComponent setStyle(Style style) {
        this.style = style;
        return this;
    }
    public MutableComponent m_6270_(Style style) { return setStyle(style); }

    public MutableComponent append(Component sibling) {
        siblings.add(sibling);
        return this;
    }
    public MutableComponent m_7220_(Component sibling) { return append(sibling); }

    public MutableComponent append(String text) { return append(Component.literal(text)); }
    public MutableComponent m_130946_(String text) { return append(text); }

    public MutableComponent withStyle(UnaryOperator<Style> change) { return setStyle(change.apply(style)); }
    public MutableComponent m_130938_(UnaryOperator<Style> change) { return withStyle(change); }

    /**
     * Replaces the whole style with the given one, whereas the game merges it over the current
     * style and keeps fields the given style leaves unset.
     */
    public MutableComponent withStyle(Style add) { return setStyle(add); }

    public MutableComponent withStyle(ChatFormatting formatting) { return setStyle(style.applyFormat(formatting)); }
    public MutableComponent m_130940_(ChatFormatting formatting) { return withStyle(formatting); }

    public MutableComponent withStyle(ChatFormatting... formats) {
        for (ChatFormatting f : formats) withStyle(f);
        return this;
    }

    public MutableComponent withColor(int rgb) { return setStyle(style.withColor(rgb)); }

    @Override
    public String toString() {
        return (key == null ? "literal{" + text + "}" : "translation{" + key + Arrays.toString(args) + "}")
                + (siblings.isEmpty() ? "" : siblings) + (style.isEmpty() ? "" : style);
    }
}
