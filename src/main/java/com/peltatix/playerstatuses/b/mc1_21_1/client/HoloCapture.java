/*
 * Builds a compact projection of the local player's open screen on each call: a layout kind, one
 * code byte per interactive slot, the cursor normalised to 0..1, a press counter and two
 * layout-specific values. Container position and size come from int fields found by reflection
 * when the class loads, with centring and slot-based estimates used when those fields are missing.
 * containerBounds is the shared origin for the cursor frame, slotScreenCoords and bannerGeometry.
 * The static draw helpers paint ping highlights and banner boxes through a RectIntSink, all with a
 * 4000 ms lifetime whose last 600 ms fade out. The press counter and the last-button flag are
 * static state shared across capture calls and cleared by resetPulse.
 */
package com.peltatix.playerstatuses.b.mc1_21_1.client;

import com.peltatix.playerstatuses.Activity;
import com.peltatix.playerstatuses.HoloGeometry;
import com.peltatix.playerstatuses.HoloState;
import com.peltatix.playerstatuses.PlayerStatus;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_1703;
import net.minecraft.class_1706;
import net.minecraft.class_1707;
import net.minecraft.class_1714;
import net.minecraft.class_1718;
import net.minecraft.class_1720;
import net.minecraft.class_1723;
import net.minecraft.class_1728;
import net.minecraft.class_1733;
import net.minecraft.class_1735;
import net.minecraft.class_1799;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_3913;
import net.minecraft.class_437;
import net.minecraft.class_465;
import net.minecraft.class_746;

public final class HoloCapture {
    /**
     * Resolved once when the class loads; null when no declared field of class_1720 has a
     * class_3913 type, and readFurnaceData then returns zeros.
     */
    private static final Field FURNACE_DATA_FIELD = findFurnaceDataField();
    /**
     * Also resolved once; any of its four fields may be null, and readIntField then returns the
     * Integer.MIN_VALUE sentinel, which containerBounds replaces.
     */
    private static final BoundsFields BOUNDS_FIELDS = resolveBoundsFields();

    /**
     * Holds the button state seen by the previous capture, so a button held across many calls
     * counts as one press.
     */
    private static boolean lastMouseDown;
    private static int localPulseSeq;

    private HoloCapture() {
    }

    /**
     * After a reset, a button that is still held counts as a new press on the next capture,
     * because lastMouseDown starts false again.
     */
    public static void resetPulse() { lastMouseDown = false; localPulseSeq = 0; }

    /**
     * Returns an empty string when there is no player or method_7960 reports the held value empty;
     * otherwise returns the id passed through HoloState.sanitizeDescId.
     */
    public static String heldGhostHint(class_746 player) {
        if (player == null) return "";
        class_1799 held = player.method_6047();
        if (held == null || held.method_7960()) return "";
        return HoloState.sanitizeDescId(held.method_7909().method_7876());
    }

