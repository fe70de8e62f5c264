// Stand-in for Minecraft's TranslationTextComponent under MCP names (1.16.5), not the real one:
// translatable text with arguments, rendered through the stand-in language table.
package net.minecraft.util.text;

import net.minecraft.locale.Language;

public class TranslationTextComponent extends TextComponent {
    private final String key;
    private final Object[] args;

    public TranslationTextComponent(String key, Object... args) {
        this.key = key;
        this.args = args;
    }

    @Override
    public String func_150261_e() {
        String pattern = Language.getInstance().getOrDefault(key);
        Object[] shown = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            shown[i] = args[i] instanceof ITextComponent ? ((ITextComponent) args[i]).getString() : args[i];
        }
        try {
            return String.format(pattern, shown);
        } catch (RuntimeException e) {
            return pattern;
        }
    }

    @Override
    public IFormattableTextComponent func_230531_f_() {
        return new TranslationTextComponent(key, args.clone()).func_230530_a_(func_150256_b());
    }
}
