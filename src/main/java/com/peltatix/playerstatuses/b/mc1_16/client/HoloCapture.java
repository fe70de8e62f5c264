/*
 * Builds a HoloState.Projection snapshot of the local player's open screen, and draws the timed
 * ping highlights that other clients' projections are mapped back onto. capture is the entry
 * point. It advances a click pulse counter kept in static state across calls, sorts the open menu
 * into a LayoutKind and encodes a state for each slot. It also normalises the cursor to 0..1 and
 * fills two aux values. containerBounds, slotScreenCoords and bannerGeometry turn container
 * geometry into pixel positions, using fields found once by reflection at class load. The draw
 * methods paint rectangles through RectIntSink over a fixed 4000 ms lifetime.
 */
package com.peltatix.playerstatuses.b.mc1_16.client;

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

/**
 * Client-side capture of projection state (slot states, container layout, cursor UVs, pulse counter).
 */
public final class HoloCapture {

    /** Minimal render sink for non-textured rectangle fills. */
    public interface RectIntSink {
        /**
         * Callers pass exclusive end corners, so a 16x16 slot is fill(x, y, x + 16, y + 16, c).
         * The color is ARGB with alpha in the top byte.
         */
        void fill(int x0, int y0, int x1, int y1, int color);
    }

    /**
     * Mouse state seen by the previous capture call, so that only the press transition counts. It
     * is shared by all callers and cleared by resetPulse.
     */
    private static boolean lastMouseDown;
    /**
     * Click counter sent in every Projection. It is masked to 16 bits, so one click after 65535
     * gives 0.
     */
    private static int localPulseSeq;

    private HoloCapture() { }

    /**
     * After a reset, a button still held at the next capture counts as a new click, because
     * lastMouseDown is false.
     */
    public static void resetPulse() {
        lastMouseDown = false;
        localPulseSeq = 0;
    }

    /** Ghost item hint: the description id of the locally held stack, if any. */
    public static String heldGhostHint(class_746 player) {
        // Returns an empty string instead of null for a missing player or an empty hand, so
        // callers always get a string.
        if (player == null) return "";
        class_1799 held = player.method_6047();
        // Only the item's description id is kept, passed through sanitizeDescId. Count and other
        // stack data are dropped.
        return held == null || held.method_7960() ? "" : HoloState.sanitizeDescId(held.method_7909().method_7876());
    }