    /**
     * @param includeSlots om slotinnehållet ska tas med i projektionen.
     */
    public static HoloState.Projection capture(class_310 mc, PlayerStatus own, boolean includeSlots) {
        // These early returns happen before the pulse step, so neither pulse field changes on this
        // path.
        if (mc == null || mc.field_1724 == null || own == null) return HoloState.Projection.EMPTY;

        class_437 screen = ClientAccess.screen(mc);

        // Lokal puls: räkna nya musknappstryck medan en skärm är öppen.
        boolean mouseDown = screen != null && mc.field_1729 != null && (mc.field_1729.method_1608() || mc.field_1729.method_1609());
        // Counts only the rising edge, false then true. The mask keeps the counter in 0..65535, so
        // 65535 wraps to 0.
        if (mouseDown && !lastMouseDown) localPulseSeq = (localPulseSeq + 1) & 0xFFFF;
        // Must run after the edge test, or no press would ever be seen as new.
        lastMouseDown = mouseDown;

        if (screen instanceof class_465<?> cs) {
            class_1703 menu = cs.method_17577();
            if (menu == null) return HoloState.Projection.EMPTY;
            // Menus of unknown type still get a layout from detectContainerLayout; only a NONE
            // layout stops the capture.
            HoloState.LayoutKind layout = detectContainerLayout(menu, own);
            if (layout.isNone()) return HoloState.Projection.EMPTY;

            int[] bounds = containerBounds(cs);
            int maxSlot = HoloGeometry.maxInteractiveSlot(layout);
            // The smallest of maxSlot+1, 54 and the menu's slot count, never below 0. Example:
            // maxSlot 26 with 63 slots gives 27; a maxSlot of 89 would still be capped at 54.
            int slotLimit = Math.min(Math.max(0, maxSlot + 1), Math.min(54, menu.field_7761.size()));
            byte[] slots;
            // When slots are left out, or the layout has no interactive slot, an empty array is
            // sent, but the layout and cursor are still captured.
            if (includeSlots && maxSlot >= 0 && slotLimit > 0) {
                slots = new byte[slotLimit];
                for (int i = 0; i < slotLimit; i++) {
                    class_1735 slot = menu.field_7761.get(i);
                    // A null slot is encoded as the constant field_8037 value; encodeSlotState
                    // then falls back to a limit of 64.
                    class_1799 stack = slot == null ? class_1799.field_8037 : slot.method_7677();
                    slots[i] = (byte) encodeSlotState(slot, stack);
                }
            } else {
                slots = new byte[0];
            }

            float[] uv = computeContainerCursorUv(mc, cs, menu, bounds, maxSlot);
            int progress = 0;
            int aux = 0;
            // Checked by menu type before the layout kinds. For class_1720 the values come from
            // readFurnaceData, both scaled to 0..255. For crafting, aux shows whether slot 0 holds
            // something; for anvil and trading it checks slot 2. Other layouts leave both values
            // at 0.
            if (menu instanceof class_1720) {
                int[] fd = readFurnaceData((class_1720) menu);
                progress = fd[0];
                aux = fd[1];
            } else if (layout == HoloState.LayoutKind.CRAFTING) {
                aux = hasItem(menu, 0) ? 1 : 0;
            } else if (layout == HoloState.LayoutKind.ANVIL || layout == HoloState.LayoutKind.TRADING) {
                aux = hasItem(menu, 2) ? 1 : 0;
            }
            return new HoloState.Projection(layout, slots, uv[0], uv[1], localPulseSeq, progress, aux);
        }

        // With no container screen, the layout comes only from the player's own status, and the
        // cursor stays centred at 0.5, 0.5 unless some screen is open.
        HoloState.LayoutKind fallback = HoloState.LayoutKind.defaultFor(own);
        if (fallback.isNone()) return HoloState.Projection.EMPTY;
        float u = 0.5f, v = 0.5f;
        if (screen != null && mc.field_1729 != null && mc.method_22683() != null) {
            // The window-to-screen scaling and the later division by the screen width cancel out,
            // so u is the cursor x over the window width (method_4480). Example: x 960 in a window
            // 1920 wide gives 0.5. The max(1, ...) guards stop a division by zero.
            double mx = mc.field_1729.method_1603() * Math.max(1, screen.field_22789) / Math.max(1, mc.method_22683().method_4480());
            double my = mc.field_1729.method_1604() * Math.max(1, screen.field_22790) / Math.max(1, mc.method_22683().method_4507());
            u = HoloState.clamp01((float) (mx / Math.max(1, screen.field_22789)));
            v = HoloState.clamp01((float) (my / Math.max(1, screen.field_22790)));
        }
        // aux is 1 only when the TYPING fallback coincides with the COMMAND activity.
        int aux = fallback == HoloState.LayoutKind.TYPING && own.activity() == Activity.COMMAND ? 1 : 0;
        return new HoloState.Projection(fallback, new byte[0], u, v, localPulseSeq, 0, aux);
    }

