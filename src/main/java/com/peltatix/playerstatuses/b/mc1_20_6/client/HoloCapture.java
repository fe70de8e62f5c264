/*
 * Turns the local client's open screen into a HoloState.Projection each tick, and paints ping
 * highlights and banners. capture() picks a layout from the menu's class, or from the player's
 * status when no container is open. It encodes up to 54 slots at one byte each, maps the mouse
 * onto the slot area as u/v in 0..1, and adds a press counter plus furnace or slot-occupancy
 * values. Panel geometry comes from reflected fields resolved once at class load, with slot-extent
 * and centering fallbacks, and containerBounds feeds the cursor mapping, slotScreenCoords and
 * bannerGeometry. Press state is static and shared, so capture should run once per tick;
 * resetPulse clears it. The draw methods derive alpha from an age in milliseconds and emit
 * rectangles through a caller-supplied RectIntSink.
 */
package com.peltatix.playerstatuses.b.mc1_20_6.client;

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
 * Client-only container observation for holographic avatar projection.
 *
 * For containers it captures the live screen into a compact one-byte-per-slot
 * grid, together with the cursor position, a click pulse counter and live
 * furnace progress. Reflective reads are defensive: a container whose fields
 * cannot be read degrades to fallback values rather than breaking.
 */
public final class HoloCapture {
    /**
     * Resolved once during class initialization. It is null when class_1720 declares no field
     * assignable to class_3913, and readFurnaceData then always returns zeros.
     */
    private static final Field FURNACE_DATA_FIELD = findFurnaceDataField();
    /**
     * Also resolved at class load. Any of its four fields may be null, and readIntField turns that
     * into Integer.MIN_VALUE so containerBounds uses its fallbacks.
     */
    private static final BoundsFields BOUNDS_FIELDS = resolveBoundsFields();

    /**
     * Button state from the previous capture call, so only an up-to-down transition counts as a
     * press.
     */
    private static boolean lastMouseDown;
    /**
     * Sent in every projection so receivers can notice a new press; the mask wraps it from 65535
     * back to 0.
     */
    private static int localPulseSeq;

    private HoloCapture() {
    }

    /** Resets the click edge-detection state. */
    public static void resetPulse() {
        // Both are cleared together, so the first press after a reset counts as a new edge and
        // numbering restarts at 0.
        lastMouseDown = false;
        localPulseSeq = 0;
    }

    /**
     * The item the local player is actively holding, sanitized for transmission.
     * Empty for empty-handed players.
     */
    public static String heldGhostHint(class_746 player) {
        if (player == null) {
            return "";
        }
        class_1799 held = player.method_6047();
        if (held == null || held.method_7960()) {
            return "";
        }
        // The hint is built from the stack's item rather than the stack itself, so the count is
        // not part of it, and it passes through HoloState.sanitizeDescId before being returned.
        return HoloState.sanitizeDescId(held.method_7909().method_7876());
    }

