// Stand-in for Minecraft's Style (official names with SRG aliases), not the real one: an immutable
// text style (colour, bold, italic, insertion).
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

public final class Style {
    public static final Style EMPTY = new Style(null, null, null, null);
    public static final Style f_131099_ = EMPTY;

    private final TextColor color;
    private final Boolean bold;
    private final Boolean italic;
    private final String insertion;

    private Style(TextColor color, Boolean bold, Boolean italic, String insertion) {
        this.color = color;
        this.bold = bold;
        this.italic = italic;
        this.insertion = insertion;
    }

    public String getInsertion() { return insertion; }
    public String m_131189_() { return insertion; }
    public boolean isEmpty() { return this == EMPTY || (color == null && bold == null && italic == null && insertion == null); }

    public Style withColor(TextColor color) { return new Style(color, bold, italic, insertion); }
    public Style m_131148_(TextColor color) { return withColor(color); }

    public Style withColor(ChatFormatting formatting) { return withColor(TextColor.fromLegacyFormat(formatting)); }
    public Style m_131140_(ChatFormatting formatting) { return withColor(formatting); }

    public Style withColor(int rgb) { return withColor(TextColor.fromRgb(rgb)); }

    public Style withBold(Boolean bold) { return new Style(color, bold, italic, insertion); }

    public Style withItalic(Boolean italic) { return new Style(color, bold, italic, insertion); }

    public Style withInsertion(String insertion) { return new Style(color, bold, italic, insertion); }
    public Style m_131138_(String insertion) { return withInsertion(insertion); }

    /** A colour applies; BOLD and ITALIC set their flags; RESET clears everything. */
    public Style applyFormat(ChatFormatting formatting) {
        if (formatting == ChatFormatting.RESET) return EMPTY;
        if (formatting.isColor()) return withColor(formatting);
        if (formatting == ChatFormatting.BOLD) return withBold(true);
        if (formatting == ChatFormatting.ITALIC) return withItalic(true);
        return this;
    }

    @Override
    public String toString() {
        return "Style{color=" + color + ", bold=" + bold + ", italic=" + italic + ", insertion=" + insertion + "}";
    }
}
