// Stand-in for Minecraft's ITextComponent under MCP names (1.16.5), not the real one: styled text
// with siblings that renders to a plain string.
package net.minecraft.util.text;

import java.util.List;

public interface ITextComponent {
    /** This component's own text, without siblings. */
    String func_150261_e();

    Style func_150256_b();

    List<ITextComponent> func_150253_a();

    /** The contents and style without siblings. */
    IFormattableTextComponent func_230531_f_();

    /** A copy holding copies of the siblings. */
    default IFormattableTextComponent func_230532_e_() {
        IFormattableTextComponent out = func_230531_f_();
        for (ITextComponent sibling : func_150253_a()) out.func_230529_a_(sibling.func_230532_e_());
        return out;
    }

    /** The contents and then each sibling, in order, as plain text. */
    default String getString() {
        StringBuilder sb = new StringBuilder(func_150261_e());
        for (ITextComponent sibling : func_150253_a()) sb.append(sibling.getString());
        return sb.toString();
    }
}
