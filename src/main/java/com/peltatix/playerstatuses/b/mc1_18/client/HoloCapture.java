/*
 * Turns the local player's open container screen, or their status when no container is open, into
 * a compact HoloState.Projection. The projection holds a layout kind, one byte per interactive
 * slot, a normalized cursor position, a pulse counter and two small values. capture detects the
 * layout, reads screen bounds through reflected fields resolved once at class load, encodes the
 * slots and maps the mouse into the slot area. The static lastMouseDown and localPulseSeq persist
 * between calls, so capture is meant to be called repeatedly and resetPulse clears them. The
 * remaining public methods place ping highlights and banners and draw them through a RectIntSink,
 * all sharing a 4000 ms lifetime with a 600 ms fade-out.
 */
package com.peltatix.playerstatuses.b.mc1_18.client;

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
     * Resolved once when the class loads. It stays null if class_1720 declares no class_3913
     * field, and then readFurnaceData always yields zeros.
     */
    private static final Field FURNACE_DATA_FIELD = findFurnaceDataField();
    /**
     * Any of its four fields may be null. readIntField turns a null field into Integer.MIN_VALUE,
     * which containerBounds treats as missing.
     */
    private static final BoundsFields BOUNDS_FIELDS = resolveBoundsFields();
    /**
     * Button state seen by the previous capture call, used for edge detection.
     */
    private static boolean lastMouseDown;
    private static int localPulseSeq;
    private HoloCapture() {}
    /**
     * After a reset, a button that is still held counts as a fresh pulse on the next capture,
     * because lastMouseDown is false.
     */
    public static void resetPulse() {
        lastMouseDown = false;
        localPulseSeq = 0;
    }
    /**
     * Returns "" for a null player or an empty held stack. Otherwise it returns the held item's
     * descriptor id as passed through HoloState.sanitizeDescId.
     */
    public static String heldGhostHint(class_746 player) {
        if (player == null) {
            return "";
        }
        class_1799 held = player.method_6047();
        if (held == null || held.method_7960()) {
            return "";
        }
        return HoloState.sanitizeDescId(held.method_7909().method_7876());
    }
    public static HoloState.Projection capture(class_310 mc, PlayerStatus own, boolean includeSlots) {
        if (mc == null || mc.field_1724 == null || own == null) {
            return HoloState.Projection.EMPTY;
        }
        class_437 screen = ClientAccess.screen(mc);
        // Presses count only while some screen is open. With no screen, lastMouseDown becomes
        // false, so a button held while a screen opens registers as a pulse.
        boolean mouseDown = screen != null && mc.field_1729 != null && (mc.field_1729.method_1608() || mc.field_1729.method_1609());
        // Count rising edges of a mouse press as pulses
        if (mouseDown && !lastMouseDown) {
            // The mask keeps the counter in 0..65535. For example, 65535 + 1 = 65536 masks to 0.
            localPulseSeq = (localPulseSeq + 1) & 0xFFFF;
        }
        lastMouseDown = mouseDown;
        if (screen instanceof class_465<?>) {
            class_465<?> s = (class_465<?>) screen;
            class_1703 menu = s.method_17577();
            if (menu == null) {
                return HoloState.Projection.EMPTY;
            }
            HoloState.LayoutKind layout = detectContainerLayout(menu, own);
            if (layout.isNone()) {
                return HoloState.Projection.EMPTY;
            }
            int[] bounds = containerBounds(s);
            int maxSlot = HoloGeometry.maxInteractiveSlot(layout);
            // Capped by the layout's interactive slots, the menu size and 54. For example, maxSlot
            // 26 with 63 menu slots gives min(27, min(54, 63)) = 27.
            int slotLimit = Math.min(Math.max(0, maxSlot + 1), Math.min(54, menu.field_7761.size()));
            byte[] slots;
            // The slot array is empty when slots are not requested or the layout has no
            // interactive slots. The cursor, pulse and aux values are still sent.
            if (!includeSlots || maxSlot < 0 || slotLimit <= 0) {
                slots = new byte[0];
            } else {
                slots = new byte[slotLimit];
                for (int i = 0; i < slotLimit; i++) {
                    class_1735 slot = menu.field_7761.get(i);
                    class_1799 stack = slot == null ? class_1799.field_8037 : slot.method_7677();
                    slots[i] = (byte) encodeSlotState(slot, stack);
                }
            }
            float[] uv = computeContainerCursorUv(mc, s, menu, bounds, maxSlot);
            int progress = 0;
            int aux = 0;
            // The furnace type check wins over the layout checks. Otherwise aux flags whether slot
            // 0 (crafting) or slot 2 (anvil, trading) holds an item.
            if (menu instanceof class_1720) {
                int[] furnace = readFurnaceData((class_1720) menu);
                progress = furnace[0];
                aux = furnace[1];
            } else if (layout == HoloState.LayoutKind.CRAFTING) {
                aux = hasItem(menu, 0) ? 1 : 0;
            } else if (layout == HoloState.LayoutKind.ANVIL || layout == HoloState.LayoutKind.TRADING) {
                aux = hasItem(menu, 2) ? 1 : 0;
            }
            return new HoloState.Projection(layout, slots, uv[0], uv[1], localPulseSeq, progress, aux);
        }
        // Without a container screen, the layout comes from the player's status, and no slots are
        // sent.
        HoloState.LayoutKind fallback = HoloState.LayoutKind.defaultFor(own);
        if (fallback.isNone()) {
            return HoloState.Projection.EMPTY;
        }
        float u = 0.5F;
        float v = 0.5F;
        if (screen != null && mc.field_1729 != null && mc.method_22683() != null) {
            // Scales the raw cursor into screen units. For example, raw x 960 in a 1920-wide
            // window with a 480-wide screen gives 240, so u = 240 / 480 = 0.5. The Math.max(1, …)
            // guards keep zero sizes from dividing by zero.
            double mx = mc.field_1729.method_1603() * Math.max(1, screen.field_22789)
                    / Math.max(1, mc.method_22683().method_4480());
            double my = mc.field_1729.method_1604() * Math.max(1, screen.field_22790)
                    / Math.max(1, mc.method_22683().method_4507());
            u = HoloState.clamp01((float) (mx / Math.max(1, screen.field_22789)));
            v = HoloState.clamp01((float) (my / Math.max(1, screen.field_22790)));
        }
        // aux is 1 only for the TYPING layout while the activity is COMMAND.
        int aux = fallback == HoloState.LayoutKind.TYPING && own.activity() == Activity.COMMAND ? 1 : 0;
        return new HoloState.Projection(fallback, new byte[0], u, v, localPulseSeq, 0, aux);
    }
    /**
     * The first matching instanceof decides, so the order matters. Unknown menu types fall back to
     * the status layout, and to GENERIC_PANEL when that layout is none.
     */
    private static HoloState.LayoutKind detectContainerLayout(class_1703 menu, PlayerStatus own) {
        if (menu instanceof class_1723) {
            return HoloState.LayoutKind.INVENTORY;
        }
        if (menu instanceof class_1707) {
            // Splits class_1707 menus by slot count. For example, 90 slots give CONTAINER_54 and
            // 63 give CONTAINER_27.
            return menu.field_7761.size() >= 80
                    ? HoloState.LayoutKind.CONTAINER_54
                    : HoloState.LayoutKind.CONTAINER_27;
        }
        if (menu instanceof class_1733) {
            return HoloState.LayoutKind.CONTAINER_27;
        }
        if (menu instanceof class_1714) {
            return HoloState.LayoutKind.CRAFTING;
        }
        if (menu instanceof class_1720) {
            return HoloState.LayoutKind.FURNACE;
        }
        if (menu instanceof class_1718) {
            return HoloState.LayoutKind.ENCHANTING;
        }
        if (menu instanceof class_1706) {
            return HoloState.LayoutKind.ANVIL;
        }
        if (menu instanceof class_1728) {
            return HoloState.LayoutKind.TRADING;
        }
        HoloState.LayoutKind fromStatus = HoloState.LayoutKind.defaultFor(own);
        return fromStatus.isNone() ? HoloState.LayoutKind.GENERIC_PANEL : fromStatus;
    }
    private static boolean hasItem(class_1703 menu, int index) {
        // The range check lets callers probe fixed indices on menus of any size without an
        // IndexOutOfBoundsException.
        if (index < 0 || index >= menu.field_7761.size()) {
            return false;
        }
        class_1735 slot = menu.field_7761.get(index);
        return slot != null && !slot.method_7677().method_7960();
    }
    // Slot codes: 0 empty, 1 plain stackable, 2 other item, 3 glinting, 4 full stack
    private static int encodeSlotState(class_1735 slot, class_1799 stack) {
        // The checks run in order: empty gives 0, glint gives 3 even when the stack is full, then
        // full gives 4, then the plain test. A null slot assumes a maximum of 64.
        if (stack == null || stack.method_7960()) {
            return 0;
        }
        if (stack.method_7942()) {
            return 3;
        }
        int maxStack = slot == null ? 64 : slot.method_7676(stack);
        // A stack is full only if it is stackable and its maximum exceeds 1. For example, 64 of an
        // item whose maximum is 64 gives 4, while 63 falls through to 1 or 2.
        if (stack.method_7946() && maxStack > 1 && stack.method_7947() >= maxStack) {
            return 4;
        }
        if (!stack.method_7963() && !stack.method_7986() && stack.method_7946()) {
            return 1;
        }
        return 2;
    }
    /**
     * Maps the mouse to 0..1 across the container rectangle {left, top, width, height}, or across
     * a tighter box around the interactive slots.
     */
    private static float[] computeContainerCursorUv(class_310 mc, class_465<?> screen, class_1703 menu,
                                                    int[] bounds, int maxInteractive) {
        if (mc.field_1729 == null || mc.method_22683() == null) {
            return new float[] { 0.5F, 0.5F };
        }
        double mx = mc.field_1729.method_1603() * Math.max(1, screen.field_22789)
                / Math.max(1, mc.method_22683().method_4480());
        double my = mc.field_1729.method_1604() * Math.max(1, screen.field_22790)
                / Math.max(1, mc.method_22683().method_4507());
        double x0 = bounds[0];
        double y0 = bounds[1];
        double x1 = x0 + Math.max(1, bounds[2]);
        double y1 = y0 + Math.max(1, bounds[3]);
        // Narrow the area to the interactive slots when at least two are present
        if (maxInteractive >= 1 && !menu.field_7761.isEmpty()) {
            int limit = Math.min(maxInteractive + 1, menu.field_7761.size());
            int minSx = Integer.MAX_VALUE;
            int minSy = Integer.MAX_VALUE;
            int maxSx = Integer.MIN_VALUE;
            int maxSy = Integer.MIN_VALUE;
            int count = 0;
            for (int i = 0; i < limit; i++) {
                class_1735 slot = menu.field_7761.get(i);
                if (slot == null) {
                    continue;
                }
                minSx = Math.min(minSx, slot.field_7873);
                minSy = Math.min(minSy, slot.field_7872);
                maxSx = Math.max(maxSx, slot.field_7873 + 16);
                maxSy = Math.max(maxSy, slot.field_7872 + 16);
                count++;
            }
            // Needs at least two non-null slots and a positive extent. Otherwise the full bounds
            // stay in use.
            if (count >= 2 && maxSx > minSx && maxSy > minSy) {
                x0 = bounds[0] + minSx - 8.0;
                y0 = bounds[1] + minSy - 8.0;
                x1 = bounds[0] + maxSx + 8.0;
                y1 = bounds[1] + maxSy + 8.0;
            }
        }
        // The minimum span of 1.0 avoids division by zero, and clamping pins positions outside the
        // box to the edges.
        float u = HoloState.clamp01((float) ((mx - x0) / Math.max(1.0, x1 - x0)));
        float v = HoloState.clamp01((float) ((my - y0) / Math.max(1.0, y1 - y0)));
        return new float[] { u, v };
    }
    /**
     * Returns {left, top, width, height}, with a null screen giving 176×166 at the origin.
     */
    public static int[] containerBounds(class_465<?> screen) {
        if (screen == null) {
            return new int[] {0, 0, 176, 166};
        }
        int width = readIntField(BOUNDS_FIELDS.imageWidth, screen);
        int height = readIntField(BOUNDS_FIELDS.imageHeight, screen);
        // A failed read returns Integer.MIN_VALUE, which is also non-positive, so missing sizes
        // fall back to the slot-based estimate.
        if (width <= 0 || height <= 0) {
            int[] slotExtent = estimateSizeFromSlots(screen.method_17577());
            if (width <= 0) {
                width = slotExtent[0];
            }
            if (height <= 0) {
                height = slotExtent[1];
            }
        }
        int left = readIntField(BOUNDS_FIELDS.leftPos, screen);
        int top = readIntField(BOUNDS_FIELDS.topPos, screen);
        // A missing position is centered on the screen. For example, screen width 480 and width
        // 176 give left = 152.
        if (left == Integer.MIN_VALUE) {
            left = (screen.field_22789 - width) / 2;
        }
        if (top == Integer.MIN_VALUE) {
            top = (screen.field_22790 - height) / 2;
        }
        return new int[] { left, top, width, height };
    }
    /**
     * Returns the top-left screen pixel of a slot's 16 px square. It returns null for indices
     * outside the menu or beyond the layout's interactive range.
     */
    public static int[] slotScreenCoords(class_465<?> screen, int holoSlotIndex) {
        if (screen == null || holoSlotIndex < 0) {
            return null;
        }
        class_1703 menu = screen.method_17577();
        if (menu == null || holoSlotIndex >= menu.field_7761.size()) {
            return null;
        }
        // PlayerStatus.NONE keeps the player's status from influencing layout detection here.
        HoloState.LayoutKind layout = detectContainerLayout(menu, PlayerStatus.NONE);
        int limit = HoloGeometry.maxInteractiveSlot(layout);
        if (limit < 0 || holoSlotIndex > limit) {
            return null;
        }
        class_1735 slot = menu.field_7761.get(holoSlotIndex);
        if (slot == null) {
            return null;
        }
        int[] bounds = containerBounds(screen);
        return new int[] { bounds[0] + slot.field_7873, bounds[1] + slot.field_7872 };
    }
    /**
     * A KNOCK_AFK event produces the knock text. Every other action produces the ping banner
     * naming the event's ghost item.
     */
    public static class_2561 pingBannerComponent(class_310 mc, HoloState.Event event) {
        String senderName = ClientSide.playerName(mc, event.sender());
        if (event.action() == HoloState.Action.KNOCK_AFK) {
            return StatusText.holoKnockReceived(senderName);
        }
        return StatusText.holoPingBanner(senderName, event.ghostItemDescId());
    }
    /**
     * Returns {x, y, w, h} for a 16 px tall banner centered over the container, 4 px above its top
     * edge, and kept 4 px inside the screen.
     */
    public static int[] bannerGeometry(class_465<?> screen, int textWidth) {
        int[] bounds = containerBounds(screen);
        // For example, text 100 px wide gives w = 118. With left 152 and width 176, centerX is 240
        // and x = 181. With top 40, y = 20.
        int w = Math.max(96, textWidth + 18);
        int h = 16;
        int centerX = bounds[0] + bounds[2] / 2;
        int x = Math.max(4, Math.min(screen.field_22789 - w - 4, centerX - w / 2));
        int y = Math.max(4, bounds[1] - h - 4);
        return new int[] { x, y, w, h };
    }
    /**
     * Receives a rectangle by corner coordinates plus a packed ARGB color.
     */
    public interface RectIntSink {
        void fill(int x0, int y0, int x1, int y1, int argb);
    }
    /**
     * Draws nothing outside 0 ≤ ageMs < 4000. Alpha fades over the last 600 ms, so age 3700 leaves
     * 300 ms and a fade of 0.5.
     */
    public static void drawSlotPingRects(RectIntSink sink, int sx, int sy, int accentRgb, long ageMs) {
        if (sink == null || ageMs < 0L || ageMs >= 4000L) {
            return;
        }
        float fade = 1.0F;
        long remain = 4000L - ageMs;
        if (remain < 600L) {
            fade = Math.max(0.0F, remain / 600.0F);
        }
        // The pulse oscillates between 0.3 and 1.0 with a period of about 571 ms (2π / 0.011). It
        // scales only the tint and the ring, so the corners fade but do not flicker.
        float pulse = 0.65F + 0.35F * (float) Math.sin(ageMs * 0.011D);
        int tintAlpha = HoloState.clampByte(Math.round(34.0F * fade * pulse));
        int ringAlpha = HoloState.clampByte(Math.round(230.0F * fade * pulse));
        int cornerAlpha = HoloState.clampByte(Math.round(255.0F * fade));
        int tint = (tintAlpha << 24) | (accentRgb & 0x00FFFFFF);
        int ring = (ringAlpha << 24) | (accentRgb & 0x00FFFFFF);
        int bright = (cornerAlpha << 24) | brightenRgb(accentRgb);
        // Draws a translucent fill over the 16 px slot, then a 2 px ring around it, then
        // one-pixel-thick, five-pixel-long brightened corner brackets just outside the ring.
        sink.fill(sx, sy, sx + 16, sy + 16, tint);
        sink.fill(sx - 2, sy - 2, sx + 18, sy, ring);
        sink.fill(sx - 2, sy + 16, sx + 18, sy + 18, ring);
        sink.fill(sx - 2, sy, sx, sy + 16, ring);
        sink.fill(sx + 16, sy, sx + 18, sy + 16, ring);
        sink.fill(sx - 3, sy - 3, sx + 2, sy - 2, bright);
        sink.fill(sx - 3, sy - 3, sx - 2, sy + 2, bright);
        sink.fill(sx + 14, sy - 3, sx + 19, sy - 2, bright);
        sink.fill(sx + 18, sy - 3, sx + 19, sy + 2, bright);
        sink.fill(sx - 3, sy + 18, sx + 2, sy + 19, bright);
        sink.fill(sx - 3, sy + 14, sx - 2, sy + 19, bright);
        sink.fill(sx + 14, sy + 18, sx + 19, sy + 19, bright);
        sink.fill(sx + 18, sy + 14, sx + 19, sy + 19, bright);
        // Expanding ripple outline during the first moments of the ping
        if (ageMs < 650L) {
            float t = ageMs / 650.0F;
            int expand = Math.round(t * 7.0F);
            int rAlpha = HoloState.clampByte(Math.round((1.0F - t) * 190.0F * fade));
            int ripple = (rAlpha << 24) | (bright & 0x00FFFFFF);
            int x0 = sx - 2 - expand;
            int y0 = sy - 2 - expand;
            int x1 = sx + 18 + expand;
            int y1 = sy + 18 + expand;
            sink.fill(x0, y0, x1, y0 + 1, ripple);
            sink.fill(x0, y1 - 1, x1, y1, ripple);
            sink.fill(x0, y0 + 1, x0 + 1, y1 - 1, ripple);
            sink.fill(x1 - 1, y0 + 1, x1, y1 - 1, ripple);
        }
    }
    /**
     * Uses the same lifetime and fade as the slot ping. It draws a dark translucent background, a
     * 2 px accent strip on top, and 1 px dimmer accent lines on the sides and bottom.
     */
    public static void drawBannerBox(RectIntSink sink, int x, int y, int w, int h, int accentRgb, long ageMs) {
        if (sink == null || ageMs < 0L || ageMs >= 4000L) {
            return;
        }
        float fade = 1.0F;
        long remain = 4000L - ageMs;
        if (remain < 600L) {
            fade = Math.max(0.0F, remain / 600.0F);
        }
        int bgAlpha = HoloState.clampByte(Math.round(216.0F * fade));
        int borderAlpha = HoloState.clampByte(Math.round(235.0F * fade));
        int bg = (bgAlpha << 24) | 0x10141D;
        int accent = (borderAlpha << 24) | (accentRgb & 0x00FFFFFF);
        int dimBorder = (HoloState.clampByte(Math.round(130.0F * fade)) << 24) | (accentRgb & 0x00FFFFFF);
        sink.fill(x, y, x + w, y + h, bg);
        sink.fill(x, y, x + w, y + 2, accent);
        sink.fill(x, y + h - 1, x + w, y + h, dimBorder);
        sink.fill(x, y + 2, x + 1, y + h - 1, dimBorder);
        sink.fill(x + w - 1, y + 2, x + w, y + h - 1, dimBorder);
    }
    /**
     * Unlike the drawing methods, this does not reject ages outside the lifetime. Alpha never
     * drops below 8. For example, age 3900 gives a fade of 1/6 and an alpha of 43.
     */
    public static int fadeTextColor(int rgb, long ageMs) {
        long remain = 4000L - ageMs;
        float fade = remain < 600L ? Math.max(0.0F, remain / 600.0F) : 1.0F;
        int a = Math.max(8, HoloState.clampByte(Math.round(255.0F * fade)));
        return (a << 24) | (rgb & 0x00FFFFFF);
    }
    /**
     * Adds 55 to each channel with a cap at 255. For example, 0x40A0F0 becomes 0x77D7FF.
     */
    private static int brightenRgb(int rgb) {
        int r = Math.min(255, ((rgb >>> 16) & 0xFF) + 55);
        int g = Math.min(255, ((rgb >>> 8) & 0xFF) + 55);
        int b = Math.min(255, (rgb & 0xFF) + 55);
        return (r << 16) | (g << 8) | b;
    }
    /**
     * Estimates the size from the farthest slot origin plus 25 px, never below 176×166. For
     * example, maxX 152 gives width 177.
     */
    private static int[] estimateSizeFromSlots(class_1703 menu) {
        if (menu == null || menu.field_7761.isEmpty()) {
            return new int[] {176, 166};
        }
        int maxX = 0;
        int maxY = 0;
        for (int i = 0; i < menu.field_7761.size(); i++) {
            class_1735 slot = menu.field_7761.get(i);
            if (slot == null) {
                continue;
            }
            maxX = Math.max(maxX, slot.field_7873);
            maxY = Math.max(maxY, slot.field_7872);
        }
        int w = Math.max(176, maxX + 18 + 7);
        int h = Math.max(166, maxY + 18 + 7);
        return new int[] { w, h };
    }
    /**
     * Integer.MIN_VALUE is the shared sentinel for a missing field or a failed read.
     * IllegalAccessException is one of the ReflectiveOperationException subtypes caught here.
     */
    private static int readIntField(Field field, Object target) {
        if (field == null || target == null) {
            return Integer.MIN_VALUE;
        }
        try {
            return field.getInt(target);
        } catch (ReflectiveOperationException ignored) {
            return Integer.MIN_VALUE;
        }
    }
    /**
     * Returns {progress, burn}, each scaled to 0..255. Fewer than four data values, a wrong field
     * type or a failed read all give {0, 0}.
     */
    private static int[] readFurnaceData(class_1720 menu) {
        if (FURNACE_DATA_FIELD == null || menu == null) {
            return new int[] {0, 0};
        }
        try {
            Object obj = FURNACE_DATA_FIELD.get(menu);
            if (!(obj instanceof class_3913)) {
                return new int[] {0, 0};
            }
            class_3913 data = (class_3913) obj;
            if (data.method_17389() < 4) {
                return new int[] {0, 0};
            }
            int litTime = Math.max(0, data.method_17390(0));
            int litDuration = Math.max(0, data.method_17390(1));
            int cookProgress = Math.max(0, data.method_17390(2));
            int cookTotal = Math.max(0, data.method_17390(3));
            // For example, cookProgress 100 of cookTotal 200 gives round(127.5) = 128.
            int progress = cookTotal > 0 ? HoloState.clampByte(Math.round(cookProgress * 255.0F / cookTotal)) : 0;
            // When the duration is zero but lit time remains, burn uses the fixed value 180.
            int burn = litDuration > 0
                    ? HoloState.clampByte(Math.round(litTime * 255.0F / litDuration))
                    : (litTime > 0 ? 180 : 0);
            return new int[] { progress, burn };
        } catch (ReflectiveOperationException ignored) {
            return new int[] {0, 0};
        }
    }
    /**
     * Picks the first declared field whose type is class_3913 or a subtype, and makes it
     * accessible.
     */
    private static Field findFurnaceDataField() {
        for (Field f : class_1720.class.getDeclaredFields()) {
            if (class_3913.class.isAssignableFrom(f.getType())) {
                f.setAccessible(true);
                return f;
            }
        }
        return null;
    }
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
    private static BoundsFields resolveBoundsFields() {
        Field left = null;
        Field top = null;
        Field w = null;
        Field h = null;
        // Walks from class_465 up to, but not including, class_437. Only non-static int fields are
        // considered, and the first field found for each name wins, so a subclass field shadows
        // one in a superclass.
        for (Class<?> cls = class_465.class; cls != null && cls != class_437.class; cls = cls.getSuperclass()) {
            for (Field f : cls.getDeclaredFields()) {
                if (f.getType() != int.class || Modifier.isStatic(f.getModifiers())) {
                    continue;
                }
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
        }
        // When the fields are not found by name, pick them by declaration order
        if (left == null || top == null || w == null || h == null) {
            // Candidates come only from class_465 itself and must be non-static, non-final, and
            // protected or public ints, in getDeclaredFields order. Only entries still null are
            // filled, and any other candidate count leaves them null.
            List<Field> ints = new ArrayList<Field>();
            for (Field f : class_465.class.getDeclaredFields()) {
                int mod = f.getModifiers();
                if (f.getType() != int.class || Modifier.isStatic(mod)) {
                    continue;
                }
                if (!Modifier.isProtected(mod) && !Modifier.isPublic(mod)) {
                    continue;
                }
                if (Modifier.isFinal(mod)) {
                    continue;
                }
                f.setAccessible(true);
                ints.add(f);
            }
            if (ints.size() >= 8) {
                if (w == null) {
                    w = ints.get(0);
                }
                if (h == null) {
                    h = ints.get(1);
                }
                if (left == null) {
                    left = ints.get(6);
                }
                if (top == null) {
                    top = ints.get(7);
                }
            } else if (ints.size() == 6) {
                if (left == null) {
                    left = ints.get(4);
                }
                if (top == null) {
                    top = ints.get(5);
                }
            }
        }
        return new BoundsFields(left, top, w, h);
    }
}