    /**
     * Call this once per frame or tick: a click shorter than the gap between calls is missed. The
     * early return for a missing client, player or status skips the pulse update, but every later
     * return still records the mouse state.
     */
    public static HoloState.Projection capture(class_310 mc, PlayerStatus own, boolean includeSlots) {
        if (mc == null || mc.field_1724 == null || own == null) return HoloState.Projection.EMPTY;
        class_437 screen = ClientAccess.screen(mc);

        // Click pulse: rising edge of left/right mouse while a GUI owns input.
        boolean mouseDown = screen != null && mc.field_1729 != null
                && (mc.field_1729.method_1608() || mc.field_1729.method_1609());
        // Counts only the press. The sequence down, down, up, down adds two, not three.
        if (mouseDown && !lastMouseDown) localPulseSeq = (localPulseSeq + 1) & 0xFFFF;
        lastMouseDown = mouseDown;

        if (screen instanceof class_465<?>) {
            class_465<?> acs = (class_465<?>) screen;
            class_1703 menu = acs.method_17577();
            if (menu == null) return HoloState.Projection.EMPTY;
            HoloState.LayoutKind layout = detectContainerLayout(menu, own);
            if (layout.isNone()) return HoloState.Projection.EMPTY;

            int[] bounds = containerBounds(acs);
            int interactive = HoloGeometry.maxInteractiveSlot(layout);
            // Sends interactive+1 slots, capped by the menu's slot list and by 54. For example, a
            // maxInteractiveSlot of 26 with 63 menu slots gives 27 entries, and a negative value
            // gives 0.
            int limit = Math.min(Math.max(0, interactive + 1), Math.min(54, menu.field_7761.size()));
            byte[] slotStates;
            if (!includeSlots || interactive < 0 || limit <= 0) {
                slotStates = new byte[0]; // slots omitted
            } else {
                slotStates = new byte[limit];
                for (int i = 0; i < limit; i++) {
                    class_1735 slot = menu.field_7761.get(i);
                    // A null slot is encoded as if empty, which is state 0.
                    class_1799 stack = slot == null ? class_1799.field_8037 : slot.method_7677();
                    slotStates[i] = (byte) encodeSlotState(slot, stack);
                }
            }

            float[] uv = computeContainerCursorUv(mc, acs, menu, bounds, interactive);
            int aux0 = 0;
            int aux1 = 0;
            // class_1720 is tested by type before the layout checks and gets cook and burn values
            // scaled to 0..255. The other branches only set aux1 to a 0/1 flag from a fixed result
            // slot index.
            if (menu instanceof class_1720) {
                int[] furnace = readFurnaceData((class_1720) menu);
                aux0 = furnace[0];
                aux1 = furnace[1];
            } else if (layout == HoloState.LayoutKind.CRAFTING) {
                aux1 = hasItem(menu, 0) ? 1 : 0; // crafting result-ready indicator
            } else if (layout == HoloState.LayoutKind.ANVIL || layout == HoloState.LayoutKind.TRADING) {
                aux1 = hasItem(menu, 2) ? 1 : 0; // anvil / merchant result-ready indicator
            }
            return new HoloState.Projection(layout, slotStates, uv[0], uv[1], localPulseSeq, aux0, aux1);
        }

        // Not a container: fall back to the layout implied by the status.
        // A typing layout while running a command carries aux1=1.
        HoloState.LayoutKind fallback = HoloState.LayoutKind.defaultFor(own);
        if (fallback.isNone()) return HoloState.Projection.EMPTY;
        float wx = 0.5f;
        float wy = 0.5f;
        if (screen != null && mc.field_1729 != null && mc.method_22683() != null) {
            // Math.max(1, ...) keeps a zero window or screen size from dividing by zero.
            double sx = mc.field_1729.method_1603() * Math.max(1, screen.field_22789)
                    / Math.max(1, mc.method_22683().method_4480());
            double sy = mc.field_1729.method_1604() * Math.max(1, screen.field_22790)
                    / Math.max(1, mc.method_22683().method_4507());
            // Dividing by the same screen width cancels the GUI scale. For example, mouse x 960 on
            // a 1920-wide window gives 0.5 at any scale.
            wx = HoloState.clamp01((float) (sx / Math.max(1, screen.field_22789)));
            wy = HoloState.clamp01((float) (sy / Math.max(1, screen.field_22790)));
        }
        boolean commandScreen = fallback == HoloState.LayoutKind.TYPING
                && own.activity() == Activity.COMMAND;
        return new HoloState.Projection(fallback, new byte[0], wx, wy, localPulseSeq, 0,
                commandScreen ? 1 : 0);
    }

    /**
     * The instanceof checks run in order and the first match wins. For an unknown menu it returns
     * GENERIC_PANEL instead of the status's none layout.
     */
    private static HoloState.LayoutKind detectContainerLayout(class_1703 menu, PlayerStatus own) {
        if (menu instanceof class_1723) return HoloState.LayoutKind.INVENTORY;
        if (menu instanceof class_1707) {
            // Decided by slot count alone: a menu with 63 slots is CONTAINER_27, and one with 90
            // is CONTAINER_54.
            return menu.field_7761.size() >= 80
                    ? HoloState.LayoutKind.CONTAINER_54 : HoloState.LayoutKind.CONTAINER_27;
        }
        if (menu instanceof class_1733) return HoloState.LayoutKind.CONTAINER_27;
        if (menu instanceof class_1714) return HoloState.LayoutKind.CRAFTING;
        if (menu instanceof class_1720) return HoloState.LayoutKind.FURNACE;
        if (menu instanceof class_1718) return HoloState.LayoutKind.ENCHANTING;
        if (menu instanceof class_1706) return HoloState.LayoutKind.ANVIL;
        if (menu instanceof class_1728) return HoloState.LayoutKind.TRADING;
        // Unknown menu: keep the panel/cursor visible when the status alone implies it.
        HoloState.LayoutKind fromStatus = HoloState.LayoutKind.defaultFor(own);
        return fromStatus.isNone() ? HoloState.LayoutKind.GENERIC_PANEL : fromStatus;
    }

