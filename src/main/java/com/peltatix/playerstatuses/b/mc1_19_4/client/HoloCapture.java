/*
 * Reads the local client's open screen and mouse on each call and builds a HoloState.Projection
 * from them. capture picks a layout kind from the menu's type, or from the player's status when no
 * class_465 screen is open. It then encodes up to 54 slot states as bytes, turns the mouse into a
 * 0..1 UV over the container or slot extent, and adds furnace or slot-filled extras. Container
 * bounds come from int fields on class_465 that are resolved once by reflection at class load,
 * with fallbacks, and slotScreenCoords and bannerGeometry reuse them. The draw methods send
 * rectangles through a RectIntSink for a 4000 ms effect whose fade matches fadeTextColor, while
 * lastMouseDown and localPulseSeq are static state shared by every capture call and cleared by
 * resetPulse.
 */
package com.peltatix.playerstatuses.b.mc1_19_4.client;

import com.peltatix.playerstatuses.Activity;
import com.peltatix.playerstatuses.HoloGeometry;
import com.peltatix.playerstatuses.HoloState;
import com.peltatix.playerstatuses.PlayerStatus;

import java.lang.reflect.Field;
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

/** Live observation of the local client. Maps live menu slot coordinates into container space via
 *  bounds reflected from the live screen's own layout fields. All output is the neutral
 *  {@link HoloState.Projection}. */
public final class HoloCapture {

    /** Batch rectangle sink used for all drawing. */
    public interface RectIntSink { void fill(int x0, int y0, int x1, int y1, int argb); }

    private HoloCapture() {}

    /**
     * Resolved once at class initialization; null when class_1720 declares no class_3913-typed
     * field, and then readFurnaceData always returns zeros.
     */
    private static final Field FURNACE_DATA_FIELD = findFurnaceDataField();
    /**
     * Resolved once; any of its four fields may be null, which readIntField reports as
     * Integer.MIN_VALUE.
     */
    private static final BoundsFields BOUNDS_FIELDS = resolveBoundsFields();
    /**
     * Button state seen by the previous capture call, kept so only a press edge advances
     * localPulseSeq.
     */
    private static boolean lastMouseDown;
    /**
     * Advanced once per press edge and sent in every projection, so a receiver can tell a new
     * click from a held one.
     */
    private static int localPulseSeq;

    /**
     * With lastMouseDown false, a button still held at the next capture counts as a fresh press
     * and sets the sequence to 1.
     */
    public static void resetPulse() {
        lastMouseDown = false;
        localPulseSeq = 0;
    }

    /** What the local player is holding in the main hand, as a sanitized item desc-id (hologram
     *  ghost-item hint). Empty when the player is missing or the main hand is bare. */
    public static String heldGhostHint(class_746 player) {
        if (player == null) return "";
        class_1799 held = player.method_6047();
        if (held == null || held.method_7960()) return "";
        // The main-hand item's description id, passed through HoloState.sanitizeDescId before use
        // as a hint.
        return HoloState.sanitizeDescId(held.method_7909().method_7876());
    }

