/*
 * Builds a compact HoloState.Projection from whatever screen the local player has open, and
 * supplies the geometry and colour helpers that draw ping overlays on container screens. Each
 * capture call edge-detects mouse presses into a 16-bit pulse counter held in static state. It
 * then picks a layout from the menu type or the player's status, encodes per-slot states, maps the
 * cursor to normalized UV, and adds progress and aux bytes. Panel bounds come from int fields
 * resolved reflectively once at class load, by name first and then by declaration position. The
 * drawing helpers emit plain rectangles through a RectIntSink and share a 4000 ms lifetime whose
 * last 600 ms fade alpha linearly.
 */
package com.peltatix.playerstatuses.b.mc1_21_10.client;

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
 * Reads the player's currently open container, encoding a per-slot state map
 * for the {@link HoloState.Projection} plus the local cursor's UV and a
 * click-pulse counter. Container UV is taken relative to the scanned-slot
 * bounds when enough slots are present, otherwise relative to the panel.
 */
public final class HoloCapture {
    /** The furnace menu's container-data field, found by type. */
    private static final Field FURNACE_DATA_FIELD = findFurnaceDataField();
    /** Container-screen position/size fields, found by name or by position. */
    private static final BoundsFields BOUNDS_FIELDS = resolveBoundsFields();
    /**
     * Mouse state seen by the previous capture call; a pulse is counted only on a false-to-true
     * transition, so holding the button down counts once. Static and shared by every caller.
     */
    private static boolean lastMouseDown;
    /**
     * Count of press edges, kept within 0..65535 and copied into every Projection that capture
     * returns.
     */
    private static int localPulseSeq;

    private HoloCapture() {
    }

    /**
     * Clears both values, so the counter restarts at 0 and a button already held on the next
     * capture counts as a fresh press.
     */
    public static void resetPulse() {
        lastMouseDown = false;
        localPulseSeq = 0;
    }

    /** Sanitized description id of the player's main-hand item, or empty. */
    public static String heldGhostHint(class_746 player) {
        if (player == null) {
            return "";
        }
        class_1799 held = player.method_6047();
        // A null stack and an empty stack both yield the empty string, so callers never receive
        // null.
        if (held == null || held.method_7960()) {
            return "";
        }
        return HoloState.sanitizeDescId(held.method_7909().method_7876());
    }