    /**
     * The bounds check makes a fixed result index on a shorter menu read as no item instead of
     * throwing.
     */
    private static boolean hasItem(class_1703 menu, int index) {
        if (index < 0 || index >= menu.field_7761.size()) return false;
        class_1735 s = menu.field_7761.get(index);
        return s != null && !s.method_7677().method_7960();
    }

    /**
     * States in priority order: empty is 0, enchanted is 3, at the slot limit is 4. It is 2 when
     * method_7963 or method_7986 holds or method_7946 is false, and 1 otherwise.
     */
    private static int encodeSlotState(class_1735 slot, class_1799 stack) {
        if (stack == null || stack.method_7960()) return 0;
        if (stack.method_7942()) return 3; // enchanted
        // The slot's own limit decides fullness, or 64 when there is no slot. With a limit of 64,
        // a count of 64 is state 4, and 63 falls through to 2 or 1.
        int maxStack = slot == null ? 64 : slot.method_7676(stack);
        if (stack.method_7946() && maxStack > 1 && stack.method_7947() >= maxStack) return 4; // full
        if (stack.method_7963() || stack.method_7986() || !stack.method_7946()) return 2;
        return 1;
    }

    /**
     * The cursor is normalised to a box around the interactive slots, with an 8 px margin, when at
     * least two slots qualify. Otherwise it uses the container background. Results outside the box
     * clamp to 0 or 1.
     */
    private static float[] computeContainerCursorUv(class_310 mc, class_465<?> screen, class_1703 menu,
                                                    int[] bounds, int maxInteractiveIndex) {
        if (mc.field_1729 == null || mc.method_22683() == null) return new float[] {0.5f, 0.5f};
        double sx = mc.field_1729.method_1603() * Math.max(1, screen.field_22789)
                / Math.max(1, mc.method_22683().method_4480());
        double sy = mc.field_1729.method_1604() * Math.max(1, screen.field_22790)
                / Math.max(1, mc.method_22683().method_4507());
        // Default UV rect: the container background quad.
        double minX = bounds[0];
        double minY = bounds[1];
        double maxX = bounds[0] + Math.max(1, bounds[2]);
        double maxY = bounds[1] + Math.max(1, bounds[3]);
        // An index of 0 or less keeps the background rect. The later check on counted also covers
        // a range holding only nulls.
        if (maxInteractiveIndex >= 1 && !menu.field_7761.isEmpty()) {
            int limit = Math.min(maxInteractiveIndex + 1, menu.field_7761.size());
            int msx = Integer.MAX_VALUE;
            int msy = Integer.MAX_VALUE;
            int mxx = Integer.MIN_VALUE;
            int mxy = Integer.MIN_VALUE;
            int counted = 0;
            for (int i = 0; i < limit; i++) {
                class_1735 s = menu.field_7761.get(i);
                if (s == null) continue;
                msx = Math.min(msx, s.field_7873);
                msy = Math.min(msy, s.field_7872);
                mxx = Math.max(mxx, s.field_7873 + 16);
                mxy = Math.max(mxy, s.field_7872 + 16);
                counted++;
            }
            // Example: slots at x 8..152 and y 18..54 reach 168 and 70, giving a box from left+0
            // to left+176 and from top+10 to top+78.
            if (counted >= 2 && mxx > msx && mxy > msy) {
                minX = bounds[0] + msx - 8; // small margin around the slots
                minY = bounds[1] + msy - 8;
                maxX = bounds[0] + mxx + 8;
                maxY = bounds[1] + mxy + 8;
            }
        }
        float u = HoloState.clamp01((float) ((sx - minX) / Math.max(1, maxX - minX)));
        float v = HoloState.clamp01((float) ((sy - minY) / Math.max(1, maxY - minY)));
        return new float[] {u, v};
    }

