// Stand-in for Minecraft's IFormattableTextComponent under MCP names (1.16.5), not the real one:
// a text component whose style and siblings can be changed.
package net.minecraft.util.text;

import java.util.function.UnaryOperator;

public interface IFormattableTextComponent extends ITextComponent {
    /** Sets the style. */
    IFormattableTextComponent func_230530_a_(Style style);

    /** Appends a sibling. */
    IFormattableTextComponent func_230529_a_(ITextComponent sibling);

    /** Appends literal text. */
    default IFormattableTextComponent func_240702_b_(String text) { return func_230529_a_(new StringTextComponent(text)); }

    /** Changes the style. */
    default IFormattableTextComponent func_240700_a_(UnaryOperator<Style> change) {
        return func_230530_a_(change.apply(func_150256_b()));
    }

    /** Applies a formatting to the style. */
    default IFormattableTextComponent func_240699_a_(TextFormatting formatting) {
        return func_230530_a_(func_150256_b().func_240712_a_(formatting));
    }
}