    private static HoloState.LayoutKind detectContainerLayout(class_1703 menu, PlayerStatus own) {
        if (menu instanceof class_1723) return HoloState.LayoutKind.INVENTORY;
        // Size decides the chest variant: a menu with 63 slots maps to CONTAINER_27 and one with
        // 90 slots maps to CONTAINER_54.
        if (menu instanceof class_1707) return menu.field_7761.size() >= 80 ? HoloState.LayoutKind.CONTAINER_54 : HoloState.LayoutKind.CONTAINER_27;
        if (menu instanceof class_1733) return HoloState.LayoutKind.CONTAINER_27;
        if (menu instanceof class_1714) return HoloState.LayoutKind.CRAFTING;
        if (menu instanceof class_1720) return HoloState.LayoutKind.FURNACE;
        if (menu instanceof class_1718) return HoloState.LayoutKind.ENCHANTING;
        if (menu instanceof class_1706) return HoloState.LayoutKind.ANVIL;
        if (menu instanceof class_1728) return HoloState.LayoutKind.TRADING;
        HoloState.LayoutKind fromStatus = HoloState.LayoutKind.defaultFor(own);
        // When the status gives no layout, GENERIC_PANEL is used, so an unrecognised container
        // screen still yields a projection rather than EMPTY.
        return fromStatus.isNone() ? HoloState.LayoutKind.GENERIC_PANEL : fromStatus;
    }

    private static boolean hasItem(class_1703 menu, int index) {
        // The bounds check makes an out-of-range index report false instead of throwing.
        if (index < 0 || index >= menu.field_7761.size()) return false;
        class_1735 s = menu.field_7761.get(index);
        return s != null && !s.method_7677().method_7960();
    }

    private static int encodeSlotState(class_1735 slot, class_1799 stack) {
        // Codes: 0 when empty, 3 when method_7942 holds, 4 when full, 2 for the three flags tested
        // below, 1 otherwise. The first match wins, so a full stack that also meets a code-2 test
        // still reports 4.
        if (stack == null || stack.method_7960()) return 0;
        if (stack.method_7942()) return 3;
        int maxStack = slot == null ? 64 : slot.method_7676(stack);
        // maxStack > 1 means a slot that holds a single item never reports the full code 4;
        // without a slot the limit is taken as 64.
        if (stack.method_7946() && maxStack > 1 && stack.method_7947() >= maxStack) return 4;
        if (stack.method_7963() || stack.method_7986() || !stack.method_7946()) return 2;
        return 1;
    }

    private static float[] computeContainerCursorUv(class_310 mc, class_465<?> screen, class_1703 menu, int[] bounds, int maxInteractive) {
        // Without mouse or window data the cursor is reported at the centre.
        if (mc.field_1729 == null || mc.method_22683() == null) return new float[]{0.5f, 0.5f};
        double mx = mc.field_1729.method_1603() * Math.max(1, screen.field_22789) / Math.max(1, mc.method_22683().method_4480());
        double my = mc.field_1729.method_1604() * Math.max(1, screen.field_22790) / Math.max(1, mc.method_22683().method_4507());
        // Standard: leftPos/topPos + imageWidth/imageHeight.
        double x0 = bounds[0], y0 = bounds[1];
        // Width and height are raised to at least 1, so empty bounds still give a frame that is
        // not degenerate.
        double x1 = bounds[0] + Math.max(1, bounds[2]), y1 = bounds[1] + Math.max(1, bounds[3]);
        // Med minst två interaktiva slotar används deras utsträckning (plus 8px marginal) som ankare.
        if (maxInteractive >= 1 && !menu.field_7761.isEmpty()) {
            // Scans only the indices capture treats as interactive, capped by the slot count.
            int limit = Math.min(maxInteractive + 1, menu.field_7761.size());
            int minSx = Integer.MAX_VALUE, minSy = Integer.MAX_VALUE, maxSx = Integer.MIN_VALUE, maxSy = Integer.MIN_VALUE;
            int count = 0;
            for (int i = 0; i < limit; i++) {
                class_1735 s = menu.field_7761.get(i);
                if (s == null) continue;
                minSx = Math.min(minSx, s.field_7873); minSy = Math.min(minSy, s.field_7872);
                // Each slot is taken to span 16 px from its field_7873/field_7872 origin, which is
                // relative to the bounds origin.
                maxSx = Math.max(maxSx, s.field_7873 + 16); maxSy = Math.max(maxSy, s.field_7872 + 16);
                count++;
            }
            // Needs at least two non-null slots and a positive extent; otherwise the container
            // bounds remain the frame. Example: left 100, slot x from 8 to 152+16 gives x0 = 100
            // and x1 = 276.
            if (count >= 2 && maxSx > minSx && maxSy > minSy) {
                x0 = bounds[0] + minSx - 8.0; y0 = bounds[1] + minSy - 8.0;
                x1 = bounds[0] + maxSx + 8.0; y1 = bounds[1] + maxSy + 8.0;
            }
        }
        // A cursor outside the frame is pinned to 0 or 1; the divisor is at least 1.
        float u = HoloState.clamp01((float) ((mx - x0) / Math.max(1.0, x1 - x0)));
        float v = HoloState.clamp01((float) ((my - y0) / Math.max(1.0, y1 - y0)));
        return new float[]{u, v};
    }