    /** Container bounds {left, top, width, height} read by reflection; centered fallback otherwise. */
    public static int[] containerBounds(class_465<?> screen) {
        if (screen == null) return new int[] {0, 0, 176, 166};
        int w = readIntField(BOUNDS_FIELDS.imageWidth, screen);
        int h = readIntField(BOUNDS_FIELDS.imageHeight, screen);
        if (w <= 0 || h <= 0) {
            int[] estimated = estimateSizeFromSlots(screen.method_17577());
            if (w <= 0) w = estimated[0];
            if (h <= 0) h = estimated[1];
        }
        int x = readIntField(BOUNDS_FIELDS.leftPos, screen);
        int y = readIntField(BOUNDS_FIELDS.topPos, screen);
        // Example: a 176-wide container on a 427-wide screen gets x = 251/2 = 125.
        if (x == Integer.MIN_VALUE) x = (screen.field_22789 - w) / 2;
        if (y == Integer.MIN_VALUE) y = (screen.field_22790 - h) / 2;
        return new int[] {x, y, w, h};
    }

    /** Map a received holo slot index to current GUI pixel coords, or null when it no longer fits. */
    public static int[] slotScreenCoords(class_465<?> screen, int holoSlotIndex) {
        // Used to place a received slot index on whatever screen is open now, so the index is
        // checked against this menu.
        if (screen == null || holoSlotIndex < 0) return null;
        class_1703 menu = screen.method_17577();
        if (menu == null || holoSlotIndex >= menu.field_7761.size()) return null;
        // Passes PlayerStatus.NONE so the layout comes from the menu itself, not from the local
        // status.
        HoloState.LayoutKind layout = detectContainerLayout(menu, PlayerStatus.NONE);
        int limit = HoloGeometry.maxInteractiveSlot(layout);
        // An index past the layout's interactive range is rejected even if the menu has that many
        // slots.
        if (limit < 0 || holoSlotIndex > limit) return null; // different screen now / unmappable
        class_1735 slot = menu.field_7761.get(holoSlotIndex);
        if (slot == null) return null;
        int[] bounds = containerBounds(screen);
        // Slot positions are relative to the container, so the container's left and top are added.
        return new int[] {bounds[0] + slot.field_7873, bounds[1] + slot.field_7872};
    }

    // ---- ping banner / slot ping drawing --------------------------------------------------

    /** Banner text for an incoming ping or knock. */
    public static class_2561 pingBannerComponent(class_310 mc, HoloState.Event event) {
        // KNOCK_AFK events get the knock text and ignore the ghost item. Every other action gets
        // the ping banner with the sender's item hint.
        String senderName = ClientSide.playerName(mc, event.sender());
        if (event.action() == HoloState.Action.KNOCK_AFK) {
            return StatusText.holoKnockReceived(senderName);
        }
        return StatusText.holoPingBanner(senderName, event.ghostItemDescId());
    }

    /** Centered top-of-container banner rect {x, y, w, h} for the given text width. */
    public static int[] bannerGeometry(class_465<?> screen, int textWidth) {
        int[] bounds = containerBounds(screen);
        // Width is the text plus 18 px padding, at least 96. For example, text 100 wide over a
        // container at x 125 of width 176 gives w 118 and x = 125 + 88 - 59 = 154.
        int w = Math.max(96, textWidth + 18);
        int h = 16;
        int x = bounds[0] + (bounds[2] / 2) - (w / 2);
        // Clamped to stay 4 px inside both screen edges.
        x = Math.max(4, Math.min(screen.field_22789 - w - 4, x));
        // Sits 4 px above the container but never above y 4, so a container starting near the top
        // is overlapped.
        int y = Math.max(4, bounds[1] - h - 4);
        return new int[] {x, y, w, h};
    }

