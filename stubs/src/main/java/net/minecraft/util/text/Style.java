// Stand-in for Minecraft's Style under MCP names (1.16.5), not the real one: an immutable text
// style (colour, bold, italic, insertion).
package net.minecraft.util.text;

public final class Style {
    public static final Style field_240709_b_ = new Style(null, null, null, null);

    private final Color color;
    private final Boolean bold;
    private final Boolean italic;
    private final String insertion;

    private Style(Color color, Boolean bold, Boolean italic, String insertion) {
        this.color = color;
        this.bold = bold;
        this.italic = italic;
        this.insertion = insertion;
    }

    public String func_179986_j() { return insertion; }

    /** With this colour. */
    public Style func_240718_a_(Color color) { return new Style(color, bold, italic, insertion); }

    /** With a formatting applied: a colour sets it, BOLD and ITALIC set their flags, RESET clears. */
    public Style func_240712_a_(TextFormatting formatting) {
        if (formatting == TextFormatting.RESET) return field_240709_b_;
        if (formatting.func_96302_c()) return func_240718_a_(Color.func_240744_a_(formatting));
        if (formatting == TextFormatting.BOLD) return new Style(color, true, italic, insertion);
        if (formatting == TextFormatting.ITALIC) return new Style(color, bold, true, insertion);
        return this;
    }

    /** With this insertion text. */
    public Style func_240714_a_(String insertion) { return new Style(color, bold, italic, insertion); }

    @Override
    public String toString() {
        return "Style{color=" + color + ", bold=" + bold + ", italic=" + italic + ", insertion=" + insertion + "}";
    }
}
