/*
 * Describes each activity and status flag as a 10x10 palette sprite and turns a PlayerStatus into
 * a status card. A status picks one primary sprite, from its activity or else its highest-priority
 * flag, and lists its other flags as secondary. layout sizes a card centred on the anchor from
 * those choices, the text width and the opacity. drawCard emits that card as filled rectangles
 * through a RectSink and returns the same layout. The sprite tables are filled once during class
 * initialisation and only read afterwards.
 */
package com.peltatix.playerstatuses;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * The status/activity icon system and status card.
 *
 * <p>Every icon on the status card is a small pixel sprite of up to three colours plus
 * transparency, drawn with plain filled rectangles -- the same way the card backdrop is drawn.
 * No textures are needed.</p>
 *
 * <p>The card holds the primary sprite (the activity's, or the strongest flag's), optional
 * label text, and the remaining flags as small sprites on its right side.</p>
 *
 * The shared {@link RectSink} (a tiny fill-rect callback) lets callers draw with their own
 * renderer without this module depending on Minecraft.
 */
public final class StatusIcon {

    /** Side length of every sprite, in sprite-pixels. */
    public static final int SPRITE_SIZE = 10;

    /** Height of the status card. */
    public static final int CARD_HEIGHT = 14;

    /** Top edge of the status card relative to its anchor. */
    public static final int CARD_Y0 = -13;

    /** Bottom edge of the status card relative to its anchor. */
    public static final int CARD_Y1 = 1;

    /** A 10x10 pixel sprite together with the three colours it draws. */
    public static final class Sprite {
        /** sprite rows, top first; row.charAt(col) is the palette char for one pixel */
        private final String[] rows;
        /**
         * Colours for the palette characters '1', '2' and '3'. Any other character, such as '.',
         * is transparent.
         */
        private final int c1, c2, c3;
        Sprite(int c1, int c2, int c3, String... rows) {
            // Shape is validated at construction, so draw can index any row and column below
            // SPRITE_SIZE without further checks. A malformed sprite definition fails when the
            // class initialises.
            if (rows.length != SPRITE_SIZE) throw new IllegalArgumentException("Expected " + SPRITE_SIZE + " rows");
            for (String r : rows) if (r.length() != SPRITE_SIZE) throw new IllegalArgumentException("Row must be " + SPRITE_SIZE + " chars: " + r);
            this.rows = rows; this.c1 = c1; this.c2 = c2; this.c3 = c3;
        }

        /** The sprite's accent: its {@code 1}-colour. */
        public int accentRgb() { return c1; }

        /**
         * Draw the sprite as run-length-merged pixel quads.
         *
         * @param x top-left x in the caller's coordinate space
         * @param y top-left y
         * @param pixelSize size of each sprite-pixel
         * @param alpha255 overall sprite alpha
         */
        public void draw(RectSink sink, float x, float y, float pixelSize, int alpha255) {
            if (alpha255 <= 0) return;
            for (int r = 0; r < SPRITE_SIZE; r++) {
                String row = rows[r];
                int c = 0;
                // Each run of identical characters becomes one rectangle. Row "..111111.." at r=0
                // with pixelSize 1 yields a single rect from (x+2, y) to (x+8, y+1) instead of
                // six.
                while (c < SPRITE_SIZE) {
                    char ch = row.charAt(c);
                    int rgb = colorOf(ch);
                    if (rgb < 0) { c++; continue; } // transparent
                    int end = c + 1;
                    while (end < SPRITE_SIZE && row.charAt(end) == ch) end++;
                    // Only the low 24 bits of the palette colour are kept. The alpha byte always
                    // comes from alpha255, masked to one byte.
                    int argb = (alpha255 & 0xFF) << 24 | (rgb & 0xFFFFFF);
                    sink.rect(x + c * pixelSize, y + r * pixelSize,
                            x + end * pixelSize, y + (r + 1) * pixelSize, argb);
                    c = end;
                }
            }
        }

        private int colorOf(char ch) {
            // -1 works as the transparent marker because every palette colour here is a 24-bit
            // value and therefore non-negative.
            return switch (ch) { case '1' -> c1; case '2' -> c2; case '3' -> c3; default -> -1; };
        }
    }