    /**
     * Pulsing accent frame around a 16x16 slot, fading over the final 600 ms of the 4 s lifetime.
     */
    public static void drawSlotPingRects(RectIntSink sink, int x, int y, int accentRgb, long ageMs) {
        // Draws nothing outside 0 <= ageMs < 4000. The pulse swings between 0.3 and 1.0, with a
        // period of about 571 ms.
        if (sink == null || ageMs < 0L || ageMs >= 4000L) return;
        float fade = 1.0f;
        long remainingMs = 4000L - ageMs;
        // Example: at age 3700, 300 ms remain, so fade is 0.5.
        if (remainingMs < 600L) fade = Math.max(0.0f, remainingMs / 600.0f);
        float pulse = 0.65f + 0.35f * (float) Math.sin(ageMs * 0.011);
        int fillAlpha = HoloState.clampByte(Math.round(34f * fade * pulse));
        int ringAlpha = HoloState.clampByte(Math.round(230f * fade * pulse));
        // Corners use only the fade, not the pulse, so they stay at full strength until the final
        // fade.
        int cornerAlpha = HoloState.clampByte(Math.round(255f * fade));
        int fill = (fillAlpha << 24) | (accentRgb & 0x00FFFFFF);
        int ring = (ringAlpha << 24) | (accentRgb & 0x00FFFFFF);
        int ring2 = (cornerAlpha << 24) | brightenRgb(accentRgb);
        sink.fill(x, y, x + 16, y + 16, fill);   // translucent slot tint
        sink.fill(x - 2, y - 2, x + 18, y, ring);            // top
        sink.fill(x - 2, y + 16, x + 18, y + 18, ring);      // bottom
        sink.fill(x - 2, y, x, y + 16, ring);                // left
        sink.fill(x + 16, y, x + 18, y + 16, ring);          // right
        // Bright 5-px corner brackets pop over any item icon underneath.
        sink.fill(x - 3, y - 3, x + 2, y - 2, ring2);
        sink.fill(x - 3, y - 3, x - 2, y + 2, ring2);
        sink.fill(x + 14, y - 3, x + 19, y - 2, ring2);
        sink.fill(x + 18, y - 3, x + 19, y + 2, ring2);
        sink.fill(x - 3, y + 18, x + 2, y + 19, ring2);
        sink.fill(x - 3, y + 14, x - 2, y + 19, ring2);
        sink.fill(x + 14, y + 18, x + 19, y + 19, ring2);
        sink.fill(x + 18, y + 14, x + 19, y + 19, ring2);
        // One expanding ripple in the first ~650 ms of the ping.
        if (ageMs < 650) {
            // The ripple grows linearly to 7 px and fades over 650 ms. At 325 ms, expand is
            // round(3.5) = 4 and alpha is 95.
            float r = ageMs / 650.0f;
            int expand = Math.round(r * 7f);
            int rippleAlpha = HoloState.clampByte(Math.round((1f - r) * 190f * fade));
            int ripple = (rippleAlpha << 24) | (brightenRgb(accentRgb) & 0x00FFFFFF);
            int rx0 = x - 2 - expand;
            int ry0 = y - 2 - expand;
            int rx1 = x + 18 + expand;
            int ry1 = y + 18 + expand;
            // Each edge is one pixel. The sides skip the top and bottom rows, so translucent
            // corner pixels are not blended twice.
            sink.fill(rx0, ry0, rx1, ry0 + 1, ripple);
            sink.fill(rx0, ry1 - 1, rx1, ry1, ripple);
            sink.fill(rx0, ry0 + 1, rx0 + 1, ry1 - 1, ripple);
            sink.fill(rx1 - 1, ry0 + 1, rx1, ry1 - 1, ripple);
        }
    }

