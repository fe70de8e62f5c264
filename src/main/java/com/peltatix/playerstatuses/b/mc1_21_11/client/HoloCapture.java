/*
 * Builds a compact Projection snapshot of the local player's open screen: a layout kind, per-slot
 * state bytes, the cursor position normalized to the panel, a click pulse counter, and progress or
 * output-slot extras. It also supplies helpers that place and draw ping highlights and banners
 * through a caller-provided rectangle sink. capture reads the mouse on every call and bumps a
 * shared 16-bit pulse counter on each press edge, and resetPulse clears that state. Panel position
 * and size come from int fields of class_465 that are resolved reflectively once, at class load,
 * with fallbacks when they are absent. All drawing helpers share a 4000 ms lifetime that fades
 * over its last 600 ms.
 */
package com.peltatix.playerstatuses.b.mc1_21_11.client;

import com.peltatix.playerstatuses.Activity;
import com.peltatix.playerstatuses.HoloGeometry;
import com.peltatix.playerstatuses.HoloState;
import com.peltatix.playerstatuses.HoloState.Event;
import com.peltatix.playerstatuses.HoloState.LayoutKind;
import com.peltatix.playerstatuses.HoloState.Projection;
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
     * First declared field of class_1720 whose type is a class_3913, or null if there is none;
     * when it is null, readFurnaceData returns zeros.
     */
    private static final Field FURNACE_DATA_FIELD = findFurnaceDataField();
    /**
     * Resolved once; any member may be null, and readIntField then yields Integer.MIN_VALUE, which
     * callers treat as unknown.
     */
    private static final BoundsFields BOUNDS_FIELDS = resolveBoundsFields();

    /**
     * Mouse state seen by the previous capture call, kept for press-edge detection.
     */
    private static boolean lastMouseDown;
    /**
     * Count of press edges, masked to 16 bits so that 65535 wraps to 0.
     */
    private static int localPulseSeq;

    private HoloCapture() {}

    /**
     * After this call the next press edge reports a sequence value of 1.
     */
    public static void resetPulse() {
        lastMouseDown = false;
        localPulseSeq = 0;
    }

    /**
     * Returns an empty string when there is no player or method_6047 gives a null or empty stack;
     * otherwise returns the sanitized description id of its item.
     */
    public static String heldGhostHint(class_746 player) {
        if (player == null) return "";
        class_1799 held = player.method_6047();
        if (held == null || held.method_7960()) return "";
        return HoloState.sanitizeDescId(held.method_7909().method_7876());
    }

    /**
     * Container screens take their layout from the menu type and report panel-relative cursor and
     * slot data. Any other screen falls back to LayoutKind.defaultFor(own), with no slots and the
     * cursor measured over the whole screen.
     */
    public static Projection capture(class_310 mc, PlayerStatus own, boolean includeSlots) {
        if (mc == null || mc.field_1724 == null || own == null) return Projection.EMPTY;

        class_437 screen = ClientAccess.screen(mc);
        // A press counts only while a screen is open, and either method_1608 or method_1609 counts
        // as down.
        boolean mouseDown = screen != null && mc.field_1729 != null
                && (mc.field_1729.method_1608() || mc.field_1729.method_1609());
        // Increments only on an up-to-down transition, so a button held across many calls adds
        // one.
        if (mouseDown && !lastMouseDown) localPulseSeq = (localPulseSeq + 1) & 0xFFFF;
        lastMouseDown = mouseDown;

        if (screen instanceof class_465<?> container) {
            class_1703 menu = container.method_17577();
            if (menu == null) return Projection.EMPTY;
            LayoutKind layout = detectContainerLayout(menu, own);
            if (layout.isNone()) return Projection.EMPTY;

            int[] bounds = containerBounds(container);
            int maxSlot = HoloGeometry.maxInteractiveSlot(layout);
            // Covers slots 0 to maxSlot, capped at 54 and at the menu's slot count; for example,
            // maxSlot 26 in a 63-slot menu gives 27, and a negative maxSlot gives 0.
            int slotLimit = Math.min(Math.max(0, maxSlot + 1), Math.min(54, menu.field_7761.size()));
            byte[] slots;
            // An empty array is sent when slots are not requested or the layout has no interactive
            // slots.
            if (!includeSlots || maxSlot < 0 || slotLimit <= 0) {
                slots = new byte[0];
            } else {
                slots = new byte[slotLimit];
                for (int i = 0; i < slotLimit; i++) {
                    class_1735 slot = menu.field_7761.get(i);
                    class_1799 stack = slot == null ? class_1799.field_8037 : slot.method_7677();
                    // Codes range from 0 to 4, so the cast to byte loses nothing.
                    slots[i] = (byte) encodeSlotState(slot, stack);
                }
            }

            float[] uv = computeContainerCursorUv(mc, container, menu, bounds, maxSlot);
            int progress = 0;
            int aux = 0;
            // The meaning of aux depends on the layout: the burn fraction for class_1720 menus,
            // slot 0 occupied for CRAFTING, and slot 2 occupied for ANVIL or TRADING.
            if (menu instanceof class_1720 furnaceMenu) {
                int[] furnace = readFurnaceData(furnaceMenu);
                progress = furnace[0];
                aux = furnace[1];
            } else if (layout == LayoutKind.CRAFTING) {
                aux = hasItem(menu, 0) ? 1 : 0;
            } else if (layout == LayoutKind.ANVIL || layout == LayoutKind.TRADING) {
                aux = hasItem(menu, 2) ? 1 : 0;
            }
            return new Projection(layout, slots, uv[0], uv[1], localPulseSeq, progress, aux);
        }

        LayoutKind fallback = LayoutKind.defaultFor(own);
        if (fallback.isNone()) return Projection.EMPTY;
        float u = 0.5F;
        float v = 0.5F;
        if (screen != null && mc.field_1729 != null && mc.method_22683() != null) {
            // Raw mouse coordinates are scaled by the ratio of screen size to method_22683 size,
            // then divided by the screen size; Math.max(1, …) avoids division by zero.
            double mx = mc.field_1729.method_1603() * Math.max(1, screen.field_22789)
                    / Math.max(1, mc.method_22683().method_4480());
            double my = mc.field_1729.method_1604() * Math.max(1, screen.field_22790)
                    / Math.max(1, mc.method_22683().method_4507());
            u = HoloState.clamp01((float) (mx / Math.max(1, screen.field_22789)));
            v = HoloState.clamp01((float) (my / Math.max(1, screen.field_22790)));
        }
        // aux is 1 only for the TYPING layout while the activity is COMMAND.
        int aux = fallback == LayoutKind.TYPING && own.activity() == Activity.COMMAND ? 1 : 0;
        return new Projection(fallback, new byte[0], u, v, localPulseSeq, 0, aux);
    }

    /**
     * Menu types are checked in a fixed order, and a class_1707 menu with 80 or more slots counts
     * as CONTAINER_54. Unknown types use the status default, and fall to GENERIC_PANEL when that
     * default is none, so this never returns a none layout.
     */
    private static LayoutKind detectContainerLayout(class_1703 menu, PlayerStatus own) {
        if (menu instanceof class_1723) return LayoutKind.INVENTORY;
        if (menu instanceof class_1707) return menu.field_7761.size() >= 80 ? LayoutKind.CONTAINER_54 : LayoutKind.CONTAINER_27;
        if (menu instanceof class_1733) return LayoutKind.CONTAINER_27;
        if (menu instanceof class_1714) return LayoutKind.CRAFTING;
        if (menu instanceof class_1720) return LayoutKind.FURNACE;
        if (menu instanceof class_1718) return LayoutKind.ENCHANTING;
        if (menu instanceof class_1706) return LayoutKind.ANVIL;
        if (menu instanceof class_1728) return LayoutKind.TRADING;
        LayoutKind fromStatus = LayoutKind.defaultFor(own);
        return fromStatus.isNone() ? LayoutKind.GENERIC_PANEL : fromStatus;
    }

    /**
     * Returns false for an out-of-range index or a null slot.
     */
    private static boolean hasItem(class_1703 menu, int index) {
        if (index < 0 || index >= menu.field_7761.size()) return false;
        class_1735 s = menu.field_7761.get(index);
        return s != null && !s.method_7677().method_7960();
    }

    /**
     * Returns 0 for null or empty, 3 when method_7942 holds, and 4 when a method_7946 stack has
     * reached its slot limit (method_7676, or 64 without a slot). Otherwise it returns 1 when
     * method_7946 holds and neither method_7963 nor method_7986 does, and 2 in all other cases.
     * Because the checks are ordered, a code-3 stack is never reported as 4; a count of 64 against
     * a limit of 64 gives 4.
     */
    private static int encodeSlotState(class_1735 slot, class_1799 stack) {
        if (stack == null || stack.method_7960()) return 0;
        if (stack.method_7942()) return 3;
        int maxStack = slot == null ? 64 : slot.method_7676(stack);
        if (stack.method_7946() && maxStack > 1 && stack.method_7947() >= maxStack) return 4;
        if (!stack.method_7963() && !stack.method_7986() && stack.method_7946()) return 1;
        return 2;
    }

    /**
     * Normalizes the cursor to the panel rectangle, or, when at least two interactive slots exist,
     * to their 16-px hull padded by 8 on every side. Example: with left 100 and slots spanning x 8
     * to 168, the range is 100 to 276, so a mouse at 188 gives u = 0.5.
     */
    private static float[] computeContainerCursorUv(
            class_310 mc,
            class_465<?> screen,
            class_1703 menu,
            int[] bounds,
            int maxInteractive
    ) {
        // Without a mouse or a window, the cursor reports the centre.
        if (mc.field_1729 == null || mc.method_22683() == null) return new float[]{0.5F, 0.5F};
        double mx = mc.field_1729.method_1603() * Math.max(1, screen.field_22789)
                / Math.max(1, mc.method_22683().method_4480());
        double my = mc.field_1729.method_1604() * Math.max(1, screen.field_22790)
                / Math.max(1, mc.method_22683().method_4507());
        double x0 = bounds[0];
        double y0 = bounds[1];
        double x1 = x0 + Math.max(1, bounds[2]);
        double y1 = y0 + Math.max(1, bounds[3]);
        // maxInteractive must be at least 1 so that two or more slots can be scanned.
        if (maxInteractive >= 1 && !menu.field_7761.isEmpty()) {
            int limit = Math.min(maxInteractive + 1, menu.field_7761.size());
            int minSx = Integer.MAX_VALUE;
            int minSy = Integer.MAX_VALUE;
            int maxSx = Integer.MIN_VALUE;
            int maxSy = Integer.MIN_VALUE;
            int count = 0;
            for (int i = 0; i < limit; i++) {
                class_1735 slot = menu.field_7761.get(i);
                if (slot == null) continue;
                minSx = Math.min(minSx, slot.field_7873);
                minSy = Math.min(minSy, slot.field_7872);
                maxSx = Math.max(maxSx, slot.field_7873 + 16);
                maxSy = Math.max(maxSy, slot.field_7872 + 16);
                count++;
            }
            // With fewer than two slots, or a degenerate hull, the full panel rectangle is kept.
            if (count >= 2 && maxSx > minSx && maxSy > minSy) {
                x0 = bounds[0] + minSx - 8.0D;
                y0 = bounds[1] + minSy - 8.0D;
                x1 = bounds[0] + maxSx + 8.0D;
                y1 = bounds[1] + maxSy + 8.0D;
            }
        }
        float u = HoloState.clamp01((float) ((mx - x0) / Math.max(1.0D, x1 - x0)));
        float v = HoloState.clamp01((float) ((my - y0) / Math.max(1.0D, y1 - y0)));
        return new float[]{u, v};
    }

    /**
     * Returns {left, top, width, height}; a null screen gives 176 by 166 at the origin.
     */
    public static int[] containerBounds(class_465<?> screen) {
        if (screen == null) return new int[]{0, 0, 176, 166};

        int width = readIntField(BOUNDS_FIELDS.imageWidth, screen);
        int height = readIntField(BOUNDS_FIELDS.imageHeight, screen);
        // A missing or non-positive size is replaced by the slot-based estimate, one axis at a
        // time.
        if (width <= 0 || height <= 0) {
            int[] slotExtent = estimateSizeFromSlots(screen.method_17577());
            if (width <= 0) width = slotExtent[0];
            if (height <= 0) height = slotExtent[1];
        }

        int left = readIntField(BOUNDS_FIELDS.leftPos, screen);
        int top = readIntField(BOUNDS_FIELDS.topPos, screen);
        // An unreadable position centers the panel; for example, a screen 480 wide with a width of
        // 176 gives left 152.
        if (left == Integer.MIN_VALUE) left = (screen.field_22789 - width) / 2;
        if (top == Integer.MIN_VALUE) top = (screen.field_22790 - height) / 2;
        return new int[]{left, top, width, height};
    }

    /**
     * Returns the screen coordinates of a slot's top-left corner, or null when the index is
     * outside the menu or beyond the layout's interactive range. PlayerStatus.NONE is passed so
     * that the result does not depend on the caller's status.
     */
    public static int[] slotScreenCoords(class_465<?> screen, int holoSlotIndex) {
        if (screen == null || holoSlotIndex < 0) return null;
        class_1703 menu = screen.method_17577();
        if (menu == null || holoSlotIndex >= menu.field_7761.size()) return null;
        LayoutKind layout = detectContainerLayout(menu, PlayerStatus.NONE);
        int limit = HoloGeometry.maxInteractiveSlot(layout);
        if (limit < 0 || holoSlotIndex > limit) return null;
        class_1735 slot = menu.field_7761.get(holoSlotIndex);
        if (slot == null) return null;
        int[] bounds = containerBounds(screen);
        return new int[]{bounds[0] + slot.field_7873, bounds[1] + slot.field_7872};
    }

    public static class_2561 pingBannerComponent(class_310 mc, Event event) {
        String senderName = ClientSide.playerName(mc, event.sender());
        // KNOCK_AFK gets the knock text; every other action gets the ping banner with the ghost
        // item id.
        if (event.action() == HoloState.Action.KNOCK_AFK) {
            return StatusText.holoKnockReceived(senderName);
        }
        return StatusText.holoPingBanner(senderName, event.ghostItemDescId());
    }

    /**
     * The width is the text width plus 18, but at least 96, and the banner is centered on the
     * panel and kept 4 px inside the screen edges. It sits 4 px above the panel top, but never
     * above y = 4; for example, a textWidth of 100 gives w = 118.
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
     * Draws nothing for ages outside 0 to 3999 ms. The fade is linear over the last 600 ms, so an
     * age of 3700 gives 0.5, and the pulse oscillates between 0.3 and 1.0. Corner brackets fade
     * but do not pulse.
     */
    public static void drawSlotPingRects(RectIntSink sink, int sx, int sy, int accentRgb, long ageMs) {
        if (sink == null || ageMs < 0L || ageMs >= 4000L) return;
        float fade = 1.0F;
        long remain = 4000L - ageMs;
        if (remain < 600L) fade = Math.max(0.0F, remain / 600.0F);
        float pulse = 0.65F + 0.35F * (float) Math.sin(ageMs * 0.011D);
        int tintAlpha = HoloState.clampByte(Math.round(34.0F * fade * pulse));
        int ringAlpha = HoloState.clampByte(Math.round(230.0F * fade * pulse));
        int cornerAlpha = HoloState.clampByte(Math.round(255.0F * fade));
        int tint = (tintAlpha << 24) | (accentRgb & 0x00FFFFFF);
        int ring = (ringAlpha << 24) | (accentRgb & 0x00FFFFFF);
        int bright = (cornerAlpha << 24) | brightenRgb(accentRgb);

        // Draws a 16x16 tint, then a 2-px ring from -2 to +18, then 5-px corner brackets one pixel
        // outside the ring.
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

        // During the first 650 ms an outline grows outward from the ring by up to 7 px while its
        // alpha drops from 190 to 0; at 325 ms, t = 0.5 gives an expand of 4 and an alpha of 95.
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
     * Draws a constant dark background, a 2-px accent bar on top, and dimmer sides and bottom, all
     * fading like the slot ping.
     */
    public static void drawBannerBox(RectIntSink sink, int x, int y, int w, int h, int accentRgb, long ageMs) {
        if (sink == null || ageMs < 0L || ageMs >= 4000L) return;
        float fade = 1.0F;
        long remain = 4000L - ageMs;
        if (remain < 600L) fade = Math.max(0.0F, remain / 600.0F);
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
     * Uses the same fade curve but keeps alpha at 8 or above, including for ages past 4000.
     */
    public static int fadeTextColor(int rgb, long ageMs) {
        long remain = 4000L - ageMs;
        float fade = remain < 600L ? Math.max(0.0F, remain / 600.0F) : 1.0F;
        int a = Math.max(8, HoloState.clampByte(Math.round(255.0F * fade)));
        return (a << 24) | (rgb & 0x00FFFFFF);
    }

    /**
     * Adds 55 to each channel, saturating at 255, and drops the alpha; for example, channel 0x40
     * becomes 0x77 and 0xF0 becomes 0xFF.
     */
    private static int brightenRgb(int rgb) {
        int r = Math.min(255, ((rgb >>> 16) & 255) + 55);
        int g = Math.min(255, ((rgb >>> 8) & 255) + 55);
        int b = Math.min(255, (rgb & 255) + 55);
        return (r << 16) | (g << 8) | b;
    }

    /**
     * Takes the largest slot origins plus 25 (18 + 7), with a floor of 176 by 166 that also
     * applies to an empty or null menu.
     */
    private static int[] estimateSizeFromSlots(class_1703 menu) {
        if (menu == null || menu.field_7761.isEmpty()) return new int[]{176, 166};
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
        return new int[]{w, h};
    }

    /**
     * Integer.MIN_VALUE marks a missing field or a failed read; both callers check for it or for
     * non-positive values.
     */
    private static int readIntField(Field field, Object target) {
        if (field == null || target == null) return Integer.MIN_VALUE;
        try {
            return field.getInt(target);
        } catch (ReflectiveOperationException ignored) {
            return Integer.MIN_VALUE;
        }
    }

    /**
     * Returns {progress, burn}, each 0 to 255, from data values 0 to 3, and zeros when there are
     * fewer than four values. Progress is cookProgress * 255 / cookTotal, so 100 of 200 rounds to
     * 128. Burn is litTime over litDuration scaled the same way, or 180 when the duration is 0 but
     * litTime is positive.
     */
    private static int[] readFurnaceData(class_1720 menu) {
        if (FURNACE_DATA_FIELD == null || menu == null) return new int[]{0, 0};
        try {
            Object obj = FURNACE_DATA_FIELD.get(menu);
            if (!(obj instanceof class_3913 data) || data.method_17389() < 4) return new int[]{0, 0};
            int litTime = Math.max(0, data.method_17390(0));
            int litDuration = Math.max(0, data.method_17390(1));
            int cookProgress = Math.max(0, data.method_17390(2));
            int cookTotal = Math.max(0, data.method_17390(3));
            int progress = cookTotal > 0 ? HoloState.clampByte(Math.round(cookProgress * 255.0F / cookTotal)) : 0;
            int burn = litDuration > 0
                    ? HoloState.clampByte(Math.round(litTime * 255.0F / litDuration))
                    : litTime > 0 ? 180 : 0;
            return new int[]{progress, burn};
        } catch (ReflectiveOperationException ignored) {
            return new int[]{0, 0};
        }
    }

    /**
     * Takes the first match in getDeclaredFields order and makes it accessible for later reads.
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
     * The helpers pass right and bottom one past the last pixel, so a 16x16 tile is (sx, sy, sx +
     * 16, sy + 16).
     */
    public interface RectIntSink {
        void fill(int left, int top, int right, int bottom, int color);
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
        // Walks class_465 and its superclasses, stopping before class_437, and keeps the first
        // non-static int field found for each name.
        for (Class<?> cls = class_465.class; cls != null && cls != class_437.class; cls = cls.getSuperclass()) {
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
        }
        if (left == null || top == null || w == null || h == null) {
            // Fall back to the declaration order of the mutable non-private int fields.
            List<Field> ints = new ArrayList<>();
            // Only protected or public, non-final, non-static int fields of class_465 itself are
            // listed. With eight or more, indexes 0 and 1 supply the size and 6 and 7 the
            // position; with exactly six, only indexes 4 and 5 supply the position, and sizes stay
            // null for the slot estimate. Fields already found by name are kept.
            for (Field f : class_465.class.getDeclaredFields()) {
                int mod = f.getModifiers();
                if (f.getType() != int.class
                        || Modifier.isStatic(mod)
                        || (!Modifier.isProtected(mod) && !Modifier.isPublic(mod))
                        || Modifier.isFinal(mod)) {
                    continue;
                }
                f.setAccessible(true);
                ints.add(f);
            }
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