    /**
     * Minimal fill-rect sink used for all drawing here. Colors are ARGB; coordinates are in the
     * caller's space.
     */
    public interface RectSink {
        /**
         * (x0, y0) is the top-left corner and (x1, y1) the far corner. draw passes the right and
         * bottom edges of each run as x1 and y1.
         */
        void rect(float x0, float y0, float x1, float y1, int argb);
    }

    /** One compact card around an anchor; coordinates are relative to that anchor. */
    public static final class CardLayout {
        private final float x0, y0, x1, y1;
        private final float textX, textY;
        private final int accentRgb;
        private final int textArgb;
        /** Secondary flag icons drawn on the right side of the card. */
        private final List<StatusFlag> extraFlags;

        CardLayout(float x0, float y0, float x1, float y1, float textX, float textY,
                   int accentRgb, int textArgb, List<StatusFlag> extraFlags) {
            this.x0 = x0; this.y0 = y0; this.x1 = x1; this.y1 = y1;
            this.textX = textX; this.textY = textY;
            this.accentRgb = accentRgb; this.textArgb = textArgb;
            // Stored as given; layout passes the unmodifiable list from secondaryFlags.
            this.extraFlags = extraFlags;
        }
        public float x0() { return x0; }
        public float y0() { return y0; }
        public float x1() { return x1; }
        public float y1() { return y1; }
        public float width() { return x1 - x0; }
        public float height() { return y1 - y0; }
        public float textX() { return textX; }
        public float textY() { return textY; }
        /** The card accent colour -- the primary sprite's accent. */
        public int accentRgb() { return accentRgb; }
        /** Card text colour: opacity in the alpha byte, a fixed cool-white RGB, ready for a label. */
        public int textArgb() { return textArgb; }
        /** The secondary flag icons drawn on the card (possibly empty). */
        public List<StatusFlag> extraFlags() { return extraFlags; }
    }

    /** Alpha factors for the card's shadow, backdrop and frame. */
    private static final float SHADOW = 0.4f;
    private static final float BACKDROP = 0.88f;
    private static final float EDGE = 0.92f;

    // -- which sprite a status uses

    private static final Map<Activity, Sprite> ACTIVITY_SPRITES = new EnumMap<>(Activity.class);
    private static final Map<StatusFlag, Sprite> FLAG_SPRITES = new EnumMap<>(StatusFlag.class);