    /**
     * Observes the live local screen this tick. While a container is open the
     * payload carries its layout plus a compact slot grid (when requested) and
     * the current click pulse; with no container it carries the status-derived
     * layout fallback. Returns {@link HoloState.Projection#EMPTY} when nothing
     * is projectable.
     */
    public static HoloState.Projection capture(class_310 mc, PlayerStatus own, boolean includeSlots) {
        if (mc == null || mc.field_1724 == null || own == null) {
            return HoloState.Projection.EMPTY;
        }
        class_437 screen = ClientAccess.screen(mc);
        // Presses only count while some screen is open; with no screen mouseDown is false, so a
        // button held while a screen opens counts once it is seen down.
        boolean mouseDown = screen != null && mc.field_1729 != null
                && (mc.field_1729.method_1608() || mc.field_1729.method_1609());
        // Counts edges, not held ticks: the states down, down, up, down over four ticks raise the
        // counter by 2.
        if (mouseDown && !lastMouseDown) {
            localPulseSeq = (localPulseSeq + 1) & 0xFFFF;
        }
        // Stored before any of the container branch's early returns, so a later EMPTY result
        // cannot make the next tick see a stale edge.
        lastMouseDown = mouseDown;
        if (screen instanceof class_465<?> container) {
            class_1703 menu = container.method_17577();
            if (menu == null) {
                return HoloState.Projection.EMPTY;
            }
            HoloState.LayoutKind layout = detectContainerLayout(menu, own);
            // A none layout returns EMPTY before any slot, bounds or cursor work is done.
            if (layout.isNone()) {
                return HoloState.Projection.EMPTY;
            }
            int[] bounds = containerBounds(container);
            // A negative maxSlot from HoloGeometry means the layout has no interactive slots, and
            // slotLimit then becomes 0.
            int maxSlot = HoloGeometry.maxInteractiveSlot(layout);
            // slotLimit is capped three ways. For example, maxSlot 26 in a 63-slot menu gives
            // min(27, min(54, 63)) = 27, and any menu is cut at 54 bytes.
            int slotLimit = Math.min(Math.max(0, maxSlot + 1),
                    Math.min(54, menu.field_7761.size()));
            byte[] slots;
            // When slots are not requested, an empty array is sent rather than null, and the
            // layout, cursor and pulse are still filled in.
            if (includeSlots && maxSlot >= 0 && slotLimit > 0) {
                slots = new byte[slotLimit];
                for (int i = 0; i < slotLimit; i++) {
                    class_1735 slot = menu.field_7761.get(i);
                    // A null slot entry is encoded against class_1799.field_8037 instead of being
                    // dereferenced.
                    class_1799 stack = slot == null ? class_1799.field_8037 : slot.method_7677();
                    // encodeSlotState returns 0 to 4, so the narrowing cast loses nothing.
                    slots[i] = (byte) encodeSlotState(slot, stack);
                }
            } else {
                slots = new byte[0];
            }
            float[] uv = computeContainerCursorUv(mc, container, menu, bounds, maxSlot);
            int progress = 0;
            int aux = 0;
            // The furnace branch is chosen by the menu's class, not by the layout, and it fills
            // both progress and aux with 0-255 values.
            if (menu instanceof class_1720) {
                int[] furnace = readFurnaceData((class_1720) (Object) menu);
                progress = furnace[0];
                aux = furnace[1];
            } else if (layout == HoloState.LayoutKind.CRAFTING) {
                // For CRAFTING aux flags slot 0, and for ANVIL or TRADING it flags slot 2; the
                // value is 1 when that slot holds an item and 0 when it is empty or missing.
                aux = hasItem(menu, 0) ? 1 : 0;
            } else if (layout == HoloState.LayoutKind.ANVIL || layout == HoloState.LayoutKind.TRADING) {
                aux = hasItem(menu, 2) ? 1 : 0;
            }
            return new HoloState.Projection(layout, slots, uv[0], uv[1], localPulseSeq, progress, aux);
        }
        // No container: layout derived from the player's status.
        HoloState.LayoutKind fallback = HoloState.LayoutKind.defaultFor(own);
        if (fallback.isNone()) {
            return HoloState.Projection.EMPTY;
        }
        float u = 0.5f;
        float v = 0.5f;
        if (screen != null && mc.field_1729 != null && mc.method_22683() != null) {
            // Window pixels are scaled to screen units and then divided by the screen size again,
            // so u is effectively the raw x over method_4480. For example, x 960 in a 1920-wide
            // window gives 0.5. The Math.max(1, ...) guards prevent division by zero.
            double mx = mc.field_1729.method_1603() * Math.max(1, screen.field_22789)
                    / Math.max(1, mc.method_22683().method_4480());
            double my = mc.field_1729.method_1604() * Math.max(1, screen.field_22790)
                    / Math.max(1, mc.method_22683().method_4507());
            u = HoloState.clamp01((float) (mx / Math.max(1, screen.field_22789)));
            v = HoloState.clamp01((float) (my / Math.max(1, screen.field_22790)));
        }
        // aux is 1 only for the TYPING layout while the activity is COMMAND; every other fallback
        // sends 0.
        int aux = fallback == HoloState.LayoutKind.TYPING && own.activity() == Activity.COMMAND ? 1 : 0;
        return new HoloState.Projection(fallback, new byte[0], u, v, localPulseSeq, 0, aux);
    }

