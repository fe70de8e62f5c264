/*
 * Samples the local player's open screen into a HoloState.Projection and supplies the pixel maths
 * for drawing ping highlights and attention banners. capture is the entry point: it advances a
 * static click-pulse counter, picks a layout from the menu's runtime type (or from the player's
 * status when no container screen is open), encodes up to 54 slot bytes, and maps the cursor into
 * 0..1 UV. Container bounds and furnace data are read through reflective Field handles resolved
 * once during class initialization, and a failed read yields a sentinel or default instead of
 * throwing. The drawing helpers only emit rectangles to a RectIntSink and share one 4000 ms
 * lifetime with a 600 ms fade tail.
 */
package com.peltatix.playerstatuses.b.mc1_17.client;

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
 * Client-side container/screen capture for the local hologram projection, plus the rect helpers
 * used to draw PING/KNOCK attention banners and slot highlights.
 *
 * <p>Container bounds and the furnace {@code ContainerData} (indices 0=lit, 1=litTotal,
 * 2=progress, 3=total) are read reflectively; missing fields degrade to defaults.
 */
public final class HoloCapture {

    private HoloCapture() {}

    // ==================================================================== pulse

    /** Edge pulse state: the rising edge of either mouse button while a screen is open bumps the sequence. */
    private static boolean lastMouseDown;
    /**
     * Masked to 16 bits in capture, so it cycles through 0..65535; every projection carries the
     * current value until resetPulse clears it.
     */
    private static int localPulseSeq;

    /**
     * Clearing both fields means a button already held at the next capture counts as a fresh
     * rising edge, so the first press after a reset yields sequence 1.
     */
    public static void resetPulse() {
        lastMouseDown = false;
        localPulseSeq = 0;
    }

    /** Client "held" ghost-item hint from the local player's main hand (descId only, never NBT). */
    public static String heldGhostHint(class_746 player) {
        // Both a null player and an empty main hand give the empty string, never null.
        if (player == null) return "";
        class_1799 held = player.method_6047();
        if (held == null || held.method_7960()) return "";
        return HoloState.sanitizeDescId(held.method_7909().method_7876());
    }

    // ==================================================================== capture