    static {
        // Activity sprites (palette index per char; '.' = transparent).
        ACTIVITY_SPRITES.put(Activity.CHAT, new Sprite(0x64B5F6, 0xE3F2FD, 0x1E88E5,
                "..111111..",".12222221.","1222222221","1222222221","1222222221","1222222221",
                ".12222221.","..1122111.","...121....","..111....."));
        ACTIVITY_SPRITES.put(Activity.TYPING, new Sprite(0x4FC3F7, 0xFFFFFF, 0x0288D1,
                "..111111..",".12222221.","1222222221","1232232231","1232232231","1222222221",
                ".12222221.","..1122111.","...121....","..111....."));
        ACTIVITY_SPRITES.put(Activity.COMMAND, new Sprite(0xCE93D8, 0xF3E5F5, 0x4A148C,
                ".11111111.","1333333331","1333332331","1333322331","1333223331","1332233331",
                "1322332221","1333333331",".11111111.",".........."));
        ACTIVITY_SPRITES.put(Activity.INVENTORY, new Sprite(0xFFB74D, 0xFFE0B2, 0x8D4E17,
                "...1111...","..133331..",".11111111.","1221111221","1112222111","1312332131","1111111111","1311111131","1311111131",".11111111."));
        ACTIVITY_SPRITES.put(Activity.CRAFTING, new Sprite(0xD49A56, 0xFFF3E0, 0x5D3A1A,
                ".33333333.","3223223223","3223223223","3333333333","3223223223","3333333333","3113111133","3113133133","3113111133",".33333333."));
        ACTIVITY_SPRITES.put(Activity.CONTAINER, new Sprite(0xE09F3E, 0xFFD54F, 0x5C3811,
                ".33333333.","3111111113","3111111113","3333223333","3113223113","3111221113","3111111113","3111111113",".33333333.",".........."));
        ACTIVITY_SPRITES.put(Activity.FURNACE, new Sprite(0xFF7043, 0xFFCA28, 0x616161,
                ".33333333.","3333333333","3331111333","3311221133","3333333333","3333113333","3331221333","3312222133","3331221333",".33333333."));
        ACTIVITY_SPRITES.put(Activity.ENCHANTING, new Sprite(0xAB47BC, 0x80DEEA, 0xE53935,
                "....22....","...2222...","....22....",".11122111.","1222112221",".33333333.","3323333233","3333333333",".33333333.",".........."));
        ACTIVITY_SPRITES.put(Activity.ANVIL, new Sprite(0x90A4AE, 0xECEFF1, 0x37474F,
                "..........","3322222233","3222222223",".33111133.","...3113...","...3113...","..311113..",".32222223.","3333333333",".........."));
        ACTIVITY_SPRITES.put(Activity.TRADING, new Sprite(0x2ECC71, 0xA9DFBF, 0x145A32,
                "...3333...","..312213..",".31221113.","3121111113","3121111113","3111112113","3111112113",".31112113.","..311113..","...3333..."));
        ACTIVITY_SPRITES.put(Activity.BOOK,
                        new Sprite(0xFBC02D, 0xFFF9C4, 0x8D6E63,
                                "..........", ".3333.3333", "3222332223", "3212332123",
                                "3222332223", "3212332123", "3222332223", "3333113333", "....11....", ".........."));
        ACTIVITY_SPRITES.put(Activity.SIGN, new Sprite(0xD7A86E, 0xFFE0B2, 0x5D4037,
                ".33333333.","3222222223","3233333223","3222222223","3233332223",".33333333.","....31....","....31....","....31....","....33...."));
        ACTIVITY_SPRITES.put(Activity.MAP, new Sprite(0x66BB6A, 0xFFF59D, 0x2E7D32,
                ".22232223.","2211221122","2111221112","2113223112","2233221122","2222111222","2112111122","2112211222",".22232223.",".........."));
        ACTIVITY_SPRITES.put(Activity.PAUSE, new Sprite(0xB0BEC5, 0xFFFFFF, 0x455A64,
                "..........",".333..333.",".321..321.",".321..321.",".321..321.",".321..321.",".321..321.",".321..321.",".333..333.",".........."));
        ACTIVITY_SPRITES.put(Activity.SETTINGS, new Sprite(0x90A4AE, 0xECEFF1, 0x37474F,
                "...3113...",".31222213.","3122332213","3223..3223","123....321","123....321","3223..3223","3122332213",".31222213.","...3113..."));
        ACTIVITY_SPRITES.put(Activity.ADVANCEMENTS, new Sprite(0xFFD54F, 0xFFFDE7, 0xF57F17,
                "....11....","...1221...","1112222111",".12222221.","..122221..","..121121..",".121..121.",".13....31.","..........",".........."));
        ACTIVITY_SPRITES.put(Activity.BUSY, new Sprite(0xFFB300, 0xFFE082, 0x6D4C41,
                ".33333333.","..122221..","..121121..","...1111...","....11....","....11....","...1221...","..121121..","..111111..",".33333333."));
        ACTIVITY_SPRITES.put(Activity.LOADING, new Sprite(0x7E57C2, 0xD1C4E9, 0x311B92,
                "...1111...",".11222211.",".12333321.","123....321","123.22.321","123.22.321","123....321",".12333321.",".11222211.","...1111..."));
        // NONE shares the BUSY sprite instance, so a lookup for NONE never needs the fallback.
        ACTIVITY_SPRITES.put(Activity.NONE, ACTIVITY_SPRITES.get(Activity.BUSY));

        // Flag sprites.
        FLAG_SPRITES.put(StatusFlag.AFK, new Sprite(0xFFCA28, 0xFFF8E1, 0xFF8F00,
                "..111..222",".1221....2","1221....2.","1221...222","1221......","12221..111",".12221..1.","..1111.111","..........",".........."));
        FLAG_SPRITES.put(StatusFlag.UNFOCUSED, new Sprite(0x78909C, 0xCFD8DC, 0x37474F,
                "3333333...","3222223...","3111113333","3111113223","3333333113","...3111113","...3111113","...3111113","...3333333",".........."));
        FLAG_SPRITES.put(StatusFlag.MIC_OFF, new Sprite(0xEF5350, 0xECEFF1, 0x455A64,
                "1..3223...",".1.3223...","..13223...","..31223..3","..33123..3","..3.313.3.","...33313..","....33.1..","...3333.1.",".........1"));
        FLAG_SPRITES.put(StatusFlag.SOUND_OFF, new Sprite(0xE53935, 0xECEFF1, 0x455A64,
                "1....32...",".1..322...","..13222..1","..32122.1.","..322121..","..322121..","..32122.1.","..13222..1",".1..322...","1....32..."));
    }