    public static int[] containerBounds(class_465<?> screen) {
        // Returns {left, top, width, height}; a null screen gets a fixed default of 0, 0, 176,
        // 166.
        if (screen == null) return new int[] { 0, 0, 176, 166 };
        int w = readIntField(BOUNDS_FIELDS.imageWidth, screen);
        int h = readIntField(BOUNDS_FIELDS.imageHeight, screen);
        // The MIN_VALUE sentinel is also <= 0, so an unreadable size field takes the slot-based
        // estimate too.
        if (w <= 0 || h <= 0) {
            int[] slotExtent = estimateSizeFromSlots(screen.method_17577());
            if (w <= 0) w = slotExtent[0];
            if (h <= 0) h = slotExtent[1];
        }
        int left = readIntField(BOUNDS_FIELDS.leftPos, screen);
        int top = readIntField(BOUNDS_FIELDS.topPos, screen);
        // An unreadable position centres the container: a screen 427 wide with w 176 gives left
        // (427-176)/2 = 125.
        if (left == Integer.MIN_VALUE) left = (screen.field_22789 - w) / 2;
        if (top == Integer.MIN_VALUE) top = (screen.field_22790 - h) / 2;
        return new int[]{left, top, w, h};
    }

    /**
     * Screen-absoluta pixelkoordinater för ett HOLO-behållarslotindex (övre
     * vänstra hörnet av slotens 16x16-område), beräknat från samma origin som
     * {@link #containerBounds} rapporterar.
     *
     * @return screen-absolut {@code {x, y}} eller {@code null} när det inte finns
     * någon sådan interaktiv slot.
     */
    public static int[] slotScreenCoords(class_465<?> screen, int holoSlotIndex) {
        if (screen == null || holoSlotIndex < 0) return null;
        class_1703 menu = screen.method_17577();
        if (menu == null || holoSlotIndex >= menu.field_7761.size()) return null;
        // Uses PlayerStatus.NONE, so the result depends only on the menu and not on the player's
        // status.
        HoloState.LayoutKind layout = detectContainerLayout(menu, PlayerStatus.NONE);
        int limit = HoloGeometry.maxInteractiveSlot(layout);
        if (limit < 0 || holoSlotIndex > limit) return null;
        class_1735 slot = menu.field_7761.get(holoSlotIndex);
        if (slot == null) return null;
        int[] bounds = containerBounds(screen);
        // Adds the slot offset to the same origin that containerBounds and the cursor frame use,
        // so pings line up with captured slot indices.
        return new int[]{bounds[0] + slot.field_7873, bounds[1] + slot.field_7872};
    }

    // --- Delad HUD-geometri/alfa för pingmarkeringar och banner-rutan på containerskärm ---

    /** Minimal rektangelfyllning utan {@code class_332}-beroende. */
    public interface RectIntSink {
        void fill(int x0, int y0, int x1, int y1, int color);
    }

    private static int brightenRgb(int rgb) {
        // Adds 55 to each channel, capped at 255, and drops alpha: 0x3366CC becomes 0x6A9DFF.
        int r = Math.min(255, ((rgb >>> 16) & 0xFF) + 55);
        int g = Math.min(255, ((rgb >>> 8) & 0xFF) + 55);
        int b = Math.min(255, (rgb & 0xFF) + 55);
        return (r << 16) | (g << 8) | b;
    }