    /**
     * Builds a local {@link HoloState.Projection} for the player's own projector. Container geometry
     * and per-slot visuals are sampled only when a container screen is open; otherwise the layout
     * falls back to the player's status, or {@code Projection.EMPTY} when there is none.
     *
     * @param includeSlots when false, the projection carries no slot bytes
     */
    public static HoloState.Projection capture(class_310 mc, PlayerStatus own, boolean includeSlots) {
        // Any missing piece returns the shared EMPTY projection before the pulse state is touched,
        // so a press with no player does not advance the sequence.
        if (mc == null || mc.field_1724 == null || own == null) {
            return HoloState.Projection.EMPTY;
        }
        class_437 screen = ClientAccess.screen(mc);
        // mouseDown is always false when no screen is open, so closing a screen while a button is
        // held resets the edge detector.
        boolean mouseDown = screen != null && mc.field_1729 != null
                && (mc.field_1729.method_1608() || mc.field_1729.method_1609());
        // Only the up-to-down transition increments; a button held across many captures counts
        // once. Example: 65535 + 1 masked with 0xFFFF wraps to 0.
        if (mouseDown && !lastMouseDown) {
            localPulseSeq = (localPulseSeq + 1) & 0xFFFF;
        }
        // Stored after the check so the next call compares against this call's state.
        lastMouseDown = mouseDown;

        if (screen instanceof class_465) {
            @SuppressWarnings("unchecked")
            class_465<?> acs = (class_465<?>) (Object) screen;
            class_1703 menu = acs.method_17577();
            if (menu == null) return HoloState.Projection.EMPTY;

            HoloState.LayoutKind layout = detectContainerLayout(menu, own);
            if (layout.isNone()) return HoloState.Projection.EMPTY;

            int[] bounds = containerBounds(acs);
            int maxSlot = HoloGeometry.maxInteractiveSlot(layout);
            // Caps slot bytes at the smallest of the layout's last interactive index plus one, 54,
            // and the menu's slot count. Example: maxSlot 26 with 63 slots gives min(27, min(54,
            // 63)) = 27; a negative maxSlot gives 0.
            int slotLimit = Math.min(Math.max(0, maxSlot + 1), Math.min(54, menu.field_7761.size()));
            byte[] slots;
            if (includeSlots && maxSlot >= 0 && slotLimit > 0) {
                slots = new byte[slotLimit];
                for (int i = 0; i < slotLimit; i++) {
                    class_1735 slot = menu.field_7761.get(i);
                    // A null slot is encoded with class_1799.field_8037 and a null slot argument,
                    // which encodeSlotState handles by assuming a stack limit of 64.
                    class_1799 stack = slot == null ? class_1799.field_8037 : slot.method_7677();
                    slots[i] = (byte) encodeSlotState(slot, stack);
                }
            } else {
                // Slots excluded, or a layout without interactive slots, still sends a zero-length
                // array, never null.
                slots = new byte[0];
            }

            float[] uv = computeContainerCursorUv(mc, acs, menu, bounds, maxSlot);
            int progress = 0;
            int aux = 0;
            // The furnace test is by menu type and comes first; its progress and burn values fill
            // progress and aux respectively.
            if (menu instanceof class_1720) {
                int[] fu = readFurnaceData((class_1720) (Object) menu);
                progress = fu[0];
                aux = fu[1];
            } else if (layout == HoloState.LayoutKind.CRAFTING) {
                // For crafting, aux is 1 when slot 0 holds an item; anvil and trading probe slot 2
                // instead. hasItem returns false for out-of-range indices.
                aux = hasItem(menu, 0) ? 1 : 0;
            } else if (layout == HoloState.LayoutKind.ANVIL || layout == HoloState.LayoutKind.TRADING) {
                aux = hasItem(menu, 2) ? 1 : 0;
            }
            return new HoloState.Projection(layout, slots, uv[0], uv[1], localPulseSeq, progress, aux);
        }

        // With no container screen the layout comes from the player's status alone and carries no
        // slot bytes.
        HoloState.LayoutKind fallback = HoloState.LayoutKind.defaultFor(own);
        if (fallback.isNone()) return HoloState.Projection.EMPTY;
        // UV stays at the centre when there is no screen, mouse handler or window.
        float u = 0.5f;
        float v = 0.5f;
        if (screen != null && mc.field_1729 != null && mc.method_22683() != null) {
            // The cursor is scaled by screen width over method_4480 and then divided by the screen
            // width again, so u is effectively the raw cursor x over method_4480. Example: 960
            // over 1920 gives 0.5 whatever the screen width; Math.max(1, ...) keeps every divisor
            // non-zero.
            double mx = mc.field_1729.method_1603() * Math.max(1, screen.field_22789)
                    / Math.max(1, mc.method_22683().method_4480());
            double my = mc.field_1729.method_1604() * Math.max(1, screen.field_22790)
                    / Math.max(1, mc.method_22683().method_4507());
            u = HoloState.clamp01((float) (mx / Math.max(1, screen.field_22789)));
            v = HoloState.clamp01((float) (my / Math.max(1, screen.field_22790)));
        }
        // Typing indicator: aux flags that a command is being typed.
        int aux = (fallback == HoloState.LayoutKind.TYPING && own.activity() == Activity.COMMAND) ? 1 : 0;
        // Progress is always 0 on this path, while the pulse sequence is the same counter
        // container captures use.
        return new HoloState.Projection(fallback, new byte[0], u, v, localPulseSeq, 0, aux);
    }