    private StatusIcon() {}

    /** The sprite for an activity (never null; falls back to BUSY). */
    public static Sprite sprite(Activity activity) {
        Sprite s = ACTIVITY_SPRITES.get(activity);
        // Any activity without an entry in the table gets the BUSY sprite.
        return s != null ? s : ACTIVITY_SPRITES.get(Activity.BUSY);
    }

    /** The sprite for an overlay flag (never null for a declared flag). */
    public static Sprite sprite(StatusFlag flag) {
        // All four declared flags are put into FLAG_SPRITES in the static block, so a declared
        // flag always finds a sprite.
        return FLAG_SPRITES.get(flag);
    }

    /** The primary status sprite: the activity's if known, otherwise the strongest flag, else busy. */
    public static Sprite primarySprite(PlayerStatus status) {
        // A set activity always wins over flags. Only when it is NONE do the flags decide, and
        // with no flags either the BUSY sprite is used.
        if (status.activity() != Activity.NONE) return sprite(status.activity());
        StatusFlag primary = primaryFlag(status);
        return primary != null ? sprite(primary) : sprite(Activity.BUSY);
    }

    /**
     * The single strongest flag a player has: AFK, then unfocused, then sound off, then mic off;
     * {@code null} when none is set.
     */
    public static StatusFlag primaryFlag(PlayerStatus status) {
        if (status.has(StatusFlag.AFK)) return StatusFlag.AFK;
        if (status.has(StatusFlag.UNFOCUSED)) return StatusFlag.UNFOCUSED;
        // Priority differs from declaration order: SOUND_OFF is checked before MIC_OFF, although
        // MIC_OFF is declared first.
        if (status.has(StatusFlag.SOUND_OFF)) return StatusFlag.SOUND_OFF;
        if (status.has(StatusFlag.MIC_OFF)) return StatusFlag.MIC_OFF;
        return null;
    }

    /** The set flags other than the primary one, in declaration order. */
    public static List<StatusFlag> secondaryFlags(PlayerStatus status) {
        // The primary flag is excluded only when the activity is NONE; otherwise the activity
        // supplies the primary sprite and every set flag is secondary. CHAT with AFK gives [AFK],
        // while NONE with AFK and UNFOCUSED gives [UNFOCUSED].
        StatusFlag primary = status.activity() == Activity.NONE ? primaryFlag(status) : null;
        boolean hasSoundOff = status.has(StatusFlag.SOUND_OFF);
        List<StatusFlag> out = new ArrayList<>(4);
        for (StatusFlag f : StatusFlag.values()) {
            if (!status.has(f) || f == primary) continue;
            // Mic off is not shown while sound off is set.
            if (f == StatusFlag.MIC_OFF && hasSoundOff) continue;
            out.add(f);
        }
        return Collections.unmodifiableList(out);
    }

    /** Accent colour for the status: the primary sprite's accent. */
    public static int accentRgb(PlayerStatus status) {
        return primarySprite(status).accentRgb();
    }