    /**
     * Rita en pingad behållarslot: tonad fill + ring + ljusa hörnmarkörer +
     * en expanderande våg under pingens första 650 ms.
     * @param accentRgb 24-bitars RGB-accent för pingen.
     */
    public static void drawSlotPingRects(RectIntSink sink, int sx, int sy, int accentRgb, long ageMs) {
        // Negative or expired ages draw nothing. The fade is linear over the last 600 ms: age 3700
        // leaves 300 ms remaining, so fade is 0.5.
        if (sink == null || ageMs < 0 || ageMs >= 4000L) return;
        float fade = 1.0f;
        long remain = 4000L - ageMs;
        if (remain < 600L) fade = Math.max(0f, remain / 600f);
        // Varies from 0.3 to 1.0 with a period of about 571 ms (2π/0.011). It affects the tint and
        // the ring, while the corners only fade.
        float pulse = 0.65f + 0.35f * (float) Math.sin(ageMs * 0.011);
        int tintAlpha = HoloState.clampByte(Math.round(34 * fade * pulse));
        int ringAlpha = HoloState.clampByte(Math.round(230 * fade * pulse));
        int cornerAlpha = HoloState.clampByte(Math.round(255 * fade));
        // Alpha goes in the top byte; masking the accent to 24 bits keeps stray high bits from
        // corrupting that alpha.
        int tint = (tintAlpha << 24) | (accentRgb & 0x00FFFFFF);
        int ring = (ringAlpha << 24) | (accentRgb & 0x00FFFFFF);
        int bright = (cornerAlpha << 24) | brightenRgb(accentRgb);

        sink.fill(sx, sy, sx + 16, sy + 16, tint);
        // 2px ring runt slotens 16px kant.
        sink.fill(sx - 2, sy - 2, sx + 18, sy, ring); sink.fill(sx - 2, sy + 16, sx + 18, sy + 18, ring);
        sink.fill(sx - 2, sy, sx, sy + 16, ring); sink.fill(sx + 16, sy, sx + 18, sy + 16, ring);
        // Ljusa hörnmarkörer — L-formade 5px streck i varje hörn.
        sink.fill(sx - 3, sy - 3, sx + 2, sy - 2, bright); sink.fill(sx - 3, sy - 3, sx - 2, sy + 2, bright);
        sink.fill(sx + 14, sy - 3, sx + 19, sy - 2, bright); sink.fill(sx + 18, sy - 3, sx + 19, sy + 2, bright);
        sink.fill(sx - 3, sy + 18, sx + 2, sy + 19, bright); sink.fill(sx - 3, sy + 14, sx - 2, sy + 19, bright);
        sink.fill(sx + 14, sy + 18, sx + 19, sy + 19, bright); sink.fill(sx + 18, sy + 14, sx + 19, sy + 19, bright);
        // Expanderande, uttonande våg under de första 650 ms.
        if (ageMs < 650L) {
            // t runs from 0 to 1. Example: age 325 gives t 0.5, a 4 px expansion (3.5 rounded) and
            // alpha 95 at full fade.
            float t = ageMs / 650f;
            int expand = Math.round(t * 7f);
            int rAlpha = HoloState.clampByte(Math.round((1f - t) * 190f * fade));
            // The ripple reuses the brightened corner colour with its own alpha.
            int ripple = (rAlpha << 24) | (bright & 0x00FFFFFF);
            int x0 = sx - 2 - expand, y0 = sy - 2 - expand, x1 = sx + 18 + expand, y1 = sy + 18 + expand;
            sink.fill(x0, y0, x1, y0 + 1, ripple); sink.fill(x0, y1 - 1, x1, y1, ripple);
            sink.fill(x0, y0 + 1, x0 + 1, y1 - 1, ripple); sink.fill(x1 - 1, y0 + 1, x1, y1 - 1, ripple);
        }
    }