    /** Translucent panel for the ping banner, fading over the final 600 ms. */
    public static void drawBannerBox(RectIntSink sink, int x, int y, int w, int h, int accentRgb, long ageMs) {
        // Uses the same 4000 ms lifetime and 600 ms fade as the slot frame.
        if (sink == null || ageMs < 0L || ageMs >= 4000L) return;
        float fade = 1.0f;
        long remainingMs = 4000L - ageMs;
        if (remainingMs < 600L) fade = Math.max(0.0f, remainingMs / 600.0f);
        int bgAlpha = HoloState.clampByte(Math.round(216f * fade));
        int borderAlpha = HoloState.clampByte(Math.round(235f * fade));
        int bg = (bgAlpha << 24) | 0x0010141D;
        int border = (borderAlpha << 24) | (accentRgb & 0x00FFFFFF);
        // The bottom and side edges use alpha 130 against 235 for the 2 px top edge.
        int border2 = (HoloState.clampByte(Math.round(130f * fade)) << 24) | (accentRgb & 0x00FFFFFF);
        sink.fill(x, y, x + w, y + h, bg);
        sink.fill(x, y, x + w, y + 2, border);       // accent top edge
        sink.fill(x, y + h - 1, x + w, y + h, border2);
        // The side edges run from y+2 to h-1, between the top and bottom edges, so no pixel is
        // painted twice.
        sink.fill(x, y + 2, x + 1, y + h - 1, border2);
        sink.fill(x + w - 1, y + 2, x + w, y + h - 1, border2);
    }

    /** Ping banner text color honoring the final fade (never fully transparent before expiry). */
    public static int fadeTextColor(int rgb, long ageMs) {
        // Unlike the draw methods there is no age check. A negative age gives full alpha, and an
        // age past 4000 gives fade 0.
        long remaining = 4000L - ageMs;
        float fade = remaining < 600L ? Math.max(0.0f, remaining / 600.0f) : 1.0f;
        // Alpha never drops below 8, even when the fade reaches 0.
        int a = Math.max(8, HoloState.clampByte(Math.round(255f * fade)));
        return (a << 24) | (rgb & 0x00FFFFFF);
    }

    /**
     * Adds 55 to each channel, caps it at 255 and drops alpha. For example, 0x3080FF becomes
     * 0x67B7FF.
     */
    private static int brightenRgb(int rgb) {
        int r = Math.min(255, ((rgb >>> 16) & 0xFF) + 55);
        int g = Math.min(255, ((rgb >>> 8) & 0xFF) + 55);
        int b = Math.min(255, (rgb & 0xFF) + 55);
        return (r << 16) | (g << 8) | b;
    }

    /**
     * Slot positions are top-left corners, so the furthest slot plus 18 plus 7 approximates the
     * edge. The result is never below 176x166; for example, a max x of 152 gives a width of 177.
     */
    private static int[] estimateSizeFromSlots(class_1703 menu) {
        if (menu == null || menu.field_7761.isEmpty()) return new int[] {176, 166};
        int maxX = 0;
        int maxY = 0;
        for (int i = 0; i < menu.field_7761.size(); i++) {
            class_1735 s = menu.field_7761.get(i);
            if (s == null) continue;
            maxX = Math.max(maxX, s.field_7873);
            maxY = Math.max(maxY, s.field_7872);
        }
        int w = Math.max(176, maxX + 18 + 7);
        int h = Math.max(166, maxY + 18 + 7);
        return new int[] {w, h};
    }

    /**
     * Integer.MIN_VALUE marks an unresolved field or a failed read, and containerBounds treats it
     * as unknown.
     */
    private static int readIntField(Field f, Object target) {
        if (f == null || target == null) return Integer.MIN_VALUE;
        try {
            return f.getInt(target);
        } catch (ReflectiveOperationException ignored) {
            return Integer.MIN_VALUE;
        }
    }

    /**
     * Reads indices 0..3 of the menu's class_3913 holder. Indices 0 and 1 give burn, 2 and 3 give
     * cook, and the result is {cook, burn}, which capture puts into aux0 and aux1.
     */
    private static int[] readFurnaceData(class_1720 menu) {
        if (FURNACE_DATA_FIELD == null || menu == null) return new int[] {0, 0};
        try {
            Object data = FURNACE_DATA_FIELD.get(menu);
            if (!(data instanceof class_3913)) return new int[] {0, 0};
            class_3913 fullData = (class_3913) data;
            if (fullData.method_17389() < 4) return new int[] {0, 0};
            int burnTime = Math.max(0, fullData.method_17390(0));
            int burnTotal = Math.max(0, fullData.method_17390(1));
            int cookProgress = Math.max(0, fullData.method_17390(2));
            int cookTotal = Math.max(0, fullData.method_17390(3));
            int cook = cookTotal > 0 ? HoloState.clampByte(Math.round(cookProgress * 255f / cookTotal)) : 0;
            // Example: progress 100 of 200 gives round(127.5) = 128. A burn total of 0 with a
            // positive burn time reports a fixed 180.
            int burn = burnTotal > 0 ? HoloState.clampByte(Math.round(burnTime * 255f / burnTotal))
                    : (burnTime > 0 ? 180 : 0);
            return new int[] {cook, burn};
        } catch (ReflectiveOperationException ignored) {
            return new int[] {0, 0};
        }
    }