    /**
     * Maps the menu's runtime type to a layout through a fixed instanceof chain; unknown types
     * fall back to the status-derived layout and, when that is none, to GENERIC_PANEL.
     */
    private static HoloState.LayoutKind detectContainerLayout(class_1703 menu, PlayerStatus own) {
        if (menu instanceof class_1723) return HoloState.LayoutKind.INVENTORY;
        if (menu instanceof class_1707) {
            // The 80-slot threshold separates the two sizes: a 90-slot menu maps to CONTAINER_54
            // and a 63-slot one to CONTAINER_27.
            return menu.field_7761.size() >= 80 ? HoloState.LayoutKind.CONTAINER_54
                    : HoloState.LayoutKind.CONTAINER_27;
        }
        if (menu instanceof class_1733) return HoloState.LayoutKind.CONTAINER_27;
        if (menu instanceof class_1714) return HoloState.LayoutKind.CRAFTING;
        if (menu instanceof class_1720) return HoloState.LayoutKind.FURNACE;
        if (menu instanceof class_1718) return HoloState.LayoutKind.ENCHANTING;
        if (menu instanceof class_1706) return HoloState.LayoutKind.ANVIL;
        if (menu instanceof class_1728) return HoloState.LayoutKind.TRADING;
        HoloState.LayoutKind fromStatus = HoloState.LayoutKind.defaultFor(own);
        return fromStatus.isNone() ? HoloState.LayoutKind.GENERIC_PANEL : fromStatus;
    }

    /**
     * Out-of-range indices and null slots count as empty, so callers can probe fixed indices on
     * any menu.
     */
    private static boolean hasItem(class_1703 menu, int index) {
        if (index < 0 || index >= menu.field_7761.size()) return false;
        class_1735 s = menu.field_7761.get(index);
        return s != null && !s.method_7677().method_7960();
    }

    /** Pure slot -> occupancy byte encoding. */
    private static int encodeSlotState(class_1735 slot, class_1799 stack) {
        // Codes, tested in this order: 0 empty, 3 when method_7942 holds, 4 for a full stackable
        // stack, 1 for a stackable stack failing both method_7963 and method_7986, 2 otherwise. A
        // full stack that also satisfies method_7942 still encodes as 3.
        if (stack == null || stack.method_7960()) return 0;
        if (stack.method_7942()) return 3;
        int maxStack = slot == null ? 64 : slot.method_7676(stack);
        // maxStack must exceed 1, so a stack limited to one item never reads as full; 64 of 64
        // gives 4, while 63 falls through to 1 or 2.
        if (stack.method_7946() && maxStack > 1 && stack.method_7947() >= maxStack) {
            return 4;
        }
        if (!stack.method_7963() && !stack.method_7986() && stack.method_7946()) {
            return 1;
        }
        return 2;
    }