    /** Rita avsändar-bannerns bakgrundsruta i accentfärg, tonad mot slutet av livslängden. */
    public static void drawBannerBox(RectIntSink sink, int x, int y, int w, int h, int accentRgb, long ageMs) {
        // Uses the same 4000 ms lifetime and 600 ms fade as the slot ping, so the banner and the
        // highlight disappear together.
        if (sink == null || ageMs < 0 || ageMs >= 4000L) return;
        float fade = 1.0f;
        long remain = 4000L - ageMs;
        if (remain < 600L) fade = Math.max(0f, remain / 600f);
        int bgAlpha = HoloState.clampByte(Math.round(216 * fade));
        int borderAlpha = HoloState.clampByte(Math.round(235 * fade));
        int bg = (bgAlpha << 24) | 0x10141D;
        int accent = (borderAlpha << 24) | (accentRgb & 0x00FFFFFF);
        int dimBorder = (HoloState.clampByte(Math.round(130 * fade)) << 24) | (accentRgb & 0x00FFFFFF);
        sink.fill(x, y, x + w, y + h, bg);
        // The top edge is 2 rows of accent at alpha 235; the other three edges are 1 px of the
        // same accent at a dimmer alpha of 130.
        sink.fill(x, y, x + w, y + 2, accent); sink.fill(x, y + h - 1, x + w, y + h, dimBorder);
        sink.fill(x, y + 2, x + 1, y + h - 1, dimBorder); sink.fill(x + w - 1, y + 2, x + w, y + h - 1, dimBorder);
    }

    /** Tona textfärgens alfa mot slutet av livslängden (minst 8). */
    public static int fadeTextColor(int rgb, long ageMs) {
        // Unlike the draw helpers, this has no age guard: past 4000 ms the remaining time is
        // negative and fade is 0, while a negative age gives full opacity.
        long remain = 4000L - ageMs;
        float fade = remain < 600L ? Math.max(0f, remain / 600f) : 1.0f;
        // The floor of 8 means the text never becomes fully transparent, even after the box has
        // stopped drawing.
        int a = Math.max(8, HoloState.clampByte(Math.round(255 * fade)));
        return (a << 24) | (rgb & 0x00FFFFFF);
    }

    /** Beräkna {x, y, w, h} för bannerrutan ovanför containern (klämd mot skärmbredden). */
    public static int[] bannerGeometry(class_465<?> screen, int textWidth) {
        int[] bounds = containerBounds(screen);
        // The width grows with the text but is never below 96. Example: container left 125 and
        // width 176 put the centre at 213; text 60 wide gives w 96, so x is 165.
        int w = Math.max(96, textWidth + 18);
        int h = 16;
        int centerX = bounds[0] + bounds[2] / 2;
        // The lower clamp is applied last, so on a screen narrower than the box the 4 px left
        // margin wins.
        int x = Math.max(4, Math.min(screen.field_22789 - w - 4, centerX - w / 2));
        // Sits 4 px above the container but never above y 4: a top of 30 gives y 10.
        int y = Math.max(4, bounds[1] - h - 4);
        return new int[]{x, y, w, h};
    }

    /** Komponera avsändar-bannerns {@link class_2561}, separat från geometrin. */
    public static class_2561 pingBannerComponent(class_310 mc, HoloState.Event event) {
        String senderName = ClientSide.playerName(mc, event.sender());
        // A KNOCK_AFK event gets the knock text; every other action gets the ping banner,
        // including the ghost id.
        if (event.action() == HoloState.Action.KNOCK_AFK) return StatusText.holoKnockReceived(senderName);
        return StatusText.holoPingBanner(senderName, event.ghostItemDescId());
    }

    private static int[] estimateSizeFromSlots(class_1703 menu) {
        // Estimates the size from the largest slot origin plus 25, never below 176 by 166.
        // Example: a largest x of 152 gives width 177.
        if (menu == null || menu.field_7761.isEmpty()) return new int[] { 176, 166 };
        int maxX = 0, maxY = 0;
        for (int i = 0; i < menu.field_7761.size(); i++) {
            class_1735 s = menu.field_7761.get(i);
            if (s == null) continue;
            maxX = Math.max(maxX, s.field_7873);
            maxY = Math.max(maxY, s.field_7872);
        }
        int w = Math.max(176, maxX + 18 + 7);
        int h = Math.max(166, maxY + 18 + 7);
        return new int[] { w, h };
    }