    /**
     * Returns EMPTY when the client, its player or own is null. With includeSlots false the
     * per-slot loop is skipped and the slot array is empty, but layout, UV, progress and aux are
     * still filled in.
     */
    public static HoloState.Projection capture(class_310 mc, PlayerStatus own, boolean includeSlots) {
        if (mc == null || mc.field_1724 == null || own == null) {
            return HoloState.Projection.EMPTY;
        }
        class_437 screen = ClientAccess.screen(mc);
        // With no screen open, mouseDown is forced false, which also clears lastMouseDown, so the
        // first press after a screen opens always counts as an edge.
        boolean mouseDown = screen != null && mc.field_1729 != null
                && (mc.field_1729.method_1608() || mc.field_1729.method_1609());
        if (mouseDown && !lastMouseDown) {
            // The mask wraps the counter at 16 bits, for example 65535 + 1 becomes 0.
            localPulseSeq = (localPulseSeq + 1) & 0xFFFF;
        }
        // The edge state is stored before any early return below, so presses are tracked even on
        // screens that end up producing EMPTY.
        lastMouseDown = mouseDown;
        // A missing screen or a non-container screen falls back to the layout HoloState derives
        // from the player's status; a kind whose isNone() is true yields EMPTY.
        if (!(screen instanceof class_465<?> containerScreen)) {
            HoloState.LayoutKind fallback = HoloState.LayoutKind.defaultFor(own);
            if (fallback.isNone()) {
                return HoloState.Projection.EMPTY;
            }
            // The cursor defaults to the panel centre when there is no screen, mouse handler or
            // method_22683() object.
            float u = 0.5F;
            float v = 0.5F;
            if (screen != null && mc.field_1729 != null && mc.method_22683() != null) {
                // Screen width appears in both the scaling here and the division on the next line
                // and cancels out, so u is effectively the raw mouse x over method_4480(), clamped
                // to 0..1. The Math.max(1, …) guards keep a zero size from dividing by zero.
                double mx = mc.field_1729.method_1603() * Math.max(1, screen.field_22789) / Math.max(1, mc.method_22683().method_4480());
                double my = mc.field_1729.method_1604() * Math.max(1, screen.field_22790) / Math.max(1, mc.method_22683().method_4507());
                u = HoloState.clamp01((float) (mx / Math.max(1, screen.field_22789)));
                v = HoloState.clamp01((float) (my / Math.max(1, screen.field_22790)));
            }
            // aux is 1 only for the TYPING layout while the activity is COMMAND; this path always
            // sends no slots and a progress of 0.
            int aux = (fallback == HoloState.LayoutKind.TYPING
                    && own.activity() == Activity.COMMAND) ? 1 : 0;
            return new HoloState.Projection(fallback, new byte[0], u, v, localPulseSeq, 0, aux);
        }
        class_1703 menu = containerScreen.method_17577();
        if (menu == null) {
            return HoloState.Projection.EMPTY;
        }
        HoloState.LayoutKind layout = detectContainerLayout(menu, own);
        if (layout.isNone()) {
            return HoloState.Projection.EMPTY;
        }
        int[] bounds = containerBounds(containerScreen);
        int maxSlot = HoloGeometry.maxInteractiveSlot(layout);
        // slotLimit is the smallest of maxSlot + 1, 54 and the menu's slot count, and is 0 when
        // maxSlot is negative. For example, maxSlot 26 on a 63-slot menu encodes 27 slots, and the
        // array never exceeds 54 entries.
        int slotLimit = Math.min(Math.max(0, maxSlot + 1), Math.min(54, menu.field_7761.size()));
        byte[] slots;
        if (includeSlots && maxSlot >= 0 && slotLimit > 0) {
            slots = new byte[slotLimit];
            for (int i = 0; i < slotLimit; i++) {
                class_1735 slot = (class_1735) menu.field_7761.get(i);
                // A null slot is encoded through the field_8037 stack rather than null, and
                // encodeSlotState also tolerates the null slot itself.
                class_1799 stack = slot == null ? class_1799.field_8037 : slot.method_7677();
                slots[i] = (byte) encodeSlotState(slot, stack);
            }
        } else {
            slots = new byte[0];
        }
        // The cursor UV is computed whether or not slots were requested.
        float[] uv = computeContainerCursorUv(mc, containerScreen, menu, bounds, maxSlot);
        int progress = 0;
        int aux = 0;
        // class_1720 menus take progress and aux from the reflected container data, both scaled to
        // 0..255. Crafting reports whether slot 0 holds an item, while anvil and trading check
        // slot 2. Every other layout keeps progress and aux at 0.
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

    /**
     * Menu types are tested in a fixed order and the first match wins. Unknown types use the
     * status-derived layout, and GENERIC_PANEL when that kind is none, so only the status path can
     * produce a kind other than the listed ones.
     */
    private static HoloState.LayoutKind detectContainerLayout(class_1703 menu, PlayerStatus own) {
        if (menu instanceof class_1723) {
            return HoloState.LayoutKind.INVENTORY;
        }
        if (menu instanceof class_1707) {
            // A class_1707 menu counts as CONTAINER_54 once its slot list reaches 80 entries;
            // anything smaller is treated as CONTAINER_27.
            return menu.field_7761.size() >= 80
                    ? HoloState.LayoutKind.CONTAINER_54 : HoloState.LayoutKind.CONTAINER_27;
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

    /**
     * An out-of-range index or a null slot reports false instead of throwing.
     */
    private static boolean hasItem(class_1703 menu, int index) {
        if (index < 0 || index >= menu.field_7761.size()) {
            return false;
        }
        class_1735 slot = (class_1735) menu.field_7761.get(index);
        return slot != null && !slot.method_7677().method_7960();
    }

    /** 0 empty, 1 partial stack, 2 filled, 3 enchanted, 4 full stack. */
    private static int encodeSlotState(class_1735 slot, class_1799 stack) {
        if (stack == null || stack.method_7960()) {
            return 0;
        }
        if (stack.method_7942()) {
            return 3;
        }
        int maxStack = slot == null ? 64 : slot.method_7676(stack);
        if (stack.method_7946() && maxStack > 1 && stack.method_7947() >= maxStack) {
            return 4;
        }
        if (stack.method_7963() || stack.method_7986()) {
            return 2;
        }
        if (stack.method_7946()) {
            return 1;
        }
        return 2;
    }

    /**
     * The reference rect starts as the panel bounds b. When at least two non-null interactive
     * slots exist, it tightens to the union of their 16 px boxes padded by 8 px on each side.
     * Example: b[0] = 100, slots from x 8 to 152 give x0 = 100 and x1 = 276, so a mouse at 188
     * maps to u = 88 / 176 = 0.5.
     */
    private static float[] computeContainerCursorUv(class_310 mc, class_465<?> screen,
                                                     class_1703 menu, int[] b, int maxInteractive) {
        if (mc.field_1729 == null || mc.method_22683() == null) {
            return new float[]{0.5F, 0.5F};
        }
        double mx = mc.field_1729.method_1603() * Math.max(1, screen.field_22789) / Math.max(1, mc.method_22683().method_4480());
        double my = mc.field_1729.method_1604() * Math.max(1, screen.field_22790) / Math.max(1, mc.method_22683().method_4507());
        double x0 = b[0];
        double y0 = b[1];
        double x1 = x0 + Math.max(1, b[2]);
        double y1 = y0 + Math.max(1, b[3]);
        // With maxInteractive 0 at most one slot could be scanned, which could never satisfy count
        // >= 2, so the scan is skipped.
        if (maxInteractive >= 1 && !menu.field_7761.isEmpty()) {
            int limit = Math.min(maxInteractive + 1, menu.field_7761.size());
            int minSx = Integer.MAX_VALUE;
            int minSy = Integer.MAX_VALUE;
            int maxSx = Integer.MIN_VALUE;
            int maxSy = Integer.MIN_VALUE;
            int count = 0;
            for (int i = 0; i < limit; i++) {
                class_1735 slot = (class_1735) menu.field_7761.get(i);
                if (slot == null) {
                    continue;
                }
                // field_7873 and field_7872 are slot offsets from the panel's top-left corner, the
                // same offsets slotScreenCoords adds to left and top.
                minSx = Math.min(minSx, slot.field_7873);
                minSy = Math.min(minSy, slot.field_7872);
                maxSx = Math.max(maxSx, slot.field_7873 + 16);
                maxSy = Math.max(maxSy, slot.field_7872 + 16);
                count++;
            }
            if (count >= 2 && maxSx > minSx && maxSy > minSy) {
                x0 = b[0] + minSx - 8.0;
                y0 = b[1] + minSy - 8.0;
                x1 = b[0] + maxSx + 8.0;
                y1 = b[1] + maxSy + 8.0;
            }
        }
        // The span is floored at 1.0 before dividing, and the result is clamped, so a cursor
        // outside the rect pins to 0 or 1.
        float u = HoloState.clamp01((float) ((mx - x0) / Math.max(1.0, x1 - x0)));
        float v = HoloState.clamp01((float) ((my - y0) / Math.max(1.0, y1 - y0)));
        return new float[]{u, v};
    }

    /** Returns {@code [leftPos, topPos, imageWidth, imageHeight]} from the open container screen. */
    public static int[] containerBounds(class_465<?> screen) {
        // A null screen yields a 176x166 panel at the origin.
        if (screen == null) {
            return new int[]{0, 0, 176, 166};
        }
        int width = readIntField(BOUNDS_FIELDS.imageWidth, screen);
        int height = readIntField(BOUNDS_FIELDS.imageHeight, screen);
        // A width or height that is unresolved, unreadable (Integer.MIN_VALUE) or non-positive is
        // replaced by the estimate from slot positions.
        if (width <= 0 || height <= 0) {
            int[] slotExtent = estimateSizeFromSlots(screen.method_17577());
            if (width <= 0) width = slotExtent[0];
            if (height <= 0) height = slotExtent[1];
        }
        int left = readIntField(BOUNDS_FIELDS.leftPos, screen);
        int top = readIntField(BOUNDS_FIELDS.topPos, screen);
        // Only the sentinel triggers centring, so real negative positions are kept. Example:
        // screen width 480 and panel width 176 give left = 152.
        if (left == Integer.MIN_VALUE) left = (screen.field_22789 - width) / 2;
        if (top == Integer.MIN_VALUE) top = (screen.field_22790 - height) / 2;
        return new int[]{left, top, width, height};
    }

    /** Top-left screen-pixel coordinates of a menu slot, or {@code null} when invalid. */
    public static int[] slotScreenCoords(class_465<?> screen, int holoSlotIndex) {
        if (screen == null || holoSlotIndex < 0) {
            return null;
        }
        class_1703 menu = screen.method_17577();
        if (menu == null || holoSlotIndex >= menu.field_7761.size()) {
            return null;
        }
        // Only slots within the layout's interactive range are addressable.
        HoloState.LayoutKind layout = detectContainerLayout(menu, PlayerStatus.NONE);
        int limit = HoloGeometry.maxInteractiveSlot(layout);
        if (limit < 0 || holoSlotIndex > limit) {
            return null;
        }
        class_1735 slot = (class_1735) menu.field_7761.get(holoSlotIndex);
        if (slot == null) {
            return null;
        }
        int[] bounds = containerBounds(screen);
        // The returned point is the top-left corner of the slot's 16x16 area, which is the sx/sy
        // that drawSlotPingRects expects.
        return new int[]{bounds[0] + slot.field_7873, bounds[1] + slot.field_7872};
    }

    public static class_2561 pingBannerComponent(class_310 mc, HoloState.Event event) {
        // KNOCK_AFK events use the knock text without an item; every other action uses the ping
        // banner with the event's ghost item id.
        String senderName = ClientSide.playerName(mc, event.sender());
        if (event.action() == HoloState.Action.KNOCK_AFK) {
            return StatusText.holoKnockReceived(senderName);
        }
        return StatusText.holoPingBanner(senderName, event.ghostItemDescId());
    }

    /**
     * screen must be non-null here, since its width is read directly. The banner is at least 96 px
     * wide, centred over the panel, kept 4 px inside the screen edges, and placed 4 px above the
     * panel but never above y = 4. Example: text width 120 gives w = 138. With panel left 152 and
     * width 176 the centre is 240, so x = 171, and panel top 40 gives y = 20.
     */
    public static int[] bannerGeometry(class_465<?> screen, int textWidth) {
        int[] bounds = containerBounds(screen);
        int w = Math.max(96, textWidth + 18);
        int h = 16;
        int centerX = bounds[0] + bounds[2] / 2;
        int x = Math.max(4, Math.min(screen.field_22789 - w - 4, centerX - w / 2));
        int y = Math.max(4, bounds[1] - h - 4);
        return new int[]{x, y, w, h};
    }

    /**
     * Receives one filled rectangle per call with its far corner exclusive, as in (sx, sy, sx +
     * 16, sy + 16) covering a 16 px slot, plus an ARGB colour.
     */
    @FunctionalInterface
    public interface RectIntSink {
        void fill(int x0, int y0, int x1, int y1, int argb);
    }

    /**
     * Item-slot ping overlay: tinted area, 2px ring just outside the 16x16
     * slot, small brighter corner brackets, and a one-shot outward ripple
     * when the ping first lands, all within the 4s TTL.
     */
    public static void drawSlotPingRects(RectIntSink sink, int sx, int sy,
                                         int accentRgb, long ageMs) {
        if (sink == null || ageMs < 0 || ageMs >= 4000L) {
            return;
        }
        // fade stays at 1 until the last 600 ms and then falls linearly; for example, age 3700
        // leaves 300 ms and gives a fade of 0.5.
        float fade = 1.0F;
        long remain = 4000L - ageMs;
        if (remain < 600L) {
            fade = Math.max(0.0F, remain / 600.0F);
        }
        // pulse swings between 0.3 and 1.0 with a period of about 571 ms (2π / 0.011). It scales
        // the tint and ring alphas, while the corner brackets only fade.
        float pulse = 0.65F + 0.35F * (float) Math.sin(ageMs * 0.011D);
        int tintAlpha = HoloState.clampByte(Math.round(34.0F * fade * pulse));
        int ringAlpha = HoloState.clampByte(Math.round(230.0F * fade * pulse));
        int cornerAlpha = HoloState.clampByte(Math.round(255.0F * fade));
        int tint = (tintAlpha << 24) | (accentRgb & 0xFFFFFF);
        int ring = (ringAlpha << 24) | (accentRgb & 0xFFFFFF);
        int bright = (cornerAlpha << 24) | brightenRgb(accentRgb);

        sink.fill(sx, sy, sx + 16, sy + 16, tint);
        // 2px ring just outside the slot bounds.
        sink.fill(sx - 2, sy - 2, sx + 18, sy, ring);
        sink.fill(sx - 2, sy + 16, sx + 18, sy + 18, ring);
        sink.fill(sx - 2, sy, sx, sy + 16, ring);
        sink.fill(sx + 16, sy, sx + 18, sy + 16, ring);
        // Small high-contrast corner brackets all around.
        sink.fill(sx - 3, sy - 3, sx + 2, sy - 2, bright);
        sink.fill(sx - 3, sy - 3, sx - 2, sy + 2, bright);
        sink.fill(sx + 14, sy - 3, sx + 19, sy - 2, bright);
        sink.fill(sx + 18, sy - 3, sx + 19, sy + 2, bright);
        sink.fill(sx - 3, sy + 18, sx + 2, sy + 19, bright);
        sink.fill(sx - 3, sy + 14, sx - 2, sy + 19, bright);
        sink.fill(sx + 14, sy + 18, sx + 19, sy + 19, bright);
        sink.fill(sx + 18, sy + 14, sx + 19, sy + 19, bright);

        // One-shot ripple on arrival (first 650ms): a 1px ring expanding and
        // fading outward.
        if (ageMs < 650L) {
            // Over 650 ms the ring grows from 0 to 7 px outward as alpha drops from 190 to 0. At
            // 325 ms, t = 0.5 gives expand = round(3.5) = 4 and an alpha of 95 before fade.
            float t = ageMs / 650.0F;
            int expand = Math.round(t * 7.0F);
            int rAlpha = HoloState.clampByte(Math.round((1.0F - t) * 190.0F * fade));
            int ripple = (rAlpha << 24) | (bright & 0xFFFFFF);
            int x0 = sx - 2 - expand;
            int y0 = sy - 2 - expand;
            int x1 = sx + 18 + expand;
            int y1 = sy + 18 + expand;
            // The top and bottom edges span the full width, while the sides are inset by one
            // pixel, so no corner pixel is drawn twice.
            sink.fill(x0, y0, x1, y0 + 1, ripple);
            sink.fill(x0, y1 - 1, x1, y1, ripple);
            sink.fill(x0, y0 + 1, x0 + 1, y1 - 1, ripple);
            sink.fill(x1 - 1, y0 + 1, x1, y1 - 1, ripple);
        }
    }

    /** Translucent banner with a 2px accent top edge, faded over the 4s TTL. */
    public static void drawBannerBox(RectIntSink sink, int x, int y, int w, int h,
                                     int accentRgb, long ageMs) {
        if (sink == null || ageMs < 0 || ageMs >= 4000L) {
            return;
        }
        // Same fade curve as the slot overlay; the background and top accent reach alpha 216 and
        // 235 at full strength.
        float fade = 1.0F;
        long remain = 4000L - ageMs;
        if (remain < 600L) {
            fade = Math.max(0.0F, remain / 600.0F);
        }
        int bgAlpha = HoloState.clampByte(Math.round(216.0F * fade));
        int borderAlpha = HoloState.clampByte(Math.round(235.0F * fade));
        int bg = (bgAlpha << 24) | 0x10141D;
        int accent = (borderAlpha << 24) | (accentRgb & 0xFFFFFF);
        int dimBorder = (HoloState.clampByte(Math.round(130.0F * fade)) << 24) | (accentRgb & 0xFFFFFF);
        // The 2 px top accent is drawn over the background, and the side borders start at y + 2 so
        // they don't overlap it.
        sink.fill(x, y, x + w, y + h, bg);
        sink.fill(x, y, x + w, y + 2, accent);
        sink.fill(x, y + h - 1, x + w, y + h, dimBorder);
        sink.fill(x, y + 2, x + 1, y + h - 1, dimBorder);
        sink.fill(x + w - 1, y + 2, x + w, y + h - 1, dimBorder);
    }

    /**
     * There is no range check here: an age of 4000 or more gives fade 0, and alpha is floored at
     * 8; a negative age gives a remain above 600 and full alpha.
     */
    public static int fadeTextColor(int rgb, long ageMs) {
        long remain = 4000L - ageMs;
        float fade = remain < 600L ? Math.max(0.0F, remain / 600.0F) : 1.0F;
        int alpha = Math.max(8, HoloState.clampByte(Math.round(255.0F * fade)));
        return (alpha << 24) | (rgb & 0xFFFFFF);
    }

    /**
     * Adds 55 to each channel, capped at 255, and drops alpha; for example, channels 48, 128, 240
     * become 103, 183, 255.
     */
    private static int brightenRgb(int rgb) {
        int r = Math.min(255, ((rgb >>> 16) & 0xFF) + 55);
        int g = Math.min(255, ((rgb >>> 8) & 0xFF) + 55);
        int b = Math.min(255, (rgb & 0xFF) + 55);
        return (r << 16) | (g << 8) | b;
    }

    /**
     * The size is the farthest slot origin plus 18 + 7, floored at 176x166; for example, a largest
     * slot x of 152 gives width 177.
     */
    private static int[] estimateSizeFromSlots(class_1703 menu) {
        if (menu == null || menu.field_7761.isEmpty()) {
            return new int[]{176, 166};
        }
        int maxX = 0;
        int maxY = 0;
        for (int i = 0; i < menu.field_7761.size(); i++) {
            class_1735 slot = (class_1735) menu.field_7761.get(i);
            if (slot == null) {
                continue;
            }
            maxX = Math.max(maxX, slot.field_7873);
            maxY = Math.max(maxY, slot.field_7872);
        }
        int w = Math.max(176, maxX + 18 + 7);
        int h = Math.max(166, maxY + 18 + 7);
        return new int[]{w, h};
    }

    /**
     * Integer.MIN_VALUE serves as the sentinel for an unresolved field or a failed read, and
     * containerBounds checks for it.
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
     * Results are {progress, burn}, each 0..255, and fall back to zeros when the field, the data
     * object or its four entries are missing.
     */
    private static int[] readFurnaceData(class_1720 menu) {
        if (FURNACE_DATA_FIELD == null || menu == null) {
            return new int[]{0, 0};
        }
        try {
            Object obj = FURNACE_DATA_FIELD.get(menu);
            if (!(obj instanceof class_3913)) {
                return new int[]{0, 0};
            }
            class_3913 data = (class_3913) obj;
            if (data.method_17389() < 4) {
                return new int[]{0, 0};
            }
            int litTime = Math.max(0, data.method_17390(0));
            int litDuration = Math.max(0, data.method_17390(1));
            int cookProgress = Math.max(0, data.method_17390(2));
            int cookTotal = Math.max(0, data.method_17390(3));
            // Example: cook progress 100 of 200 gives round(127.5) = 128. A zero cook total gives
            // 0.
            int progress = cookTotal > 0
                    ? HoloState.clampByte(Math.round(cookProgress * 255.0F / cookTotal)) : 0;
            // A zero lit duration with a positive lit time reports a fixed 180 instead of dividing
            // by zero.
            int burn = litDuration > 0
                    ? HoloState.clampByte(Math.round(litTime * 255.0F / litDuration))
                    : (litTime > 0 ? 180 : 0);
            return new int[]{progress, burn};
        } catch (ReflectiveOperationException ignored) {
            return new int[]{0, 0};
        }
    }

    /**
     * Takes the first declared field whose type is class_3913 or a subtype of it. Null means no
     * match, and readFurnaceData then always returns zeros.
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

    /**
     * Any of the four fields may be null; readIntField turns a null field into the sentinel, so
     * callers fall back to estimates.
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

    private static BoundsFields resolveBoundsFields() {
        Field left = null;
        Field top = null;
        Field w = null;
        Field h = null;
        // Preferred path: match instance int fields by name across the
        // container-screen hierarchy, up to the base screen class.
        for (Class<?> cls = class_465.class; cls != null && cls != class_437.class; cls = cls.getSuperclass()) {
            for (Field f : cls.getDeclaredFields()) {
                if (f.getType() != int.class || Modifier.isStatic(f.getModifiers())) {
                    continue;
                }
                String name = f.getName();
                if ("leftPos".equals(name) && left == null) { f.setAccessible(true); left = f; }
                else if ("topPos".equals(name) && top == null) { f.setAccessible(true); top = f; }
                else if ("imageWidth".equals(name) && w == null) { f.setAccessible(true); w = f; }
                else if ("imageHeight".equals(name) && h == null) { f.setAccessible(true); h = f; }
            }
        }
        // Positional fallback: collect the (protected|public, instance,
        // non-final, int) fields of `class_465` in declaration order. With
        // eight or more, 0/1 are width/height and 6/7 are left/top; with
        // exactly six, 4/5 are left/top.
        if (left == null || top == null || w == null || h == null) {
            List<Field> ints = new ArrayList<>();
            for (Field f : class_465.class.getDeclaredFields()) {
                int mod = f.getModifiers();
                if (f.getType() != int.class || Modifier.isStatic(mod)) continue;
                if (!(Modifier.isProtected(mod) || Modifier.isPublic(mod))) continue;
                if (Modifier.isFinal(mod)) continue;
                f.setAccessible(true);
                ints.add(f);
            }
            // Positional matches only fill slots the name pass left empty. With exactly six
            // fields, width and height stay null, and with any other count besides eight or more,
            // everything still missing stays null.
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
        // This runs once during static initialization, and the result is shared by every
        // containerBounds call.
        return new BoundsFields(left, top, w, h);
    }
}
