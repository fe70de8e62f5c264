// Stand-in for Minecraft's TextComponent under MCP names (1.16.5), not the real one: the style and
// siblings shared by literal and translated text.
package net.minecraft.util.text;

import java.util.ArrayList;
import java.util.List;

public abstract class TextComponent implements IFormattableTextComponent {
    private final List<ITextComponent> siblings = new ArrayList<>();
    private Style style = Style.field_240709_b_;

    @Override
    public Style func_150256_b() { return style; }

    @Override
    public List<ITextComponent> func_150253_a() { return siblings; }

    @Override
    public IFormattableTextComponent func_230530_a_(Style style) {
        this.style = style;
        return this;
    }

    @Override
    public IFormattableTextComponent func_230529_a_(ITextComponent sibling) {
        siblings.add(sibling);
        return this;
    }

    @Override
    public String toString() { return getClass().getSimpleName() + "{" + getString() + "}"; }
}