    private static int readIntField(Field field, Object target) {
        // Integer.MIN_VALUE is the sentinel that containerBounds tests for; it is used both for a
        // missing field and for a failed read.
        if (field == null || target == null) return Integer.MIN_VALUE;
        try { return field.getInt(target); } catch (ReflectiveOperationException ignored) { return Integer.MIN_VALUE; }
    }

    private static int[] readFurnaceData(class_1720 menu) {
        if (FURNACE_DATA_FIELD == null || menu == null) return new int[] { 0, 0 };
        try {
            Object v = FURNACE_DATA_FIELD.get(menu);
            if (!(v instanceof class_3913)) return new int[] { 0, 0 };
            class_3913 data = (class_3913) v;
            // At least four values are needed; otherwise both results are 0.
            if (data.method_17389() < 4) return new int[] { 0, 0 };
            int litTime = Math.max(0, data.method_17390(0));
            int litDuration = Math.max(0, data.method_17390(1));
            int cookProgress = Math.max(0, data.method_17390(2));
            int cookTotal = Math.max(0, data.method_17390(3));
            // Cook progress is scaled to 0..255 against its total: 100 of 200 gives 127.5, which
            // rounds to 128. A total of 0 gives 0.
            int progress = cookTotal > 0 ? HoloState.clampByte(Math.round(cookProgress * 255f / cookTotal)) : 0;
            int burn = litDuration > 0
                ? HoloState.clampByte(Math.round(litTime * 255f / litDuration))
                : (litTime > 0 ? 180 : 0);
            return new int[] { progress, burn };
        } catch (ReflectiveOperationException ignored) { return new int[] { 0, 0 }; }
    }

    private static Field findFurnaceDataField() {
        // Takes the first declared field whose type is class_3913 or a subtype; setAccessible lets
        // get read it whatever its visibility.
        for (Field f : class_1720.class.getDeclaredFields()) {
            if (class_3913.class.isAssignableFrom(f.getType())) { f.setAccessible(true); return f; }
        }
        return null;
    }

    private static final class BoundsFields {
        final Field leftPos, topPos, imageWidth, imageHeight;
        BoundsFields(Field l, Field t, Field w, Field h) { leftPos = l; topPos = t; imageWidth = w; imageHeight = h; }
    }

    private static BoundsFields resolveBoundsFields() {
        Field l = null, t = null, w = null, h = null;
        // Walks from class_465 up to but not including class_437, matching only non-static int
        // fields by name; the first match for each name wins.
        for (Class<?> c = class_465.class; c != null && c != class_437.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (f.getType() != int.class || Modifier.isStatic(f.getModifiers())) continue;
                String n = f.getName();
                if ("leftPos".equals(n) && l == null) { f.setAccessible(true); l = f; }
                else if ("topPos".equals(n) && t == null) { f.setAccessible(true); t = f; }
                else if ("imageWidth".equals(n) && w == null) { f.setAccessible(true); w = f; }
                else if ("imageHeight".equals(n) && h == null) { f.setAccessible(true); h = f; }
            }
        }
        // If any name is missing, picks by position among class_465's own non-static, non-final,
        // protected or public int fields. With 8 or more, indices 0 and 1 give the size and 6 and
        // 7 give the position. With exactly 6, only the position comes from 4 and 5. Only missing
        // entries are filled; other counts leave nulls, which readIntField turns into the
        // sentinel.
        if (l == null || t == null || w == null || h == null) {
            List<Field> ints = new ArrayList<>();
            for (Field f : class_465.class.getDeclaredFields()) {
                int mod = f.getModifiers();
                if (f.getType() != int.class || Modifier.isStatic(mod)) continue;
                if (!Modifier.isProtected(mod) && !Modifier.isPublic(mod)) continue;
                if (Modifier.isFinal(mod)) continue;
                f.setAccessible(true);
                ints.add(f);
            }
            if (ints.size() >= 8) {
                if (w == null) w = ints.get(0);
                if (h == null) h = ints.get(1);
                if (l == null) l = ints.get(6);
                if (t == null) t = ints.get(7);
            } else if (ints.size() == 6) {
                if (l == null) l = ints.get(4);
                if (t == null) t = ints.get(5);
            }
        }
        return new BoundsFields(l, t, w, h);
    }
}