    public static HoloState.Projection capture(class_310 mc, PlayerStatus own, boolean includeSlots) {
        if (mc == null || mc.field_1724 == null || own == null) {
            return HoloState.Projection.EMPTY;
        }
        class_437 screen = ClientAccess.screen(mc);
        // Either button counts, but only while a screen is open, so clicks made with no screen
        // open never advance the pulse.
        boolean mouseDown = screen != null && mc.field_1729 != null
                && (mc.field_1729.method_1608() || mc.field_1729.method_1609());
        // Rising edge only: the states down, down, up, down across four calls give two increments.
        if (mouseDown && !lastMouseDown) {
            // The mask keeps the sequence in 0..65535, so 65535 + 1 wraps to 0.
            localPulseSeq = (localPulseSeq + 1) & 0xFFFF;
        }
        // Stored before any early return below so the edge detection sees every call.
        lastMouseDown = mouseDown;

        if (screen instanceof class_465<?> containerScreen) {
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
            // Snapshot length is the inclusive max slot plus one, capped by 54 and by the menu
            // size; for example maxSlot 26 with 63 menu slots gives 27, and maxSlot -1 gives 0.
            int slotLimit = Math.min(Math.max(0, maxSlot + 1), Math.min(54, menu.field_7761.size()));
            byte[] slots;
            // An empty array when slots aren't wanted or the layout has no interactive slot; UV,
            // progress and aux are still filled.
            if (!includeSlots || maxSlot < 0 || slotLimit <= 0) {
                slots = new byte[0];
            } else {
                slots = new byte[slotLimit];
                for (int i = 0; i < slotLimit; i++) {
                    class_1735 slot = (class_1735) menu.field_7761.get(i);
                    // A null slot is treated as the empty stack, which encodes as 0.
                    class_1799 stack = slot == null ? class_1799.field_8037 : slot.method_7677();
                    slots[i] = (byte) encodeSlotState(slot, stack);
                }
            }

            float[] uv = computeContainerCursorUv(mc, containerScreen, menu, bounds, maxSlot);
            int progress = 0;
            int aux = 0;
            // class_1720 menus send furnace progress and burn level, both 0..255; CRAFTING flags
            // whether slot 0 holds an item and ANVIL or TRADING flag slot 2.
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

        // With no class_465 screen the layout comes only from the player's status, with no slots.
        HoloState.LayoutKind fallback = HoloState.LayoutKind.defaultFor(own);
        if (fallback.isNone()) {
            return HoloState.Projection.EMPTY;
        }

        // Centre is the default when no screen, mouse handler or window is available.
        float u = 0.5f;
        float v = 0.5f;
        if (screen != null && mc.field_1729 != null && mc.method_22683() != null) {
            // Scales the raw mouse position into screen units and then normalizes; with
            // field_22789 480, method_4480() 1920 and method_1603() 960, mx is 240 and u is 0.5.
            double mx = mc.field_1729.method_1603() * Math.max(1, screen.field_22789)
                    / Math.max(1, mc.method_22683().method_4480());
            double my = mc.field_1729.method_1604() * Math.max(1, screen.field_22790)
                    / Math.max(1, mc.method_22683().method_4507());
            u = HoloState.clamp01((float) (mx / Math.max(1, screen.field_22789)));
            v = HoloState.clamp01((float) (my / Math.max(1, screen.field_22790)));
        }
        // aux is 1 only for a TYPING layout while the activity is COMMAND.
        int aux = fallback == HoloState.LayoutKind.TYPING && own.activity() == Activity.COMMAND ? 1 : 0;
        return new HoloState.Projection(fallback, new byte[0], u, v, localPulseSeq, 0, aux);
    }

    /**
     * Type checks run first and the status only decides for menus they miss; when its default is
     * none, GENERIC_PANEL is used.
     */
    private static HoloState.LayoutKind detectContainerLayout(class_1703 menu, PlayerStatus status) {
        if (menu instanceof class_1723) return HoloState.LayoutKind.INVENTORY;
        if (menu instanceof class_1707) {
            // The slot count decides the size: a class_1707 menu with 90 slots maps to
            // CONTAINER_54 and one with 63 maps to CONTAINER_27.
            return menu.field_7761.size() >= 80 ? HoloState.LayoutKind.CONTAINER_54 : HoloState.LayoutKind.CONTAINER_27;
        }
        if (menu instanceof class_1733) return HoloState.LayoutKind.CONTAINER_27;
        if (menu instanceof class_1714) return HoloState.LayoutKind.CRAFTING;
        if (menu instanceof class_1720) return HoloState.LayoutKind.FURNACE;
        if (menu instanceof class_1718) return HoloState.LayoutKind.ENCHANTING;
        if (menu instanceof class_1706) return HoloState.LayoutKind.ANVIL;
        if (menu instanceof class_1728) return HoloState.LayoutKind.TRADING;
        HoloState.LayoutKind fromStatus = HoloState.LayoutKind.defaultFor(status);
        return fromStatus.isNone() ? HoloState.LayoutKind.GENERIC_PANEL : fromStatus;
    }

    private static boolean hasItem(class_1703 menu, int index) {
        // The index is bounds-checked, so a short menu yields false instead of throwing.
        if (index < 0 || index >= menu.field_7761.size()) return false;
        class_1735 slot = (class_1735) menu.field_7761.get(index);
        return slot != null && !slot.method_7677().method_7960();
    }

    /**
     * Codes: 0 empty, 3 when method_7942 holds (tested first), 4 for a stackable stack at or above
     * its slot limit, 1 for a stackable stack with neither method_7963 nor method_7986, and 2
     * otherwise.
     */
    private static int encodeSlotState(class_1735 slot, class_1799 stack) {
        if (stack == null || stack.method_7960()) {
            return 0;
        }
        if (stack.method_7942()) {
            return 3;
        }
        // Uses the slot's own limit for this stack, or 64 with no slot; a count of 64 against a
        // limit of 64 gives 4.
        int maxStack = slot == null ? 64 : slot.method_7676(stack);
        if (stack.method_7946() && maxStack > 1 && stack.method_7947() >= maxStack) {
            return 4;
        }
        if (!stack.method_7963() && !stack.method_7986() && stack.method_7946()) {
            return 1;
        }
        return 2;
    }

    /** Container-space cursor UV. The UV is normalized against the interactive-slot extent
     *  expanded by half a slot on each side, so the cursor lands on the slot the user is actually
     *  over. Falls back to the full bounds rect when slot geometry is unavailable, and to
     *  0.5/0.5 without a cursor. */
    private static float[] computeContainerCursorUv(class_310 mc, class_465<?> screen,
                                                    class_1703 menu, int[] bounds, int maxInteractive) {
        // Without a mouse handler or window the cursor sits at the centre.
        if (mc.field_1729 == null || mc.method_22683() == null) {
            return new float[]{0.5f, 0.5f};
        }
        double mx = mc.field_1729.method_1603() * Math.max(1, screen.field_22789)
                / Math.max(1, mc.method_22683().method_4480());
        double my = mc.field_1729.method_1604() * Math.max(1, screen.field_22790)
                / Math.max(1, mc.method_22683().method_4507());

        double x0 = bounds[0];
        double y0 = bounds[1];
        // The default rectangle is the whole container, with width and height floored at 1.
        double x1 = x0 + Math.max(1, bounds[2]);
        double y1 = y0 + Math.max(1, bounds[3]);

        // Slot geometry needs an inclusive max of at least 1, so at least slots 0 and 1 can take
        // part.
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
                minSx = Math.min(minSx, slot.field_7873);
                minSy = Math.min(minSy, slot.field_7872);
                // Adding 16 makes the maxima the right and bottom edges of each 16px cell.
                maxSx = Math.max(maxSx, slot.field_7873 + 16);
                maxSy = Math.max(maxSy, slot.field_7872 + 16);
                count++;
            }
            // With slot x from 8 to 152 (right edge 168) and left 100, x0 is 100 + 8 - 8 = 100 and
            // x1 is 100 + 168 + 8 = 276, half a slot of margin on each side.
            if (count >= 2 && maxSx > minSx && maxSy > minSy) {
                x0 = bounds[0] + minSx - 8.0;
                y0 = bounds[1] + minSy - 8.0;
                x1 = bounds[0] + maxSx + 8.0;
                y1 = bounds[1] + maxSy + 8.0;
            }
        }
        // The divisor is floored at 1, and clamping pins a cursor outside the rectangle to the
        // nearest edge.
        float u = HoloState.clamp01((float) ((mx - x0) / Math.max(1.0, x1 - x0)));
        float v = HoloState.clamp01((float) ((my - y0) / Math.max(1.0, y1 - y0)));
        return new float[]{u, v};
    }

    /** Live container bounds {leftPos, topPos, imageWidth, imageHeight} reflected off the running
     *  screen instance. The field set is resolved once against the container screen hierarchy;
     *  when it can't be read, size falls back to a slot-extent estimate and the origin to a
     *  centered default. */
    public static int[] containerBounds(class_465<?> screen) {
        if (screen == null) {
            return new int[]{0, 0, 176, 166};
        }
        int width = readIntField(BOUNDS_FIELDS.imageWidth, screen);
        int height = readIntField(BOUNDS_FIELDS.imageHeight, screen);
        // The slot estimate replaces only the dimension that couldn't be read, since a missing
        // field reads as Integer.MIN_VALUE, which is not positive.
        if (width <= 0 || height <= 0) {
            int[] slotExtent = estimateSizeFromSlots(screen.method_17577());
            if (width <= 0) width = slotExtent[0];
            if (height <= 0) height = slotExtent[1];
        }
        int left = readIntField(BOUNDS_FIELDS.leftPos, screen);
        int top = readIntField(BOUNDS_FIELDS.topPos, screen);
        // Centres the box when the origin can't be read; a screen 480 wide with width 176 gives
        // left 152.
        if (left == Integer.MIN_VALUE) left = (screen.field_22789 - width) / 2;
        if (top == Integer.MIN_VALUE) top = (screen.field_22790 - height) / 2;
        return new int[]{left, top, width, height};
    }

    /** Absolute screen pixel coordinates of the top-left corner of one of the snapshot's slots
     *  ({leftPos + slot.x, topPos + slot.y}). Null if the menu is gone or the slot is outside the
     *  snapshot range. */
    public static int[] slotScreenCoords(class_465<?> screen, int holoSlotIndex) {
        if (screen == null || holoSlotIndex < 0) {
            return null;
        }
        class_1703 menu = screen.method_17577();
        if (menu == null || holoSlotIndex >= menu.field_7761.size()) {
            return null;
        }
        // Mirror capture(): the same layout's max interactive slot bounds the snapshot.
        HoloState.LayoutKind layout = detectContainerLayout(menu, PlayerStatus.NONE);
        int limit = HoloGeometry.maxInteractiveSlot(layout);
        // The limit is an inclusive maximum index, as in capture.
        if (limit < 0 || holoSlotIndex > limit) {
            return null;
        }
        class_1735 slot = (class_1735) menu.field_7761.get(holoSlotIndex);
        if (slot == null) {
            return null;
        }
        int[] bounds = containerBounds(screen);
        // Slot positions are relative to the container origin, so the origin is added.
        return new int[]{bounds[0] + slot.field_7873, bounds[1] + slot.field_7872};
    }

    /** Banner text for a received ping or AFK knock. */
    public static class_2561 pingBannerComponent(class_310 mc, HoloState.Event event) {
        // Sender name comes from ClientSide; an AFK knock gets its own text and every other action
        // gets the ping banner with the ghost item.
        String senderName = ClientSide.playerName(mc, event.sender());
        if (event.action() == HoloState.Action.KNOCK_AFK) {
            return StatusText.holoKnockReceived(senderName);
        }
        return StatusText.holoPingBanner(senderName, event.ghostItemDescId());
    }

    /** Banner box {x, y, w, h} anchored above the container top edge. */
    public static int[] bannerGeometry(class_465<?> screen, int textWidth) {
        int[] bounds = containerBounds(screen);
        // At least 96 wide with 9px padding on each side; a text width of 120 gives 138.
        int w = Math.max(96, textWidth + 18);
        int h = 16;
        int centerX = bounds[0] + bounds[2] / 2;
        // Centred on the container but kept 4px inside the screen edges; on a 480-wide screen with
        // w 138, x stays within 4..338.
        int x = Math.max(4, Math.min(screen.field_22789 - w - 4, centerX - w / 2));
        // Sits 4px above the container top; when there is no room it is pinned at y 4 and may
        // overlap the container.
        int y = Math.max(4, bounds[1] - h - 4);
        return new int[]{x, y, w, h};
    }

    /** Slot ping highlight frame (4 s, linear fade over the last 600 ms): a pulsing accent tint +
     *  ring around the 16px slot cell with corner accents and an expanding ripple. All drawing
     *  goes through the batch sink. */
    public static void drawSlotPingRects(RectIntSink sink, int sx, int sy, int accentRgb, long ageMs) {
        // Nothing is drawn for a negative age or at 4000 ms and later.
        if (sink == null || ageMs < 0L || ageMs >= 4000L) {
            return;
        }
        float fade = 1.0f;
        long remain = 4000L - ageMs;
        // Linear fade from 1 at 3400 ms to 0 at 4000 ms; an age of 3700 leaves 300 ms and gives
        // 0.5.
        if (remain < 600L) {
            fade = Math.max(0.0f, remain / 600.0f);
        }
        // Gentle pulse on the fill and ring.
        float pulse = 0.65f + 0.35f * (float) Math.sin(ageMs * 0.011);
        int tintAlpha = HoloState.clampByte(Math.round(34f * fade * pulse));
        int ringAlpha = HoloState.clampByte(Math.round(230f * fade * pulse));
        // The corners fade but do not pulse.
        int cornerAlpha = HoloState.clampByte(Math.round(255f * fade));

        int tint = (tintAlpha << 24) | (accentRgb & 0xFFFFFF);
        int ring = (ringAlpha << 24) | (accentRgb & 0xFFFFFF);
        int bright = (cornerAlpha << 24) | brightenRgb(accentRgb);

        // Translucent fill over the 16px slot cell.
        sink.fill(sx, sy, sx + 16, sy + 16, tint);
        // 2px ring just outside the cell.
        sink.fill(sx - 2, sy - 2, sx + 18, sy, ring);
        sink.fill(sx - 2, sy + 16, sx + 18, sy + 18, ring);
        sink.fill(sx - 2, sy, sx, sy + 16, ring);
        sink.fill(sx + 16, sy, sx + 18, sy + 16, ring);
        // Bright corner accents, like targeting brackets.
        sink.fill(sx - 3, sy - 3, sx + 2, sy - 2, bright);
        sink.fill(sx - 3, sy - 3, sx - 2, sy + 2, bright);
        sink.fill(sx + 14, sy - 3, sx + 19, sy - 2, bright);
        sink.fill(sx + 18, sy - 3, sx + 19, sy + 2, bright);
        sink.fill(sx - 3, sy + 18, sx + 2, sy + 19, bright);
        sink.fill(sx - 3, sy + 14, sx - 2, sy + 19, bright);
        sink.fill(sx + 14, sy + 18, sx + 19, sy + 19, bright);
        sink.fill(sx + 18, sy + 14, sx + 19, sy + 19, bright);

        // Expanding ripple during the first 650 ms: an outline that grows and fades.
        if (ageMs < 650L) {
            // t goes from 0 to 1; at 325 ms t is 0.5, expand is round(3.5) = 4 and alpha is 95
            // times fade.
            float t = ageMs / 650f;
            int expand = Math.round(t * 7f);
            int rAlpha = HoloState.clampByte(Math.round((1f - t) * 190f * fade));
            int ripple = (rAlpha << 24) | (bright & 0xFFFFFF);
            int x0 = sx - 2 - expand, y0 = sy - 2 - expand, x1 = sx + 18 + expand, y1 = sy + 18 + expand;
            // Four 1px edges; the side edges are shortened by one pixel at each end so the corners
            // aren't drawn twice.
            sink.fill(x0, y0, x1, y0 + 1, ripple);
            sink.fill(x0, y1 - 1, x1, y1, ripple);
            sink.fill(x0, y0 + 1, x0 + 1, y1 - 1, ripple);
            sink.fill(x1 - 1, y0 + 1, x1, y1 - 1, ripple);
        }
    }

    /** Header bar: a 2px accent strip over a translucent panel, so the holo banner reads as a
     *  distinct overlay rather than a part of the container GUI. */
    public static void drawBannerBox(RectIntSink sink, int x, int y, int w, int h, int accentRgb, long ageMs) {
        if (sink == null || ageMs < 0L || ageMs >= 4000L) {
            return;
        }
        float fade = 1.0f;
        long remain = 4000L - ageMs;
        if (remain < 600L) {
            fade = Math.max(0.0f, remain / 600.0f);
        }
        // Background and borders fade together over the same last 600 ms as the slot highlight.
        int bgAlpha = HoloState.clampByte(Math.round(216f * fade));
        int borderAlpha = HoloState.clampByte(Math.round(235f * fade));
        int bg = (bgAlpha << 24) | 0x10141D;
        int accent = (borderAlpha << 24) | (accentRgb & 0xFFFFFF);
        int dimBorder = (HoloState.clampByte(Math.round(130f * fade)) << 24) | (accentRgb & 0xFFFFFF);

        sink.fill(x, y, x + w, y + h, bg);
        sink.fill(x, y, x + w, y + 2, accent);          // accent header strip
        // The bottom and side borders start below the 2px header strip and use a dimmer alpha than
        // the header.
        sink.fill(x, y + h - 1, x + w, y + h, dimBorder);
        sink.fill(x, y + 2, x + 1, y + h - 1, dimBorder);
        sink.fill(x + w - 1, y + 2, x + w, y + h - 1, dimBorder);
    }

    /** Text fades with its backdrop. */
    public static int fadeTextColor(int rgb, long ageMs) {
        // There is no early return: ages at 4000 ms or more give zero fade, and negative ages give
        // full alpha.
        long remain = 4000L - ageMs;
        float fade = remain < 600L ? Math.max(0f, remain / 600.0f) : 1f;
        // Alpha never drops below 8, so even fully faded text keeps a nonzero alpha.
        int a = Math.max(8, HoloState.clampByte(Math.round(255f * fade)));
        return (a << 24) | (rgb & 0xFFFFFF);
    }

    private static int brightenRgb(int rgb) {
        // Adds 55 per channel, capped at 255, and drops the alpha byte; 0x20C0F0 becomes 0x57F7FF.
        int r = Math.min(255, ((rgb >>> 16) & 0xFF) + 55);
        int g = Math.min(255, ((rgb >>> 8) & 0xFF) + 55);
        int b = Math.min(255, (rgb & 0xFF) + 55);
        return (r << 16) | (g << 8) | b;
    }

    /**
     * Used only when width or height can't be read from the screen.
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
        // The farthest slot origin plus 18 plus 7, never below 176 by 166; a farthest x of 152
        // gives 177.
        int w = Math.max(176, maxX + 18 + 7);
        int h = Math.max(166, maxY + 18 + 7);
        return new int[]{w, h};
    }

    /**
     * Integer.MIN_VALUE is the sentinel for a missing field or failed read, and containerBounds
     * tests for it.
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

    private static int[] readFurnaceData(class_1720 menu) {
        if (FURNACE_DATA_FIELD == null || menu == null) {
            return new int[]{0, 0};
        }
        try {
            Object data = FURNACE_DATA_FIELD.get(menu);
            if (!(data instanceof class_3913 contained)) {
                return new int[]{0, 0};
            }
            // Needs at least four values; indices 0 to 3 are read as lit time, lit duration, cook
            // progress and cook total.
            if (contained.method_17389() < 4) {
                return new int[]{0, 0};
            }
            int litTime = Math.max(0, contained.method_17390(0));
            int litDuration = Math.max(0, contained.method_17390(1));
            int cookProgress = Math.max(0, contained.method_17390(2));
            int cookTotal = Math.max(0, contained.method_17390(3));
            // Progress scales to 0..255; 100 of 200 gives round(127.5) = 128.
            int progress = cookTotal > 0 ? HoloState.clampByte(Math.round((cookProgress * 255f) / cookTotal)) : 0;
            // Burn scales the same way; with a zero duration, any positive lit time reports 180
            // and none reports 0.
            int burn = litDuration > 0 ? HoloState.clampByte(Math.round((litTime * 255f) / litDuration))
                    : (litTime > 0 ? 180 : 0);
            return new int[]{progress, burn};
        } catch (ReflectiveOperationException ignored) {
            return new int[]{0, 0};
        }
    }

    private static Field findFurnaceDataField() {
        // The first declared field whose type is assignable to class_3913 is made accessible and
        // used.
        for (Field f : class_1720.class.getDeclaredFields()) {
            if (class_3913.class.isAssignableFrom(f.getType())) {
                f.setAccessible(true);
                return f;
            }
        }
        return null;
    }

    /**
     * Holds the four reflected fields; any of them may be null.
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
        // Walks from class_465 up to, but not including, class_437; a subclass field found first
        // wins over a same-named field higher up.
        for (Class<?> cls = class_465.class; cls != null && cls != class_437.class; cls = cls.getSuperclass()) {
            for (Field f : cls.getDeclaredFields()) {
                if (f.getType() != int.class || java.lang.reflect.Modifier.isStatic(f.getModifiers())) {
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
        if (left == null || top == null || w == null || h == null) {
            // The positional fallback only considers class_465's own non-static, non-final,
            // protected or public int fields, in getDeclaredFields order.
            List<Field> ints = new ArrayList<>();
            for (Field f : class_465.class.getDeclaredFields()) {
                int mod = f.getModifiers();
                if (f.getType() == int.class && !java.lang.reflect.Modifier.isStatic(mod)
                        && (java.lang.reflect.Modifier.isProtected(mod)
                        || java.lang.reflect.Modifier.isPublic(mod))
                        && !java.lang.reflect.Modifier.isFinal(mod)) {
                    f.setAccessible(true);
                    ints.add(f);
                }
            }
            // Names not found: bind by declaration order of the non-final instance int fields.
            // With eight or more, width/height are assumed first and leftPos/topPos at 6 and 7;
            // with exactly six, only leftPos/topPos are taken from positions 4 and 5.
            if (ints.size() >= 8) {
                // Fields already matched by name are kept, and with any count other than six or at
                // least eight nothing is bound here.
                if (w == null) w = ints.get(0);
                if (h == null) h = ints.get(1);
                if (left == null) left = ints.get(6);
                if (top == null) top = ints.get(7);
            } else if (ints.size() == 6) {
                if (left == null) left = ints.get(4);
                if (top == null) top = ints.get(5);
            }
        }
        // Fields still null make readIntField return the sentinel, so containerBounds uses its
        // estimate and centred defaults.
        return new BoundsFields(left, top, w, h);
    }
}