    /**
     * A short text glyph for the status.
     */
    public static String symbol(PlayerStatus s) {
        if (s.activity() != Activity.NONE) {
            // Chat and typing share a glyph, as do book and sign. The default covers the remaining
            // activities, such as BUSY.
            return switch (s.activity()) {
                case CHAT, TYPING -> "\u270e";
                case COMMAND -> "/";
                case INVENTORY -> "\u25a3";
                case CRAFTING -> "\u2692";
                case CONTAINER -> "\u25a4";
                case FURNACE -> "\u2668";
                case ENCHANTING -> "\u2726";
                case ANVIL -> "\u2694";
                case TRADING -> "\u25c6";
                case BOOK, SIGN -> "\u270d";
                case MAP -> "\u2316";
                case PAUSE -> "\u2016";
                case SETTINGS -> "\u2699";
                case ADVANCEMENTS -> "\u2605";
                case LOADING -> "\u25cc";
                default -> "\u2022";
            };
        }
        StatusFlag f = primaryFlag(s);
        if (f == StatusFlag.AFK) return "\u23f8";
        if (f == StatusFlag.UNFOCUSED) return "\u25a1";
        // Both voice flags map to one glyph, and with no flag at all the same glyph as the
        // activity default is returned.
        if (f == StatusFlag.SOUND_OFF || f == StatusFlag.MIC_OFF) return "\u2715";
        return "\u2022";
    }

    /**
     * Card text colour for the given opacity: a fixed cool-white RGB with the
     * opacity in the alpha byte (never below 4).
     */
    public static int textColor(int opacityPct) {
        // Opacity maps linearly onto 0-255 and is then clamped. 50 gives round(127.5) = 128, 1
        // gives 3, which is raised to 4, and values below 0 or above 100 clamp to 4 or 255.
        int alpha = Math.max(4, Math.min(255, Math.round(255f * opacityPct / 100f)));
        return (alpha << 24) | 0xF5F7FA;
    }

    /**
     * The card layout for a player at the given opacity. Width is the primary icon, then
     * (gap + text) when there is text, then one 12px slot per secondary flag; the height is
     * the single-row card.
     *
     * @param opacityPct the opacity 0-100, baked into the text colour's alpha
     */
    public static CardLayout layout(PlayerStatus status, int textWidth, int opacityPct) {
        List<StatusFlag> extra = secondaryFlags(status);
        // Each secondary flag takes a 12-unit slot: its 10-unit sprite plus a 2-unit gap.
        int extraW = extra.size() * (SPRITE_SIZE + 2);
        // The gap before the flag row is 5 when text sits between them and 2 when the flags follow
        // the primary sprite directly. With no flags, nothing is added.
        int extraGap = extraW > 0 ? (textWidth > 0 ? 5 : 2) + extraW : 0; // 5/2 gap before the row
        // The width is 4 units for the accent edge and padding, then the sprite, then 3 plus the
        // text when there is text, then the flag row and 3 units of right padding. Text width 40
        // with two flags gives 4+10+43+29+3 = 89.
        int innerW = 4 + SPRITE_SIZE + (textWidth > 0 ? 3 + textWidth : 0) + extraGap + 3;
        int height = CARD_HEIGHT;
        // The card is centred horizontally on the anchor, so the 89-wide example spans -44.5 to
        // 44.5. Odd widths put both edges on half units.
        float x0 = -innerW / 2f, x1 = x0 + innerW;
        float y0 = CARD_Y0, y1 = CARD_Y1;
        // Text starts just past the sprite and its 3-unit gap, at -27.5 in the example.
        float textX = x0 + 4 + SPRITE_SIZE + 3;
        // With the 14-unit card, this places the text top 3 units below the card top, at -10,
        // leaving room for an 8-unit-tall line.
        float textY = y0 + (height - 8) / 2f;
        // Fixed cool-white text whose alpha follows the opacity.
        int alpha = Math.max(0, Math.min(255, Math.round(255f * opacityPct / 100f)));
        int textArgb = (alpha << 24) | 0xF5F7FA;
        return new CardLayout(x0, y0, x1, y1, textX, textY,
                accentRgb(status), textArgb, extra);
    }

