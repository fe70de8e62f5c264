// Stand-in for Minecraft's StringTextComponent under MCP names (1.16.5), not the real one: literal text.
package net.minecraft.util.text;

public class StringTextComponent extends TextComponent {
    public static final ITextComponent field_240750_d_ = new StringTextComponent("");

    private final String text;

    public StringTextComponent(String text) { this.text = text; }

    @Override
    public String func_150261_e() { return text; }

    @Override
    public IFormattableTextComponent func_230531_f_() {
        return new StringTextComponent(text).func_230530_a_(func_150256_b());
    }
}
