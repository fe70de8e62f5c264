// Stand-in for Minecraft's Component (official names with SRG aliases), not the real one: styled
// text with siblings that renders to a plain string.
package net.minecraft.network.chat;

import net.minecraft.util.FormattedCharSequence;

import java.util.List;

public interface Component {
    /** This component's own text, without siblings. */
    String contentsString();

    Style getStyle();
    default Style m_7383_() { return getStyle(); }

    List<Component> getSiblings();
    default List<Component> m_7360_() { return getSiblings(); }

    /** The contents and style without the siblings. */
    MutableComponent plainCopy();
    default MutableComponent m_6879_() { return plainCopy(); }

    /** A copy holding copies of the siblings. */
    default MutableComponent copy() {
        MutableComponent out = plainCopy();
        for (Component sibling : getSiblings()) out.append(sibling.copy());
        return out;
    }
    default MutableComponent m_6881_() { return copy(); }

    /** The contents and then each sibling, in order, as plain text. */
    default String getString() {
        StringBuilder sb = new StringBuilder(contentsString());
        for (Component sibling : getSiblings()) sb.append(sibling.getString());
        return sb.toString();
    }

    default FormattedCharSequence getVisualOrderText() {
        String s = getString();
        return () -> s;
    }

    static MutableComponent literal(String text) { return new MutableComponent(text); }
    static MutableComponent m_237113_(String text) { return literal(text); }

    static MutableComponent empty() { return literal(""); }
    static MutableComponent m_237119_() { return empty(); }

    static MutableComponent translatable(String key) { return new MutableComponent(key, new Object[0]); }
    static MutableComponent m_237115_(String key) { return translatable(key); }

    static MutableComponent translatable(String key, Object... args) { return new MutableComponent(key, args); }
    static MutableComponent m_237110_(String key, Object... args) { return translatable(key, args); }
}