    /**
     * Draw the status card: a shadow line, a dark backdrop with a frame, an accent edge in the
     * primary sprite's colour, the primary sprite (with an animated dot while typing) and the
     * secondary flag sprites. Nothing is drawn when the opacity yields zero alpha.
     *
     * @param opacityPct scales the whole card (100 = fully visible, 0 = invisible)
     */
    public static CardLayout drawCard(RectSink sink, PlayerStatus status, int textWidth, int opacityPct, long nowMillis) {
        CardLayout l = layout(status, textWidth, opacityPct);
        // Reads the overall alpha back from the text colour's top byte; the shift and the 255 mask
        // extract just that byte.
        int alpha = l.textArgb >>> 24 & 255;
        // The layout is still returned when invisible, so callers can use its geometry.
        if (alpha <= 0) return l;

        // Each layer scales the card alpha: at 255 the shadow gets 102, the backdrop 224, the
        // frame 235, the accent 250 and the divider 71.
        int shadowAlpha = Math.min(255, Math.round(alpha * SHADOW));
        int backdropAlpha = Math.min(255, Math.round(alpha * BACKDROP));
        int edgeAlpha = Math.min(255, Math.round(alpha * EDGE));
        int accentAlpha = Math.min(255, Math.round(alpha * 0.98f));
        int dividerAlpha = Math.min(255, Math.round(alpha * 0.28f));
        int shadowColor = (shadowAlpha << 24) | 0x05070C;
        int backdrop = (backdropAlpha << 24) | 0x10131C;
        int edge = (edgeAlpha << 24) | 0x2B3348;
        int accent = (accentAlpha << 24) | (l.accentRgb & 0xFFFFFF);
        int divider = (dividerAlpha << 24) | 0xDCE4F2;

        // A one-unit shadow strip directly below the card, inset by one unit at each end.
        sink.rect(l.x0 + 1, l.y1, l.x1 - 1, l.y1 + 1, shadowColor);
        // The backdrop is a full-height centre rect plus two one-unit side columns shortened by a
        // unit at top and bottom, so the four corner pixels stay unpainted.
        sink.rect(l.x0 + 1, l.y0, l.x1 - 1, l.y1, backdrop);
        sink.rect(l.x0, l.y0 + 1, l.x0 + 1, l.y1 - 1, backdrop);
        sink.rect(l.x1 - 1, l.y0 + 1, l.x1, l.y1 - 1, backdrop);

        // Top, bottom and right frame lines are drawn over the backdrop; the left side gets the
        // accent instead.
        sink.rect(l.x0 + 1, l.y0, l.x1 - 1, l.y0 + 1, edge);
        sink.rect(l.x0 + 1, l.y1 - 1, l.x1 - 1, l.y1, edge);
        sink.rect(l.x1 - 1, l.y0 + 1, l.x1, l.y1 - 1, edge);
        // The accent is a 2-unit column down the left edge plus 2-unit stubs along the top and
        // bottom rows, in the primary sprite's colour.
        sink.rect(l.x0, l.y0 + 1, l.x0 + 2, l.y1 - 1, accent);
        sink.rect(l.x0 + 1, l.y0, l.x0 + 3, l.y0 + 1, accent);
        sink.rect(l.x0 + 1, l.y1 - 1, l.x0 + 3, l.y1, accent);

        // x0+4 matches the leading 4 units reserved in the width. y0+2 leaves 2 units above and
        // below the 10-unit sprite in the 14-unit card.
        float spriteX = l.x0 + 4;
        float spriteY = l.y0 + 2;
        primarySprite(status).draw(sink, spriteX, spriteY, 1f, alpha);
        if (status.activity() == Activity.TYPING) {
            // The dot steps every 240 ms through three positions. At nowMillis 1000, 1000/240 = 4
            // and 4 % 3 = 1, so it sits at spriteX+4; negative times are treated as 0.
            int dot = (int) (Math.max(0, nowMillis) / 240L % 3L);
            int dots = (alpha << 24) | 0x7CE0FF;
            float x = spriteX + 2 + dot * 2;
            sink.rect(x, spriteY + 3, x + 1, spriteY + 5, dots);
        }

        if (!l.extraFlags.isEmpty()) {
            // Flags are placed from the right edge: subtract the right padding and all slots, then
            // add back the last slot's trailing 2-unit gap. Two flags land at x1-25 and x1-13, the
            // second ending at x1-3.
            float fx = l.x1 - 3 - l.extraFlags.size() * (SPRITE_SIZE + 2) + 2;
            if (textWidth > 0) {
                // A one-unit divider sits 3 units left of the first flag, only when there is text
                // to separate it from.
                sink.rect(fx - 3, l.y0 + 3, fx - 2, l.y1 - 3, divider);
            }
            for (StatusFlag f : l.extraFlags) {
                sprite(f).draw(sink, fx, spriteY, 1f, alpha);
                fx += SPRITE_SIZE + 2;
            }
        }
        return l;
    }

}