    /** Container cursor UV, normalized over the union of the menu's interactive slot footprints. */
    private static float[] computeContainerCursorUv(class_310 mc, class_465<?> screen, class_1703 menu,
            int[] bounds, int maxInteractive) {
        // A missing mouse handler or window gives the centre UV.
        if (mc.field_1729 == null || mc.method_22683() == null) return new float[] {0.5f, 0.5f};
        double mx = mc.field_1729.method_1603() * Math.max(1, screen.field_22789)
                / Math.max(1, mc.method_22683().method_4480());
        double my = mc.field_1729.method_1604() * Math.max(1, screen.field_22790)
                / Math.max(1, mc.method_22683().method_4507());

        // Starts from the whole container rect; zero or negative sizes are widened to 1 so the
        // later division stays finite.
        double x0 = bounds[0];
        double y0 = bounds[1];
        double x1 = bounds[0] + Math.max(1, bounds[2]);
        double y1 = bounds[1] + Math.max(1, bounds[3]);
        // The rect narrows to the union of slots 0..maxInteractive only when at least two non-null
        // slots form a non-empty area; each slot counts as 16x16 and the union is padded by 8 px
        // on every side.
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
            // Example: slots spanning x 8..168 and y 18..70 with origin (100, 50) give x0 100, x1
            // 276, y0 60, y1 128.
            if (count >= 2 && maxSx > minSx && maxSy > minSy) {
                x0 = bounds[0] + minSx - 8.0;
                y0 = bounds[1] + minSy - 8.0;
                x1 = bounds[0] + maxSx + 8.0;
                y1 = bounds[1] + maxSy + 8.0;
            }
        }
        // Positions outside the rect clamp to 0 or 1; in the example above a cursor at x 188 gives
        // u = 88 / 176 = 0.5.
        float u = HoloState.clamp01((float) ((mx - x0) / Math.max(1.0, x1 - x0)));
        float v = HoloState.clamp01((float) ((my - y0) / Math.max(1.0, y1 - y0)));
        return new float[] {u, v};
    }

    /** Screen rect of the open container GUI: {@code [originX, originY, innerW, innerH]}. */
    public static int[] containerBounds(class_465<?> screen) {
        // A null screen gives a fixed 176x166 rect at the origin.
        if (screen == null) return new int[] {0, 0, 176, 166};
        // A failed read returns Integer.MIN_VALUE, which is not positive, so a missing size field
        // falls through to the slot-based estimate.
        int width = readIntField(BOUNDS.imageWidth, screen);
        int height = readIntField(BOUNDS.imageHeight, screen);
        if (width <= 0 || height <= 0) {
            int[] fromSlots = estimateSizeFromSlots(screen.method_17577());
            if (width <= 0) width = fromSlots[0];
            if (height <= 0) height = fromSlots[1];
        }
        int left = readIntField(BOUNDS.leftPos, screen);
        int top = readIntField(BOUNDS.topPos, screen);
        // A missing origin centres the rect on the screen; screen width 427 with width 176 gives
        // left 125 after integer division.
        if (left == Integer.MIN_VALUE) left = (screen.field_22789 - width) / 2;
        if (top == Integer.MIN_VALUE) top = (screen.field_22790 - height) / 2;
        return new int[] {left, top, width, height};
    }

    /** Absolute screen pixels (top-left of the 16x16 item rect) for a hologram slot index. */
    public static int[] slotScreenCoords(class_465<?> screen, int holoSlotIndex) {
        // Every rejected case returns null rather than an empty array: null screen or menu,
        // negative or out-of-range index, an index past the layout's interactive range, or a null
        // slot.
        if (screen == null || holoSlotIndex < 0) return null;
        class_1703 menu = screen.method_17577();
        if (menu == null || holoSlotIndex >= menu.field_7761.size()) return null;
        // Uses PlayerStatus.NONE, so an unrecognised menu type resolves through defaultFor(NONE)
        // or else GENERIC_PANEL.
        HoloState.LayoutKind layout = detectContainerLayout(menu, PlayerStatus.NONE);
        int max = HoloGeometry.maxInteractiveSlot(layout);
        if (max < 0 || holoSlotIndex > max) return null;
        class_1735 slot = menu.field_7761.get(holoSlotIndex);
        if (slot == null) return null;
        int[] bounds = containerBounds(screen);
        // Adds the slot's offset within the menu to the container origin, giving the (sx, sy) that
        // drawSlotPingRects takes.
        return new int[] {bounds[0] + slot.field_7873, bounds[1] + slot.field_7872};
    }

    // ==================================================================== ping rendering

    /** Attention banner component for a peer event. */
    public static class_2561 pingBannerComponent(class_310 mc, HoloState.Event event) {
        // KNOCK_AFK events get the knock text; every other action gets the ping banner with the
        // event's ghost item id.
        String senderName = ClientSide.playerName(mc, event.sender());
        if (event.action() == HoloState.Action.KNOCK_AFK) {
            return StatusText.holoKnockReceived(senderName);
        }
        return StatusText.holoPingBanner(senderName, event.ghostItemDescId());
    }

    /** Geometry of the attention banner for a given container screen and rendered text width. */
    public static int[] bannerGeometry(class_465<?> screen, int textWidth) {
        int[] bounds = containerBounds(screen);
        // Width is the text plus 18 px but never below 96; height is fixed at 16.
        int w = Math.max(96, textWidth + 18);
        int h = 16;
        int centerX = bounds[0] + bounds[2] / 2;
        // Centred over the container, then clamped 4 px inside the screen edges; the left clamp is
        // applied last, so it wins when the banner is wider than the screen. Example: screen 427,
        // bounds left 125 width 176, text 100 gives w 118, centre 213, x 154.
        int x = Math.max(4, Math.min(screen.field_22789 - w - 4, centerX - w / 2));
        // Sits 4 px above the container top, or at y 4 when the container is too close to the top.
        int y = Math.max(4, bounds[1] - h - 4);
        return new int[] {x, y, w, h};
    }

    /**
     * Draws the ping highlight over a container slot whose 16x16 item rect starts at {@code (sx, sy)};
     * fades out during the last 600ms of its 4s lifetime.
     */
    public static void drawSlotPingRects(RectIntSink sink, int sx, int sy, int accentRgb, long ageMs) {
        // Negative ages and ages of 4000 ms or more draw nothing.
        if (sink == null || ageMs < 0 || ageMs >= 4000L) return;
        float fade = 1f;
        long remain = 4000L - ageMs;
        // Fade falls linearly from 1 to 0 over the final 600 ms; age 3700 leaves 300 ms, so fade
        // 0.5.
        if (remain < 600) fade = Math.max(0f, remain / 600f);
        // pulse swings between 0.3 and 1.0; it scales the tint and ring but not the corner
        // brackets, which use fade alone.
        float pulse = 0.65f + 0.35f * (float) Math.sin(ageMs * 0.011);
        int tintAlpha = HoloState.clampByte(Math.round(34f * fade * pulse));
        int ringAlpha = HoloState.clampByte(Math.round(230f * fade * pulse));
        int cornerAlpha = HoloState.clampByte(Math.round(255f * fade));
        // The alpha goes in the top byte, and the accent's own top byte is masked off.
        int tint = (tintAlpha << 24) | (accentRgb & 0xFFFFFF);
        int ring = (ringAlpha << 24) | (accentRgb & 0xFFFFFF);
        int bright = (cornerAlpha << 24) | brightenRgb(accentRgb);
        // tinted fill inside the 16x16 slot
        sink.fill(sx, sy, sx + 16, sy + 16, tint);
        // 2px ring just outside the slot footprint
        sink.fill(sx - 2, sy - 2, sx + 18, sy, ring);
        sink.fill(sx - 2, sy + 16, sx + 18, sy + 18, ring);
        sink.fill(sx - 2, sy, sx, sy + 16, ring);
        sink.fill(sx + 16, sy, sx + 18, sy + 16, ring);
        // corner brackets
        sink.fill(sx - 3, sy - 3, sx + 2, sy - 2, bright);
        sink.fill(sx - 3, sy - 3, sx - 2, sy + 2, bright);
        sink.fill(sx + 14, sy - 3, sx + 19, sy - 2, bright);
        sink.fill(sx + 18, sy - 3, sx + 19, sy + 2, bright);
        sink.fill(sx - 3, sy + 18, sx + 2, sy + 19, bright);
        sink.fill(sx - 3, sy + 14, sx - 2, sy + 19, bright);
        sink.fill(sx + 14, sy + 18, sx + 19, sy + 19, bright);
        sink.fill(sx + 18, sy + 14, sx + 19, sy + 19, bright);
        // short expanding ripple ring during the first 650ms
        if (ageMs < 650) {
            // t runs 0..1 over 650 ms: the ring grows up to 7 px outward while its alpha drops
            // from 190 to 0. Age 325 gives expand 4 (3.5 rounded) and alpha 95 at full fade.
            float t = ageMs / 650f;
            int expand = Math.round(t * 7f);
            int rAlpha = HoloState.clampByte(Math.round((1f - t) * 190f * fade));
            int ripple = (rAlpha << 24) | (bright & 0xFFFFFF);
            int x0 = sx - 2 - expand;
            int y0 = sy - 2 - expand;
            int x1 = sx + 18 + expand;
            int y1 = sy + 18 + expand;
            // The side bars skip the rows covered by the top and bottom bars, so no ripple pixel
            // is filled twice.
            sink.fill(x0, y0, x1, y0 + 1, ripple);
            sink.fill(x0, y1 - 1, x1, y1, ripple);
            sink.fill(x0, y0 + 1, x0 + 1, y1 - 1, ripple);
            sink.fill(x1 - 1, y0 + 1, x1, y1 - 1, ripple);
        }
    }

    /** Fill rectangle sink. */
    public interface RectIntSink {
        void fill(int x0, int y0, int x1, int y1, int argb);
    }

    /** Draws the attention banner bar: alpha fill plus a 2px accent along the top edge. */
    public static void drawBannerBox(RectIntSink sink, int x, int y, int w, int h,
            int accentRgb, long ageMs) {
        // Same 4000 ms lifetime and 600 ms fade tail as the slot highlight.
        if (sink == null || ageMs < 0 || ageMs >= 4000L) return;
        float fade = 1f;
        long remain = 4000L - ageMs;
        if (remain < 600) fade = Math.max(0f, remain / 600f);
        int bgAlpha = HoloState.clampByte(Math.round(216f * fade));
        int borderAlpha = HoloState.clampByte(Math.round(235f * fade));
        // Fixed background colour at up to 216 alpha; the top edge uses the accent at 235 alpha
        // and the other borders the accent at 130.
        int bg = (bgAlpha << 24) | 0x10141D;
        int accent = (borderAlpha << 24) | (accentRgb & 0xFFFFFF);
        int dimBorder = (HoloState.clampByte(Math.round(130f * fade)) << 24) | (accentRgb & 0xFFFFFF);
        sink.fill(x, y, x + w, y + h, bg);
        sink.fill(x, y, x + w, y + 2, accent);          // accent top edge
        sink.fill(x, y + h - 1, x + w, y + h, dimBorder); // 1px bottom border
        // Side borders start at y + 2 so they do not overlap the accent top edge.
        sink.fill(x, y + 2, x + 1, y + h - 1, dimBorder); // left
        sink.fill(x + w - 1, y + 2, x + w, y + h - 1, dimBorder); // right
    }

    /** Ping text color with alpha fading out in the final 600ms. */
    public static int fadeTextColor(int rgb, long ageMs) {
        // There is no lifetime check here: ages up to 3400 ms, including negative ones, give full
        // alpha, and alpha never drops below 8 even at or past 4000 ms. Age 3880 leaves 120 ms,
        // fade 0.2, alpha 51.
        long remain = 4000L - ageMs;
        float fade = remain < 600 ? Math.max(0f, remain / 600f) : 1f;
        int alpha = Math.max(8, HoloState.clampByte(Math.round(255f * fade)));
        return (alpha << 24) | (rgb & 0xFFFFFF);
    }

    /** Brightens an accent toward white for corner brackets. */
    private static int brightenRgb(int rgb) {
        // Adds 55 to each channel, capped at 255, and returns no alpha byte; 0x3080FF becomes
        // 0x67B7FF.
        int r = Math.min(255, ((rgb >>> 16) & 0xFF) + 55);
        int g = Math.min(255, ((rgb >>> 8) & 0xFF) + 55);
        int b = Math.min(255, (rgb & 0xFF) + 55);
        return (r << 16) | (g << 8) | b;
    }

    // ==================================================================== reflection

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
     * Resolved once during class initialization and shared by every containerBounds call.
     */
    private static final BoundsFields BOUNDS = resolveBoundsFields();

    /**
     * Uses the furthest slot origin plus 18 px slot size and 7 px margin, never below 176x166; a
     * slot at (152, 194) gives 177x219. An empty or null menu gives the 176x166 default.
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
     * Integer.MIN_VALUE is the failure sentinel for a null field, a null target or a reflective
     * failure; callers test for it or for a non-positive value.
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
     * Reads {@code [cookProgress255, burn255]} from the furnace menu's private {@code ContainerData};
     * yields zeros when the field or data is unavailable.
     */
    private static int[] readFurnaceData(class_1720 menu) {
        // A missing field, a value that is not a class_3913, or fewer than four entries all give
        // {0, 0}.
        if (FURNACE_DATA_FIELD == null || menu == null) return new int[] {0, 0};
        try {
            Object data = FURNACE_DATA_FIELD.get(menu);
            if (!(data instanceof class_3913)) return new int[] {0, 0};
            class_3913 cd = (class_3913) data;
            if (cd.method_17389() < 4) return new int[] {0, 0};
            // Negative entries are raised to 0 before scaling.
            int litTime = Math.max(0, cd.method_17390(0));
            int litDuration = Math.max(0, cd.method_17390(1));
            int cookProgress = Math.max(0, cd.method_17390(2));
            int cookTotal = Math.max(0, cd.method_17390(3));
            // Both values scale to 0..255: progress 100 of total 200 gives 128 (127.5 rounded).
            // When litDuration is 0 but litTime is positive, burn is a fixed 180.
            int progress = cookTotal > 0 ? HoloState.clampByte(Math.round(cookProgress * 255f / cookTotal)) : 0;
            int burn = litDuration > 0
                    ? HoloState.clampByte(Math.round(litTime * 255f / litDuration))
                    : (litTime > 0 ? 180 : 0);
            return new int[] {progress, burn};
        } catch (ReflectiveOperationException ignored) {
            return new int[] {0, 0};
        }
    }

    /**
     * Found once during class initialization; null when no declared field's type is class_3913 or
     * a subtype.
     */
    private static final Field FURNACE_DATA_FIELD = findFurnaceDataField();

    private static Field findFurnaceDataField() {
        // Takes the first match in the order getDeclaredFields returns; fields inherited from
        // superclasses are not searched.
        for (Field f : class_1720.class.getDeclaredFields()) {
            if (class_3913.class.isAssignableFrom(f.getType())) {
                f.setAccessible(true);
                return f;
            }
        }
        return null;
    }

    private static BoundsFields resolveBoundsFields() {
        Field left = null;
        Field top = null;
        Field w = null;
        Field h = null;
        // Walks from class_465 up its superclasses, stopping before class_437, and keeps the first
        // non-static int field found under each of the four names.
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
        // When a name is not found, the non-static, non-final, public or protected int fields
        // declared directly on class_465 are collected in getDeclaredFields order and chosen by
        // position.
        if (left == null || top == null || w == null || h == null) {
            // Fallback by declaration order of class_465's non-final instance int fields.
            List<Field> ints = new ArrayList<>();
            for (Field f : class_465.class.getDeclaredFields()) {
                int mod = f.getModifiers();
                if (f.getType() == int.class && !Modifier.isStatic(mod)
                        && (Modifier.isProtected(mod) || Modifier.isPublic(mod)) && !Modifier.isFinal(mod)) {
                    f.setAccessible(true);
                    ints.add(f);
                }
            }
            // With eight or more such fields, positions 0 and 1 supply the size and 6 and 7 the
            // origin; any count other than eight-plus or six leaves the missing handles null.
            if (ints.size() >= 8) {
                if (w == null) w = ints.get(0);
                if (h == null) h = ints.get(1);
                if (left == null) left = ints.get(6);
                if (top == null) top = ints.get(7);
            } else if (ints.size() == 6) {
                // Only the origin fields are taken from a six-field layout.
                if (left == null) left = ints.get(4);
                if (top == null) top = ints.get(5);
            }
        }
        // Unresolved handles stay null; containerBounds then estimates the size from slots and
        // centres the origin.
        return new BoundsFields(left, top, w, h);
    }
}
