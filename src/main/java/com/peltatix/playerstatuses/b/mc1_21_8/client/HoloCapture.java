/*
 * Builds a compact snapshot of the local player's open menu (a layout kind, one byte code per
 * slot, a 0..1 cursor position, a click counter and two small extra values) and draws ping
 * highlights and banners over container screens. capture is the entry point. It advances a 16-bit
 * pulse counter on each new mouse press, classifies the menu, encodes its slots and maps the mouse
 * into coordinates relative to the slot area. Menu geometry comes from containerBounds, which
 * reads the screen's position and size through reflected fields resolved once at class load. The
 * pulse state is static and shared by every capture call until resetPulse clears it. The drawing
 * helpers share a 4000 ms lifetime with a 600 ms fade-out and emit rectangles through RectIntSink.
 */
package com.peltatix.playerstatuses.b.mc1_21_8.client;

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
     * Found by type, not by name: the first declared field of class_1720 whose type is assignable
     * to class_3913, or null if there is none, in which case furnace values read as zero.
     */
    private static final Field FURNACE_DATA_FIELD = findFurnaceDataField();
    /**
     * Resolved once; any of its four fields may be null, and readIntField then yields
     * Integer.MIN_VALUE so containerBounds falls back to estimates.
     */
    private static final BoundsFields BOUNDS_FIELDS = resolveBoundsFields();

    /**
     * Mouse state seen by the previous capture call; only an up-to-down edge advances the pulse.
     */
    private static boolean lastMouseDown;
    /**
     * Kept to 16 bits by the mask, so the press after 65535 gives 0.
     */
    private static int localPulseSeq;

    private HoloCapture() {
    }

    /**
     * Clears the edge state too, so a button still held at the next capture counts as a fresh
     * press.
     */
    public static void resetPulse() {
        lastMouseDown = false;
        localPulseSeq = 0;
    }

    /**
     * Empty string when there is no player or the held stack is empty; otherwise the held item's
     * description id passed through HoloState.sanitizeDescId.
     */
    public static String heldGhostHint(class_746 player) {
        if (player == null) return "";
        class_1799 held = player.method_6047();
        if (held == null || held.method_7960()) return "";
        return HoloState.sanitizeDescId(held.method_7909().method_7876());
    }

    /**
     * Edge detection runs before any layout decision, so presses are counted even on calls that
     * end up returning EMPTY.
     */
    public static HoloState.Projection capture(class_310 mc, PlayerStatus own, boolean includeSlots) {
        if (mc == null || mc.field_1724 == null || own == null) {
            return HoloState.Projection.EMPTY;
        }

        class_437 screen = ClientAccess.screen(mc);
        // A press counts only while a screen is open; with no screen mouseDown is false, which
        // re-arms the edge for the next press on a screen.
        boolean mouseDown = screen != null && mc.field_1729 != null
            && (mc.field_1729.method_1608() || mc.field_1729.method_1609());
        // Example: held down across three calls increments once; released and pressed again
        // increments once more.
        if (mouseDown && !lastMouseDown) {
            localPulseSeq = (localPulseSeq + 1) & 0xFFFF;
        }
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
            // Covers slots 0..maxSlot but never more than 54 or the menu's slot count. Example:
            // maxSlot 26 in a 63-slot menu gives min(27, min(54, 63)) = 27 bytes; a negative
            // maxSlot gives 0.
            int slotLimit = Math.min(Math.max(0, maxSlot + 1), Math.min(54, menu.field_7761.size()));
            byte[] slots;
            // Without slots the projection still carries layout, cursor, pulse and the extra
            // values, just an empty slot array.
            if (!includeSlots || maxSlot < 0 || slotLimit <= 0) {
                slots = new byte[0];
            } else {
                slots = new byte[slotLimit];
                for (int i = 0; i < slotLimit; i++) {
                    class_1735 slot = (class_1735) menu.field_7761.get(i);
                    // A null slot is encoded like an empty stack, code 0.
                    class_1799 stack = slot == null ? class_1799.field_8037 : slot.method_7677();
                    slots[i] = (byte) encodeSlotState(slot, stack);
                }
            }

            float[] uv = computeContainerCursorUv(mc, containerScreen, menu, bounds, maxSlot);
            int progress = 0;
            int aux = 0;
            // Furnace: progress is the cook fraction and aux the fuel fraction, both 0..255.
            // Crafting flags an item in slot 0, anvil and trading flag slot 2. Every other layout
            // leaves both at 0.
            if (menu instanceof class_1720 furnaceMenu) {
                int[] burnCook = readFurnaceData(furnaceMenu);
                progress = burnCook[0];
                aux = burnCook[1];
            } else if (layout == HoloState.LayoutKind.CRAFTING) {
                aux = hasItem(menu, 0) ? 1 : 0;
            } else if (layout == HoloState.LayoutKind.ANVIL || layout == HoloState.LayoutKind.TRADING) {
                aux = hasItem(menu, 2) ? 1 : 0;
            }

            return new HoloState.Projection(layout, slots, uv[0], uv[1], localPulseSeq, progress, aux);
        }

        // Without a container screen the layout comes only from the player's status, with no slots
        // and zero progress.
        HoloState.LayoutKind fallback = HoloState.LayoutKind.defaultFor(own);
        if (fallback.isNone()) {
            return HoloState.Projection.EMPTY;
        }

        float u = 0.5f;
        float v = 0.5f;
        // Mouse pixels are scaled to GUI units and then divided by the GUI size, so the screen
        // size cancels and u and v are simply fractions of the window. Example: x 960 in a 1920 px
        // window gives u 0.5. They stay at the centre when no screen is open.
        if (screen != null && mc.field_1729 != null && mc.method_22683() != null) {
            double mx = mc.field_1729.method_1603() * Math.max(1, screen.field_22789) / Math.max(1, mc.method_22683().method_4480());
            double my = mc.field_1729.method_1604() * Math.max(1, screen.field_22790) / Math.max(1, mc.method_22683().method_4507());
            u = HoloState.clamp01((float) (mx / Math.max(1, screen.field_22789)));
            v = HoloState.clamp01((float) (my / Math.max(1, screen.field_22790)));
        }

        // aux is 1 only while typing a command.
        int aux = fallback == HoloState.LayoutKind.TYPING && own.activity() == Activity.COMMAND ? 1 : 0;
        return new HoloState.Projection(fallback, new byte[0], u, v, localPulseSeq, 0, aux);
    }

    /**
     * The first matching instanceof check wins; unmatched menus take the status-derived layout,
     * and GENERIC_PANEL only if that is none.
     */
    private static HoloState.LayoutKind detectContainerLayout(class_1703 menu, PlayerStatus own) {
        if (menu instanceof class_1723) {
            return HoloState.LayoutKind.INVENTORY;
        }
        if (menu instanceof class_1707) {
            // Decided by total slot count. Example: a menu with 90 slots is CONTAINER_54, one with
            // 63 is CONTAINER_27.
            return menu.field_7761.size() >= 80 ? HoloState.LayoutKind.CONTAINER_54 : HoloState.LayoutKind.CONTAINER_27;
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
        if (!fromStatus.isNone()) {
            return fromStatus;
        }
        return HoloState.LayoutKind.GENERIC_PANEL;
    }

    /**
     * An out-of-range index reads as no item instead of throwing.
     */
    private static boolean hasItem(class_1703 menu, int index) {
        if (index < 0 || index >= menu.field_7761.size()) return false;
        class_1735 s = (class_1735) menu.field_7761.get(index);
        return s != null && !s.method_7677().method_7960();
    }

    /** 0 = empty, 3 = glint, 4 = full stack, 1 = plain stackable item, 2 = anything else. */
    private static int encodeSlotState(class_1735 slot, class_1799 stack) {
        // Checks run in priority order. An empty stack is 0, glint beats fullness, and fullness
        // beats the three conditions tested for code 2.
        if (stack == null || stack.method_7960()) {
            return 0;
        }
        if (stack.method_7942()) {
            return 3;
        }
        // Uses the slot's own limit for this stack, or 64 when there is no slot.
        int maxStack = slot == null ? 64 : slot.method_7676(stack);
        // Example: 64 items with a limit of 64 give 4, as do 16 with a limit of 16; single-item
        // stacks never reach 4 because maxStack must exceed 1.
        if (stack.method_7946() && maxStack > 1 && stack.method_7947() >= maxStack) {
            return 4;
        }
        // Only a stackable stack for which neither of the other two checks holds falls through to
        // 1.
        if (stack.method_7963() || stack.method_7986() || !stack.method_7946()) {
            return 2;
        }
        return 1;
    }

    /**
     * Maps the mouse to 0..1 over the box around the interactive slots, padded 8 GUI px on each
     * side. It falls back to the whole menu rectangle when fewer than two slots are found or the
     * box is empty.
     */
    private static float[] computeContainerCursorUv(class_310 mc, class_465<?> screen, class_1703 menu, int[] bounds, int maxInteractive) {
        if (mc.field_1729 == null || mc.method_22683() == null) {
            return new float[] {0.5f, 0.5f};
        }
        double mx = mc.field_1729.method_1603() * Math.max(1, screen.field_22789) / Math.max(1, mc.method_22683().method_4480());
        double my = mc.field_1729.method_1604() * Math.max(1, screen.field_22790) / Math.max(1, mc.method_22683().method_4507());

        double x0 = bounds[0];
        double y0 = bounds[1];
        double x1 = x0 + Math.max(1, bounds[2]);
        double y1 = y0 + Math.max(1, bounds[3]);
        // Needs at least two candidate slots (indices 0 and 1) for the slot box to be tried at
        // all.
        if (maxInteractive >= 1 && !menu.field_7761.isEmpty()) {
            int limit = Math.min(maxInteractive + 1, menu.field_7761.size());
            int minSx = Integer.MAX_VALUE;
            int minSy = Integer.MAX_VALUE;
            int maxSx = Integer.MIN_VALUE;
            int maxSy = Integer.MIN_VALUE;
            int count = 0;
            for (int i = 0; i < limit; i++) {
                class_1735 slot = (class_1735) menu.field_7761.get(i);
                if (slot == null) continue;
                minSx = Math.min(minSx, slot.field_7873);
                minSy = Math.min(minSy, slot.field_7872);
                // Each slot is treated as 16 px square from its top-left corner.
                maxSx = Math.max(maxSx, slot.field_7873 + 16);
                maxSy = Math.max(maxSy, slot.field_7872 + 16);
                count++;
            }
            // Example: slots spanning x 8..168 in a menu at left 100 give x0 = 100 and x1 = 276,
            // so a mouse at 188 yields u = 0.5.
            if (count >= 2 && maxSx > minSx && maxSy > minSy) {
                x0 = bounds[0] + minSx - 8.0;
                y0 = bounds[1] + minSy - 8.0;
                x1 = bounds[0] + maxSx + 8.0;
                y1 = bounds[1] + maxSy + 8.0;
            }
        }
        // The max guard avoids division by zero, and clamping pins a cursor outside the box to its
        // nearest edge.
        float u = HoloState.clamp01((float) ((mx - x0) / Math.max(1.0, x1 - x0)));
        float v = HoloState.clamp01((float) ((my - y0) / Math.max(1.0, y1 - y0)));
        return new float[] {u, v};
    }

    /**
     * Returns {left, top, width, height} in GUI coordinates; a null screen gives 176x166 at the
     * origin.
     */
    public static int[] containerBounds(class_465<?> screen) {
        if (screen == null) {
            return new int[] {0, 0, 176, 166};
        }

        int width = readIntField(BOUNDS_FIELDS.imageWidth, screen);
        int height = readIntField(BOUNDS_FIELDS.imageHeight, screen);
        // An unreadable or non-positive width or height is replaced independently by the
        // slot-based estimate.
        if (width <= 0 || height <= 0) {
            int[] slotExtent = estimateSizeFromSlots(screen.method_17577());
            if (width <= 0) width = slotExtent[0];
            if (height <= 0) height = slotExtent[1];
        }

        int left = readIntField(BOUNDS_FIELDS.leftPos, screen);
        int top = readIntField(BOUNDS_FIELDS.topPos, screen);
        // MIN_VALUE is readIntField's sentinel; the menu is then assumed centred. Example: screen
        // width 480 and menu width 176 give left 152.
        if (left == Integer.MIN_VALUE) left = (screen.field_22789 - width) / 2;
        if (top == Integer.MIN_VALUE) top = (screen.field_22790 - height) / 2;
        return new int[] {left, top, width, height};
    }

    /** Screen coordinates for a holo slot index, or null if not mapped. */
    public static int[] slotScreenCoords(class_465<?> screen, int holoSlotIndex) {
        // Null for a negative index, an index past the slot list, or one beyond the layout's
        // interactive limit.
        if (screen == null || holoSlotIndex < 0) return null;
        class_1703 menu = screen.method_17577();
        if (menu == null || holoSlotIndex >= menu.field_7761.size()) return null;
        // Status plays no part here beyond what defaultFor gives for NONE, so for unrecognised
        // menus the limit can differ from the one capture used.
        HoloState.LayoutKind layout = detectContainerLayout(menu, PlayerStatus.NONE);
        int limit = HoloGeometry.maxInteractiveSlot(layout);
        if (limit < 0 || holoSlotIndex > limit) return null;
        class_1735 slot = (class_1735) menu.field_7761.get(holoSlotIndex);
        if (slot == null) return null;
        int[] bounds = containerBounds(screen);
        // Top-left of the 16 px slot on screen, the same corner drawSlotPingRects expects as sx,
        // sy.
        return new int[] {bounds[0] + slot.field_7873, bounds[1] + slot.field_7872};
    }

    /** Banner text for an incoming ping or AFK knock. */
    public static class_2561 pingBannerComponent(class_310 mc, HoloState.Event event) {
        // A KNOCK_AFK event gets knock text without an item; every other action gets the ping
        // banner with the ghost item id.
        String senderName = ClientSide.playerName(mc, event.sender());
        if (event.action() == HoloState.Action.KNOCK_AFK) {
            return StatusText.holoKnockReceived(senderName);
        }
        return StatusText.holoPingBanner(senderName, event.ghostItemDescId());
    }

    /** Box whose width tracks the text, centered above the menu. */
    public static int[] bannerGeometry(class_465<?> screen, int textWidth) {
        // Width is at least 96, else text plus 18 (text 120 gives 138). The box is centred over
        // the menu, kept 4 px inside the screen edges, and set 4 px above the menu top but never
        // above y 4. Example: menu top 40 gives y 20.
        int[] bounds = containerBounds(screen);
        int w = Math.max(96, textWidth + 18);
        int h = 16;
        int centerX = bounds[0] + bounds[2] / 2;
        int x = Math.max(4, Math.min(screen.field_22789 - w - 4, centerX - w / 2));
        int y = Math.max(4, bounds[1] - h - 4);
        return new int[] {x, y, w, h};
    }

    /**
     * Corner pairs where the second corner is one past the last pixel, as the slot fill from sx to
     * sx + 16 shows; colour is ARGB.
     */
    public interface RectIntSink {
        void fill(int x1, int y1, int x2, int y2, int color);
    }

    /**
     * Animated ping highlight for a 16px inventory slot: fill tint, pulsing border, corner marks.
     * Fades out in the last 600ms before the ping expires.
     */
    public static void drawSlotPingRects(RectIntSink sink, int sx, int sy, int accentRgb, long ageMs) {
        // Nothing is drawn outside 0 <= ageMs < 4000. Example: ageMs 3700 leaves 300 ms, so fade
        // is 0.5.
        if (sink == null || ageMs < 0 || ageMs >= 4000L) return;
        float fade = 1.0f;
        long remain = 4000L - ageMs;
        if (remain < 600L) {
            fade = Math.max(0.0f, remain / 600.0f);
        }
        // Oscillates between 0.3 and 1.0 with a period of about 571 ms.
        float pulse = 0.65f + 0.35f * (float) Math.sin(ageMs * 0.011);
        int tintAlpha = HoloState.clampByte(Math.round(34.0f * fade * pulse));
        int ringAlpha = HoloState.clampByte(Math.round(230.0f * fade * pulse));
        int cornerAlpha = HoloState.clampByte(Math.round(255.0f * fade));

        // Alpha goes in the top byte and the accent keeps only its low 24 bits.
        int tint = (tintAlpha << 24) | (accentRgb & 0x00FFFFFF);
        int ring = (ringAlpha << 24) | (accentRgb & 0x00FFFFFF);
        int bright = (cornerAlpha << 24) | brightenRgb(accentRgb);

        // Tint fills the slot. The 2 px ring's top and bottom strips span the corners while the
        // side strips stop short of them, so no pixel is blended twice.
        sink.fill(sx, sy, sx + 16, sy + 16, tint);
        sink.fill(sx - 2, sy - 2, sx + 18, sy, ring);
        sink.fill(sx - 2, sy + 16, sx + 18, sy + 18, ring);
        sink.fill(sx - 2, sy, sx, sy + 16, ring);
        sink.fill(sx + 16, sy, sx + 18, sy + 16, ring);

        // Eight 5 px strips form L-shaped marks at each corner, one pixel outside the ring, at
        // full faded alpha without the pulse.
        sink.fill(sx - 3, sy - 3, sx + 2, sy - 2, bright);
        sink.fill(sx - 3, sy - 3, sx - 2, sy + 2, bright);
        sink.fill(sx + 14, sy - 3, sx + 19, sy - 2, bright);
        sink.fill(sx + 18, sy - 3, sx + 19, sy + 2, bright);
        sink.fill(sx - 3, sy + 18, sx + 2, sy + 19, bright);
        sink.fill(sx - 3, sy + 14, sx - 2, sy + 19, bright);
        sink.fill(sx + 14, sy + 18, sx + 19, sy + 19, bright);
        sink.fill(sx + 18, sy + 14, sx + 19, sy + 19, bright);

        // A ripple expands up to 7 px and fades during the first 650 ms. Example: at 325 ms t is
        // 0.5, expand is round(3.5) = 4 and alpha is 95.
        if (ageMs < 650L) {
            float t = ageMs / 650.0f;
            int expand = Math.round(t * 7.0f);
            int rAlpha = HoloState.clampByte(Math.round((1.0f - t) * 190.0f * fade));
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

    /** Dark label panel with a glowing accent top line while the banner is live (4s budget). */
    public static void drawBannerBox(RectIntSink sink, int x, int y, int w, int h, int accentRgb, long ageMs) {
        // Same 4000 ms lifetime and 600 ms fade as the slot highlight.
        if (sink == null || ageMs < 0 || ageMs >= 4000L) return;
        float fade = 1.0f;
        long remain = 4000L - ageMs;
        if (remain < 600L) {
            fade = Math.max(0.0f, remain / 600.0f);
        }
        int bgAlpha = HoloState.clampByte(Math.round(216.0f * fade));
        int borderAlpha = HoloState.clampByte(Math.round(235.0f * fade));
        int bg = (bgAlpha << 24) | 0x10141D;
        int accent = (borderAlpha << 24) | (accentRgb & 0x00FFFFFF);
        int dimBorder = (HoloState.clampByte(Math.round(130.0f * fade)) << 24) | (accentRgb & 0x00FFFFFF);
        // Dark background, a 2 px accent line on top, then dimmer 1 px sides and bottom below that
        // line.
        sink.fill(x, y, x + w, y + h, bg);
        sink.fill(x, y, x + w, y + 2, accent);
        sink.fill(x, y + h - 1, x + w, y + h, dimBorder);
        sink.fill(x, y + 2, x + 1, y + h - 1, dimBorder);
        sink.fill(x + w - 1, y + 2, x + w, y + h - 1, dimBorder);
    }

    /** Applies the banner fade to the alpha of an RGB text colour. */
    public static int fadeTextColor(int rgb, long ageMs) {
        // No range check here. Negative ages give full alpha, and ages past 4000 still keep alpha
        // at the floor of 8 instead of 0.
        long remain = 4000L - ageMs;
        float fade = remain < 600L ? Math.max(0.0f, remain / 600.0f) : 1.0f;
        int a = Math.max(8, HoloState.clampByte(Math.round(255.0f * fade)));
        return (a << 24) | (rgb & 0x00FFFFFF);
    }

    private static int brightenRgb(int rgb) {
        // Adds 55 per channel, capped at 255, and drops alpha. Example: 0x3366CC becomes 0x6A9DFF.
        int r = Math.min(255, ((rgb >>> 16) & 0xFF) + 55);
        int g = Math.min(255, ((rgb >>> 8) & 0xFF) + 55);
        int b = Math.min(255, (rgb & 0xFF) + 55);
        return (r << 16) | (g << 8) | b;
    }

    /**
     * Takes the furthest slot corner plus an 18 px slot and a 7 px margin, never below 176x166.
     * Example: max slot x 200 gives width 225.
     */
    private static int[] estimateSizeFromSlots(class_1703 menu) {
        if (menu == null || menu.field_7761.isEmpty()) {
            return new int[] {176, 166};
        }
        int maxX = 0;
        int maxY = 0;
        for (int i = 0; i < menu.field_7761.size(); i++) {
            class_1735 s = (class_1735) menu.field_7761.get(i);
            if (s == null) continue;
            maxX = Math.max(maxX, s.field_7873);
            maxY = Math.max(maxY, s.field_7872);
        }
        int w = Math.max(176, maxX + 18 + 7);
        int h = Math.max(166, maxY + 18 + 7);
        return new int[] {w, h};
    }

    private static int readIntField(Field field, Object target) {
        // MIN_VALUE marks a missing field or failed read, which callers treat as unknown.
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
            return new int[] {0, 0};
        }
        try {
            Object obj = FURNACE_DATA_FIELD.get(menu);
            if (!(obj instanceof class_3913)) {
                return new int[] {0, 0};
            }
            class_3913 data = (class_3913) obj;
            // Fewer than four values means zeros. Indices 0..3 are read as lit time, lit duration,
            // cook progress and cook total, each floored at 0.
            if (data.method_17389() < 4) {
                return new int[] {0, 0};
            }
            int litTime = Math.max(0, data.method_17390(0));
            int litDuration = Math.max(0, data.method_17390(1));
            int cookProgress = Math.max(0, data.method_17390(2));
            int cookTotal = Math.max(0, data.method_17390(3));
            // Example: cookProgress 100 of 200 gives round(127.5) = 128. With zero lit duration
            // but positive lit time, burn is 180.
            int progress = cookTotal > 0 ? HoloState.clampByte(Math.round(cookProgress * 255.0f / cookTotal)) : 0;
            int burn = litDuration > 0 ? HoloState.clampByte(Math.round(litTime * 255.0f / litDuration)) : (litTime > 0 ? 180 : 0);
            return new int[] {progress, burn};
        } catch (ReflectiveOperationException ignored) {
            return new int[] {0, 0};
        }
    }

    /**
     * Takes the first match in getDeclaredFields order and makes it accessible once, at class
     * load.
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
     * Any of these may be null when neither the name lookup nor the positional fallback found
     * them.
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

    /**
     * Looks up by name first, walking from class_465 up to but excluding class_437. Only
     * non-static int fields count, and the first match per name is kept.
     */
    private static BoundsFields resolveBoundsFields() {
        Field left = null;
        Field top = null;
        Field w = null;
        Field h = null;
        for (Class<?> cls = class_465.class; cls != null && cls != class_437.class; cls = cls.getSuperclass()) {
            for (Field f : cls.getDeclaredFields()) {
                if (f.getType() != int.class || java.lang.reflect.Modifier.isStatic(f.getModifiers())) continue;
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
        // Positional fallback over class_465's own non-static, non-final, public or protected int
        // fields. With 8 or more, indices 0 and 1 give width and height and 6 and 7 give left and
        // top. With exactly 6, only left and top come from 4 and 5. Any other count leaves the
        // gaps null.
        if (left == null || top == null || w == null || h == null) {
            List<Field> ints = new ArrayList<>();
            for (Field f : class_465.class.getDeclaredFields()) {
                int mod = f.getModifiers();
                if (f.getType() != int.class || java.lang.reflect.Modifier.isStatic(mod)) continue;
                if (!java.lang.reflect.Modifier.isProtected(mod) && !java.lang.reflect.Modifier.isPublic(mod)) continue;
                if (java.lang.reflect.Modifier.isFinal(mod)) continue;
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