    /**
     * Maps the menu's class to a layout. A class_1707 menu with 80 or more slots, such as 90, gets
     * CONTAINER_54, while one with 63 gets CONTAINER_27.
     */
    private static HoloState.LayoutKind detectContainerLayout(class_1703 menu, PlayerStatus own) {
        if (menu instanceof class_1723) {
            return HoloState.LayoutKind.INVENTORY;
        }
        if (menu instanceof class_1707) {
            return menu.field_7761.size() >= 80 ? HoloState.LayoutKind.CONTAINER_54
                    : HoloState.LayoutKind.CONTAINER_27;
        }
        if (menu instanceof class_1733) {
            return HoloState.LayoutKind.CONTAINER_27; // shulker box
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
        // Unknown menu: use the status-derived layout if there is one,
        // otherwise the generic panel.
        HoloState.LayoutKind fromStatus = HoloState.LayoutKind.defaultFor(own);
        // Passing the status in lets an unrecognized menu reuse the same layout the no-container
        // path would choose.
        return fromStatus.isNone() ? HoloState.LayoutKind.GENERIC_PANEL : fromStatus;
    }

    private static boolean hasItem(class_1703 menu, int index) {
        // An out-of-range index reports no item instead of throwing, so callers can probe fixed
        // indexes on any menu.
        if (index < 0 || index >= menu.field_7761.size()) {
            return false;
        }
        class_1735 slot = menu.field_7761.get(index);
        return slot != null && !slot.method_7677().method_7960();
    }

    /** Slot state code: 0 empty, 1 stackable, 2 other item, 3 enchanted, 4 full stack. */
    private static int encodeSlotState(class_1735 slot, class_1799 stack) {
        if (stack == null || stack.method_7960()) {
            return 0;
        }
        // This check comes before the full-stack test, so an enchanted stack encodes as 3 even
        // when it is full.
        if (stack.method_7942()) {
            return 3;
        }
        // The slot's own limit for this stack is used when there is a slot; with no slot, 64 is
        // assumed.
        int maxStack = slot == null ? 64 : slot.method_7676(stack);
        // A 64-of-64 stack gives 4, while 63 falls through. maxStack > 1 means a stack whose limit
        // is 1 never encodes as 4.
        if (stack.method_7946() && maxStack > 1 && stack.method_7947() >= maxStack) {
            return 4;
        }
        // These two checks send matching stacks to 2 before the stackable test can give them 1.
        if (stack.method_7963() || stack.method_7986()) {
            return 2;
        }
        if (stack.method_7946()) {
            return 1;
        }
        // Anything not matched above, including non-stackable items, also encodes as 2.
        return 2;
    }

    /**
     * Cursor position mapped onto the container's interactive-slot extent with
     * an 8-pixel margin. Falls back to the panel bounds when fewer than two
     * slots are found, and to the center when the mouse is unavailable.
     */
    private static float[] computeContainerCursorUv(class_310 mc, class_465<?> screen, class_1703 menu,
                                                    int[] bounds, int maxInteractive) {
        // Without a mouse or window there is no position to map, so the cursor sits at the center.
        if (mc.field_1729 == null || mc.method_22683() == null) {
            return new float[]{0.5f, 0.5f};
        }
        double mx = mc.field_1729.method_1603() * Math.max(1, screen.field_22789)
                / Math.max(1, mc.method_22683().method_4480());
        double my = mc.field_1729.method_1604() * Math.max(1, screen.field_22790)
                / Math.max(1, mc.method_22683().method_4507());
        // The default extent is the whole panel, with width and height forced to at least 1 so the
        // later division stays finite.
        double x0 = bounds[0];
        double y0 = bounds[1];
        double x1 = x0 + Math.max(1, bounds[2]);
        double y1 = y0 + Math.max(1, bounds[3]);
        // maxInteractive >= 1 means at least two slot indices are scanned, which the count >= 2
        // check below needs.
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
                // Slot positions are relative to the panel origin, and each slot is treated as 16
                // pixels square.
                maxSx = Math.max(maxSx, slot.field_7873 + 16);
                maxSy = Math.max(maxSy, slot.field_7872 + 16);
                count++;
            }
            // Example: minSx 8, maxSx 168 and panel left 100 give x0 = 100 and x1 = 276, so a
            // mouse x of 188 maps to u = 88/176 = 0.5.
            if (count >= 2 && maxSx > minSx && maxSy > minSy) {
                x0 = bounds[0] + minSx - 8.0;
                y0 = bounds[1] + minSy - 8.0;
                x1 = bounds[0] + maxSx + 8.0;
                y1 = bounds[1] + maxSy + 8.0;
            }
        }
        // Clamping pins a cursor outside the slot area to the nearest edge, 0 or 1.
        float u = HoloState.clamp01((float) ((mx - x0) / Math.max(1.0, x1 - x0)));
        float v = HoloState.clamp01((float) ((my - y0) / Math.max(1.0, y1 - y0)));
        return new float[]{u, v};
    }

    /** {@code [leftPos, topPos, imageWidth, imageHeight]} of the open container screen,
     *  via field resolution with a slot-extent and centering fallback. */
    public static int[] containerBounds(class_465<?> screen) {
        // A null screen gets a 176x166 panel at the origin, the same size as
        // estimateSizeFromSlots' default.
        if (screen == null) {
            return new int[]{0, 0, 176, 166};
        }
        // An unresolved field reads as Integer.MIN_VALUE, which is <= 0, so it falls into the
        // slot-based estimate below.
        int width = readIntField(BOUNDS_FIELDS.imageWidth, screen);
        int height = readIntField(BOUNDS_FIELDS.imageHeight, screen);
        if (width <= 0 || height <= 0) {
            // The estimate is computed once, and it only replaces the dimension that could not be
            // read.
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
        // Only the sentinel triggers centering, so a real position of 0 or below is kept. For
        // example, screen width 320 and panel width 176 give left 72.
        if (left == Integer.MIN_VALUE) {
            left = (screen.field_22789 - width) / 2;
        }
        if (top == Integer.MIN_VALUE) {
            top = (screen.field_22790 - height) / 2;
        }
        return new int[]{left, top, width, height};
    }

    /**
     * Screen-space origin for one holo slot, or null when the slot index is
     * outside the open menu's interactive range as given by
     * {@link HoloGeometry#maxInteractiveSlot}.
     */
    public static int[] slotScreenCoords(class_465<?> screen, int holoSlotIndex) {
        // Every failure returns null, so callers must check the result before indexing it.
        if (screen == null || holoSlotIndex < 0) {
            return null;
        }
        class_1703 menu = screen.method_17577();
        if (menu == null || holoSlotIndex >= menu.field_7761.size()) {
            return null;
        }
        // PlayerStatus.NONE is passed, so the layout depends on the menu class and on what
        // defaultFor gives for NONE, not on the local player's status.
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
        // Slot offsets are added to the panel origin, the same frame computeContainerCursorUv
        // uses.
        return new int[]{bounds[0] + slot.field_7873, bounds[1] + slot.field_7872};
    }

    // ------------------------------------------------------------------
    // Ping-banner styling. Rect emission goes through RectIntSink so callers
    // supply their own fill primitive.
    // ------------------------------------------------------------------

    /** Minimal fill primitive the banner painters need. */
    public interface RectIntSink {
        /**
         * Receives the corners (x1,y1) and (x2,y2) and an ARGB color with alpha in the top byte,
         * as the painters below build it.
         */
        void fill(int x1, int y1, int x2, int y2, int color);
    }

    /**
     * Slot-ping cell frame over the slot at {@code (sx,sy)}: soft pulsing accent
     * fill, 2px border and brighter corner ticks, fading out over the last 600ms.
     * No-op outside the {@code [0,4000)} ms window.
     */
    public static void drawSlotPingRects(RectIntSink sink, int sx, int sy, int accentRgb, long ageMs) {
        if (sink == null || ageMs < 0L || ageMs >= 4000L) {
            return;
        }
        float fade = 1.0f;
        // Fade is linear over the final 600 ms. For example, ageMs 3700 leaves remain 300 and
        // gives fade 0.5.
        long remain = 4000L - ageMs;
        if (remain < 600L) {
            fade = Math.max(0.0f, remain / 600.0f);
        }
        // pulse swings between 0.3 and 1.0; at 0.011 rad per ms one cycle takes about 571 ms.
        float pulse = 0.65f + 0.35f * (float) Math.sin(ageMs * 0.011);
        // clampByte keeps each alpha within 0-255 before it is shifted into the top byte.
        int tintAlpha = HoloState.clampByte(Math.round(34 * fade * pulse));
        int ringAlpha = HoloState.clampByte(Math.round(230 * fade * pulse));
        // Corner ticks fade but do not pulse, so they stay steady while the fill and ring breathe.
        int cornerAlpha = HoloState.clampByte(Math.round(255 * fade));
        int tint = (tintAlpha << 24) | (accentRgb & 0xFFFFFF);
        int ring = (ringAlpha << 24) | (accentRgb & 0xFFFFFF);
        int bright = (cornerAlpha << 24) | brightenRgb(accentRgb);

        // The tint covers the 16x16 cell, and the four ring strips surround it 2 px wide from sx-2
        // to sx+18 without overlapping the cell.
        sink.fill(sx, sy, sx + 16, sy + 16, tint);
        sink.fill(sx - 2, sy - 2, sx + 18, sy, ring);
        sink.fill(sx - 2, sy + 16, sx + 18, sy + 18, ring);
        sink.fill(sx - 2, sy, sx, sy + 16, ring);
        sink.fill(sx + 16, sy, sx + 18, sy + 16, ring);
        // Extra-bright outer corner ticks for a "glowing" selection frame.
        sink.fill(sx - 3, sy - 3, sx + 2, sy - 2, bright);
        sink.fill(sx - 3, sy - 3, sx - 2, sy + 2, bright);
        sink.fill(sx + 14, sy - 3, sx + 19, sy - 2, bright);
        sink.fill(sx + 18, sy - 3, sx + 19, sy + 2, bright);
        sink.fill(sx - 3, sy + 18, sx + 2, sy + 19, bright);
        sink.fill(sx - 3, sy + 14, sx - 2, sy + 19, bright);
        sink.fill(sx + 14, sy + 18, sx + 19, sy + 19, bright);
        sink.fill(sx + 18, sy + 14, sx + 19, sy + 19, bright);

        // First 650ms: one expanding selection pulse.
        if (ageMs < 650L) {
            float t = ageMs / 650f;
            // At ageMs 325, t is 0.5, so the outline grows round(3.5) = 4 px and its alpha is
            // round(95 * fade).
            int expand = Math.round(t * 7.0f);
            int rAlpha = HoloState.clampByte(Math.round((1f - t) * 190f * fade));
            int ripple = (rAlpha << 24) | (bright & 0xFFFFFF);
            int x0 = sx - 2 - expand, y0 = sy - 2 - expand;
            int x1 = sx + 18 + expand, y1 = sy + 18 + expand;
            // These are the four 1 px edges of the ripple rectangle; the side edges are trimmed by
            // one pixel at each end so the corners are not filled twice.
            sink.fill(x0, y0, x1, y0 + 1, ripple);
            sink.fill(x0, y1 - 1, x1, y1, ripple);
            sink.fill(x0, y0 + 1, x0 + 1, y1 - 1, ripple);
            sink.fill(x1 - 1, y0 + 1, x1, y1 - 1, ripple);
        }
    }

    /**
     * Fade-eased banner body: dark box with an accent top bar. The caller
     * supplies x/y/w/h. No-op outside the {@code [0,4000)} ms window.
     */
    public static void drawBannerBox(RectIntSink sink, int x, int y, int w, int h, int accentRgb, long ageMs) {
        if (sink == null || ageMs < 0L || ageMs >= 4000L) {
            return;
        }
        float fade = 1.0f;
        // Uses the same 600 ms linear fade as drawSlotPingRects, so the banner and the slot frame
        // vanish together.
        long remain = 4000L - ageMs;
        if (remain < 600L) {
            fade = Math.max(0.0f, remain / 600.0f);
        }
        int bgAlpha = HoloState.clampByte(Math.round(216 * fade));
        int borderAlpha = HoloState.clampByte(Math.round(235 * fade));
        // The background's color is fixed and only its alpha fades; only the borders use the
        // accent.
        int bg = (bgAlpha << 24) | 0x10141d;
        int accent = (borderAlpha << 24) | (accentRgb & 0xFFFFFF);
        int dimBorder = (HoloState.clampByte(Math.round(130 * fade)) << 24) | (accentRgb & 0xFFFFFF);

        sink.fill(x, y, x + w, y + h, bg);
        // 2px solid accent top edge + thin dimmed-accent perimeter.
        sink.fill(x, y, x + w, y + 2, accent);
        // The sides start at y+2 so they do not overlap the 2 px top bar.
        sink.fill(x, y + h - 1, x + w, y + h, dimBorder);
        sink.fill(x, y + 2, x + 1, y + h - 1, dimBorder);
        sink.fill(x + w - 1, y + 2, x + w, y + h - 1, dimBorder);
    }

    /** Banner text opacity for the fade-out window; alpha is clamped to at least 8. */
    public static int fadeTextColor(int rgb, long ageMs) {
        // There is no window check: any age of 3400 ms or less gives full alpha, and ages past
        // 4000 give a negative remain, fade 0, and then the floor of 8.
        long remain = 4000L - ageMs;
        float fade = remain < 600L
                ? Math.max(0.0f, remain / 600.0f) : 1.0f;
        int a = Math.max(8, HoloState.clampByte(Math.round(255 * fade)));
        return (a << 24) | (rgb & 0xFFFFFF);
    }

    private static int brightenRgb(int rgb) {
        // Each channel gains 55, capped at 255; for example 0x2080FF becomes 0x57B7FF.
        int r = Math.min(255, ((rgb >>> 16) & 0xFF) + 55);
        int g = Math.min(255, ((rgb >>> 8) & 0xFF) + 55);
        int b = Math.min(255, (rgb & 0xFF) + 55);
        return (r << 16) | (g << 8) | b;
    }

    /**
     * Resolve the screen-space rect for the banner for a given panel and text
     * width: horizontally centered on the container and anchored just above its
     * top edge, clamped to a 4px screen margin. Returned as {@code {x, y, w, h}}.
     */
    public static int[] bannerGeometry(class_465<?> screen, int textWidth) {
        int[] bounds = containerBounds(screen);
        // The banner is at least 96 px wide; text 100 px wide gives 118, which leaves 9 px of
        // padding on each side. The height is fixed at 16.
        int w = Math.max(96, textWidth + 18);
        int h = 16;
        int centerX = bounds[0] + bounds[2] / 2;
        // Centered on the panel, then clamped to 4 px from each screen edge. If the screen is
        // narrower than w + 8, the outer max wins and x is 4.
        int x = Math.max(4, Math.min(screen.field_22789 - w - 4, centerX - w / 2));
        // Placed 4 px above the panel's top, but never higher than y = 4, so on a panel near the
        // top edge it overlaps the panel.
        int y = Math.max(4, bounds[1] - h - 4);
        return new int[]{x, y, w, h};
    }

    /** Label painted on the banner for a ping: the knock text for AFK knocks,
     *  otherwise the ping banner with the ghost item hint. */
    public static class_2561 pingBannerComponent(class_310 mc, HoloState.Event event) {
        String senderName = ClientSide.playerName(mc, event.sender());
        // The sender's name is resolved before branching because both labels use it.
        if (event.action() == HoloState.Action.KNOCK_AFK) {
            return StatusText.holoKnockReceived(senderName);
        }
        return StatusText.holoPingBanner(senderName, event.ghostItemDescId());
    }

    private static int[] estimateSizeFromSlots(class_1703 menu) {
        // A null or slot-less menu gets the default 176x166 size.
        if (menu == null || menu.field_7761.isEmpty()) {
            return new int[]{176, 166};
        }
        int maxX = 0;
        int maxY = 0;
        for (int i = 0; i < menu.field_7761.size(); i++) {
            class_1735 slot = menu.field_7761.get(i);
            if (slot != null) {
                maxX = Math.max(maxX, slot.field_7873);
                maxY = Math.max(maxY, slot.field_7872);
            }
        }
        // The size is the farthest slot position plus 18 and a 7 px margin, never below 176x166.
        // For example, maxX 152 gives width 177.
        int w = Math.max(176, maxX + 18 + 7);
        int h = Math.max(166, maxY + 18 + 7);
        return new int[]{w, h};
    }

    /** Furnace cook progress and fuel level, each scaled to 0-255: {@code [progress, fuel]}. */
    private static int[] readFurnaceData(class_1720 menu) {
        if (FURNACE_DATA_FIELD == null || menu == null) {
            return new int[]{0, 0};
        }
        try {
            Object obj = FURNACE_DATA_FIELD.get(menu);
            if (!(obj instanceof class_3913 data)) {
                return new int[]{0, 0};
            }
            // Fewer than four values is treated as unreadable. Indexes 0-3 are read into the four
            // values named below, each floored at 0.
            if (data.method_17389() < 4) {
                return new int[]{0, 0};
            }
            int litTime = Math.max(0, data.method_17390(0));
            int litDuration = Math.max(0, data.method_17390(1));
            int cookProgress = Math.max(0, data.method_17390(2));
            int cookTotal = Math.max(0, data.method_17390(3));
            // Example: cookProgress 100 of cookTotal 200 gives round(127.5) = 128.
            int progress = cookTotal > 0 ? HoloState.clampByte(Math.round(cookProgress * 255f / cookTotal)) : 0;
            // With a zero duration, any positive litTime reports a fixed 180, and zero reports 0.
            int burn = litDuration > 0
                    ? HoloState.clampByte(Math.round(litTime * 255f / litDuration))
                    : (litTime > 0 ? 180 : 0);
            return new int[]{progress, burn};
        } catch (ReflectiveOperationException ignored) {
            return new int[]{0, 0};
        }
    }

    /** Resolved once: the furnace menu's container-data field. */
    private static Field findFurnaceDataField() {
        // Takes the first declared field whose type is class_3913 or a subtype, made accessible so
        // Field.get works on non-public fields.
        for (Field f : class_1720.class.getDeclaredFields()) {
            if (class_3913.class.isAssignableFrom(f.getType())) {
                f.setAccessible(true);
                return f;
            }
        }
        return null;
    }

    private static int readIntField(Field field, Object target) {
        if (field == null || target == null) {
            // Integer.MIN_VALUE is the "unreadable" sentinel that containerBounds tests for.
            return Integer.MIN_VALUE;
        }
        try {
            return field.getInt(target);
        } catch (ReflectiveOperationException ignored) {
            return Integer.MIN_VALUE;
        }
    }

    /**
     * Resolves the container's {@code leftPos/topPos/imageWidth/imageHeight}
     * fields once. Names are tried first; if any is missing, the non-static,
     * non-final protected or public ints declared by the container screen class
     * are taken by position, depending on how many there are (at least 8, or
     * exactly 6). Otherwise the missing fields stay null and the callers fall
     * back to estimated geometry.
     */
    private static BoundsFields resolveBoundsFields() {
        Field left = null, top = null, w = null, h = null;
        // Walks from class_465 up through its superclasses, stopping before class_437, and looks
        // only at non-static int fields.
        for (Class<?> cls = class_465.class; cls != null && cls != class_437.class; cls = cls.getSuperclass()) {
            for (Field f : cls.getDeclaredFields()) {
                if (f.getType() != Integer.TYPE || Modifier.isStatic(f.getModifiers())) {
                    continue;
                }
                String name = f.getName();
                // The first match for each name is kept; since the walk starts at class_465, its
                // own fields win over same-named ones in superclasses.
                if ("leftPos".equals(name) && left == null) {
                    f.setAccessible(true); left = f;
                } else if ("topPos".equals(name) && top == null) {
                    f.setAccessible(true); top = f;
                } else if ("imageWidth".equals(name) && w == null) {
                    f.setAccessible(true); w = f;
                } else if ("imageHeight".equals(name) && h == null) {
                    f.setAccessible(true); h = f;
                }
            }
        }
        // The positional fallback scans only fields declared directly on class_465, and it fills
        // in only the slots still null.
        if (left == null || top == null || w == null || h == null) {
            List<Field> ints = new ArrayList<>();
            for (Field f : class_465.class.getDeclaredFields()) {
                int mod = f.getModifiers();
                if (f.getType() != Integer.TYPE || Modifier.isStatic(mod)
                        || (!Modifier.isProtected(mod) && !Modifier.isPublic(mod)) || Modifier.isFinal(mod)) {
                    continue;
                }
                f.setAccessible(true);
                ints.add(f);
            }
            // With eight or more candidates, positions 0 and 1 become width and height and
            // positions 6 and 7 become left and top. With exactly six, positions 4 and 5 become
            // left and top. Any other count leaves the missing fields null.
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

    /**
     * A holder for the resolved fields; each may be null, which readIntField handles.
     */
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
}