    /**
     * Resolved once at class load. When null, readFurnaceData returns zeros.
     */
    private static final Field FURNACE_DATA_FIELD = findFurnaceDataField();

    private static Field findFurnaceDataField() {
        // First declared field of type class_3913 wins.
        for (Field f : class_1720.class.getDeclaredFields()) {
            if (class_3913.class.isAssignableFrom(f.getType())) {
                f.setAccessible(true);
                return f;
            }
        }
        return null;
    }

    /**
     * Entries may be null, in which case readIntField yields Integer.MIN_VALUE and containerBounds
     * falls back.
     */
    private static final BoundsFields BOUNDS_FIELDS = resolveBoundsFields();

    private static final class BoundsFields {
        final Field leftPos;
        final Field topPos;
        final Field imageWidth;
        final Field imageHeight;

        BoundsFields(Field leftPos, Field topPos, Field imageWidth, Field imageHeight) {
            this.leftPos = leftPos;
            this.topPos = topPos;
            this.imageWidth = imageWidth;
            this.imageHeight = imageHeight;
        }
    }

    /**
     * First keeps the first non-static int field found under each of the four names. Then, for any
     * still missing, it uses class_465's own non-final protected or public int fields in
     * declaration order. With eight or more, 0 and 1 are width and height and 6 and 7 are left and
     * top. With exactly six, only 4 and 5 are used, as left and top.
     */
    private static BoundsFields resolveBoundsFields() {
        Field left = null;
        Field top = null;
        Field w = null;
        Field h = null;
        // First pass: canonical names anywhere in the hierarchy.
        Class<?> cls = class_465.class;
        // Stops before class_437, so fields of it and its ancestors are never matched.
        while (cls != null && cls != class_437.class) {
            for (Field f : cls.getDeclaredFields()) {
                if (f.getType() != int.class || Modifier.isStatic(f.getModifiers())) continue;
                String name = f.getName();
                if ("leftPos".equals(name) && left == null) {
                    f.setAccessible(true);
                    left = f;
                } else if ("topPos".equals(name) && top == null) {
                    f.setAccessible(true);
                    top = f;
                } else if ("imageWidth".equals(name) && w == null) {
                    f.setAccessible(true);
                    w = f;
                } else if ("imageHeight".equals(name) && h == null) {
                    f.setAccessible(true);
                    h = f;
                }
            }
            cls = cls.getSuperclass();
        }
        if (left == null || top == null || w == null || h == null) {
            // Second pass: pick by declaration order among class_465's non-static, non-final
            // protected/public int fields when the names are not available.
            List<Field> ints = new ArrayList<>();
            for (Field f : class_465.class.getDeclaredFields()) {
                int mod = f.getModifiers();
                if (f.getType() != int.class || Modifier.isStatic(mod)) continue;
                if ((Modifier.isProtected(mod) || Modifier.isPublic(mod)) && !Modifier.isFinal(mod)) {
                    f.setAccessible(true);
                    ints.add(f);
                }
            }
            // Only entries still null are filled, so names found in the first pass are kept.
            if (ints.size() >= 8) {
                if (w == null) w = ints.get(0);
                if (h == null) h = ints.get(1);
                if (left == null) left = ints.get(6);
                if (top == null) top = ints.get(7);
            } else if (ints.size() == 6) {
                if (left == null) left = ints.get(4);
                if (top == null) top = ints.get(5);
            }
        }
        return new BoundsFields(left, top, w, h);
    }
}
