/*
 * Turns the local player's open screen into a HoloState.Projection and provides the geometry and
 * drawing helpers used to show pings on container screens. capture is the entry point: it tracks
 * mouse-press edges in static state, maps the open menu to a layout kind, encodes slot contents
 * into bytes, normalizes the cursor against the slot area, and adds per-layout progress or aux
 * values. containerBounds, slotScreenCoords and bannerGeometry share the same reflected bounds
 * fields, which are resolved once at class load. The drawing helpers take a RectIntSink and an age
 * in milliseconds, drawing nothing after 4000 ms and fading alpha over the last 600 ms.
 */
package com.peltatix.playerstatuses.b.mc1_20_4.client;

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
 * Captures the local player's container / crafting / furnace / anvil states
 * into a {@link HoloState.Projection}.
 *
 * <p>Also owns read-only geometry helpers (slot positions, cursor UV, ping banner layout) and
 * the ping overlay drawing, so all container-reflection knowledge lives in one place.</p>
 *
 * <p>Reflection is resolved defensively (field names, then positional fallback) and every access is
 * null-guarded: if a field is ever missing the value degrades to zero/empty rather than throwing.</p>
 */
public final class HoloCapture {
    /** The furnace menu's container data field. */
    private static final Field FURNACE_DATA_FIELD = findFurnaceDataField();
    /** Container screen bounds fields. */
    private static final BoundsFields BOUNDS_FIELDS = resolveBoundsFields();

    /**
     * Mouse state from the previous capture call, so a press is counted once on its down edge
     * rather than on every call while it is held.
     */
    private static boolean lastMouseDown;
    /**
     * Press counter sent in each projection, kept in 16 bits; it only changes inside capture, so
     * the sequence depends on capture being called repeatedly.
     */
    private static int localPulseSeq;

    private HoloCapture() {
    }

    /** Resets the mouse-press pulse detection. */
    public static void resetPulse() {
        // Clearing both makes the next capture that sees the mouse down count as a new press,
        // giving sequence 1.
        lastMouseDown = false;
        localPulseSeq = 0;
    }

    /** Item currently held by the local player, as a sanitized description_id ('' if empty). */
    public static String heldGhostHint(class_746 player) {
        if (player == null) {
            return "";
        }
        // Both a null stack and one reporting method_7960 yield the empty string, so callers get
        // one value for no item.
        class_1799 held = player.method_6047();
        if (held == null || held.method_7960()) {
            return "";
        }
        return HoloState.sanitizeDescId(held.method_7909().method_7876());
    }

    /**
     * Returns Projection.EMPTY when the client, its player or the status is missing, when a
     * container menu is null, or when no layout applies. The pulse edge detection runs before any
     * of those later early returns, so a press is counted even if this call returns EMPTY.
     */
    public static HoloState.Projection capture(class_310 mc, PlayerStatus own, boolean includeSlots) {
        if (mc == null || mc.field_1724 == null || own == null) {
            return HoloState.Projection.EMPTY;
        }
        class_437 screen = ClientAccess.screen(mc);

        // A press only counts while some screen is open; with no screen, mouseDown is false and
        // the next press on a screen counts as a new edge.
        boolean mouseDown = screen != null && mc.field_1729 != null
                && (mc.field_1729.method_1608() || mc.field_1729.method_1609());
        if (mouseDown && !lastMouseDown) {
            // The mask wraps the counter, so 65535 plus one becomes 0 instead of growing past 16
            // bits.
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
            // The slot count is capped by the layout's last interactive slot, by 54 and by the
            // menu's slot list size. For example maxSlot 26 with 63 slots gives min(27, 54) = 27;
            // maxSlot -1 gives 0, and the slot array stays empty.
            int slotLimit = Math.min(Math.max(0, maxSlot + 1), Math.min(54, menu.field_7761.size()));
            byte[] slots;
            if (includeSlots && maxSlot >= 0 && slotLimit > 0) {
                slots = new byte[slotLimit];
                for (int i = 0; i < slotLimit; i++) {
                    class_1735 slot = menu.field_7761.get(i);
                    // A null slot is encoded from class_1799.field_8037 with a null slot argument,
                    // so encodeSlotState falls back to its 64 default for that entry.
                    class_1799 stack = slot == null ? class_1799.field_8037 : slot.method_7677();
                    slots[i] = (byte) encodeSlotState(slot, stack);
                }
            } else {
                slots = new byte[0];
            }

            float[] uv = computeContainerCursorUv(mc, containerScreen, menu, bounds, maxSlot);

            int progress = 0;
            int aux = 0;
            // Furnace menus send cook progress and burn level, both scaled to 0..255; crafting
            // sends aux 1 when slot 0 holds an item, anvil and trading when slot 2 holds one, and
            // every other layout sends 0 for both.
            if (menu instanceof class_1720) {
                int[] furnace = readFurnaceData((class_1720) (Object) menu);
                progress = furnace[0];
                aux = furnace[1];
            } else if (layout == HoloState.LayoutKind.CRAFTING) {
                aux = hasItem(menu, 0) ? 1 : 0;
            } else if (layout == HoloState.LayoutKind.ANVIL || layout == HoloState.LayoutKind.TRADING) {
                aux = hasItem(menu, 2) ? 1 : 0;
            }
            return new HoloState.Projection(layout, slots, uv[0], uv[1], localPulseSeq, progress, aux);
        }

        // Without a container screen the layout comes only from the player's status, and no slot
        // bytes are sent.
        HoloState.LayoutKind fallback = HoloState.LayoutKind.defaultFor(own);
        if (fallback.isNone()) {
            return HoloState.Projection.EMPTY;
        }
        // No container screen: normalized cursor across the whole screen.
        float u = 0.5f;
        float v = 0.5f;
        if (screen != null && mc.field_1729 != null && mc.method_22683() != null) {
            // The raw mouse position is scaled from window pixels to screen units and then divided
            // by the screen size, so u reduces to rawX over window width. For example 960 on a
            // 1920-wide window gives u 0.5 whatever the GUI scale.
            double mx = mc.field_1729.method_1603() * Math.max(1, screen.field_22789)
                    / Math.max(1, mc.method_22683().method_4480());
            double my = mc.field_1729.method_1604() * Math.max(1, screen.field_22790)
                    / Math.max(1, mc.method_22683().method_4507());
            u = HoloState.clamp01((float) (mx / Math.max(1, screen.field_22789)));
            v = HoloState.clamp01((float) (my / Math.max(1, screen.field_22790)));
        }
        // aux marks typing that comes from the COMMAND activity; every other fallback sends 0.
        int aux = (fallback == HoloState.LayoutKind.TYPING && own.activity() == Activity.COMMAND) ? 1 : 0;
        return new HoloState.Projection(fallback, new byte[0], u, v, localPulseSeq, 0, aux);
    }

    /**
     * The instanceof checks run in a fixed order and the first match wins. Menus that match none
     * take the status-derived layout, or GENERIC_PANEL when that is none, so a container screen
     * always gets some layout here.
     */
    private static HoloState.LayoutKind detectContainerLayout(class_1703 menu, PlayerStatus own) {
        if (menu instanceof class_1723) {
            return HoloState.LayoutKind.INVENTORY;
        }
        if (menu instanceof class_1707) {
            // Slot list sizes of 80 or more pick CONTAINER_54, anything smaller CONTAINER_27.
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
        // Out-of-range indexes count as empty rather than throwing, so layouts whose menus have
        // fewer slots stay safe.
        if (index < 0 || index >= menu.field_7761.size()) {
            return false;
        }
        class_1735 slot = menu.field_7761.get(index);
        return slot != null && !slot.method_7677().method_7960();
    }

    /** 0 = empty, 1 = plain stackable, 2 = other, 3 = glinting, 4 = full stack. */
    private static int encodeSlotState(class_1735 slot, class_1799 stack) {
        // The checks run in priority order: glint (3) beats a full stack (4), which beats the
        // other (2) and stackable (1) cases.
        if (stack == null || stack.method_7960()) {
            return 0;
        }
        if (stack.method_7942()) {
            return 3;
        }
        // The cap is asked of the slot for this stack; with no slot, 64 is assumed.
        int maxStack = slot == null ? 64 : slot.method_7676(stack);
        // A full stack needs a stackable item with a cap above 1, so a single-item cap never
        // reports 4.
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
     * Returns {u, v} in 0..1 relative to the area spanned by the interactive slots, padded by 8
     * units, or to the whole container when fewer than two slots are found. It returns the centre
     * (0.5, 0.5) when the mouse handler or window is missing.
     */
    private static float[] computeContainerCursorUv(class_310 mc, class_465<?> screen, class_1703 menu,
                                                    int[] bounds, int maxInteractive) {
        if (mc.field_1729 == null || mc.method_22683() == null) {
            return new float[]{0.5f, 0.5f};
        }
        double mx = mc.field_1729.method_1603() * Math.max(1, screen.field_22789)
                / Math.max(1, mc.method_22683().method_4480());
        double my = mc.field_1729.method_1604() * Math.max(1, screen.field_22790)
                / Math.max(1, mc.method_22683().method_4507());

        double x0 = bounds[0];
        double y0 = bounds[1];
        // Width and height are floored at 1 so the default area never has zero size.
        double x1 = x0 + Math.max(1, bounds[2]);
        double y1 = y0 + Math.max(1, bounds[3]);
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
                // Each slot is treated as 16 units square, so the maximum edge is the slot
                // position plus 16.
                maxSx = Math.max(maxSx, slot.field_7873 + 16);
                maxSy = Math.max(maxSy, slot.field_7872 + 16);
                count++;
            }
            if (count >= 2 && maxSx > minSx && maxSy > minSy) {
                // For example slots spanning x 8 to 168 inside a container at left 100 give x0 =
                // 100 and x1 = 276, so a cursor at 188 maps to u 0.5.
                x0 = bounds[0] + minSx - 8.0;
                y0 = bounds[1] + minSy - 8.0;
                x1 = bounds[0] + maxSx + 8.0;
                y1 = bounds[1] + maxSy + 8.0;
            }
        }
        // Clamping keeps a cursor outside the padded area at the nearest edge instead of going
        // below 0 or above 1.
        float u = HoloState.clamp01((float) ((mx - x0) / Math.max(1.0, x1 - x0)));
        float v = HoloState.clamp01((float) ((my - y0) / Math.max(1.0, y1 - y0)));
        return new float[]{u, v};
    }

    /** Reads {@code {leftPos, topPos, imageWidth, imageHeight}} from the open container screen. */
    public static int[] containerBounds(class_465<?> screen) {
        // A null screen gets the fixed 176 by 166 box at the origin.
        if (screen == null) {
            return new int[]{0, 0, 176, 166};
        }
        int width = readIntField(BOUNDS_FIELDS.imageWidth, screen);
        int height = readIntField(BOUNDS_FIELDS.imageHeight, screen);
        // readIntField reports a missing field as Integer.MIN_VALUE, which also fails this test,
        // so missing and non-positive sizes both fall back to the slot estimate.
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
        if (left == Integer.MIN_VALUE) {
            // Without a readable position the box is centred; a 480-wide screen with a 176-wide
            // box gives left (480 - 176) / 2 = 152.
            left = (screen.field_22789 - width) / 2;
        }
        if (top == Integer.MIN_VALUE) {
            top = (screen.field_22790 - height) / 2;
        }
        return new int[]{left, top, width, height};
    }

    /** Screen-space top-left corner of a holo slot on an open container screen, or null. */
    public static int[] slotScreenCoords(class_465<?> screen, int holoSlotIndex) {
        // Returns null for a negative index, a missing menu, an index beyond the slot list or the
        // layout's interactive limit, or a null slot, so callers only draw on real interactive
        // slots.
        if (screen == null || holoSlotIndex < 0) {
            return null;
        }
        class_1703 menu = screen.method_17577();
        if (menu == null || holoSlotIndex >= menu.field_7761.size()) {
            return null;
        }
        // PlayerStatus.NONE is passed so the result depends only on the menu type; unmatched menus
        // get defaultFor(NONE), or GENERIC_PANEL when that is none.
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
        // Slot positions are relative to the container box, so the box origin is added to give
        // screen coordinates.
        return new int[] {bounds[0] + slot.field_7873, bounds[1] + slot.field_7872};
    }

    /** Banner text for an incoming ping or AFK knock. */
    public static class_2561 pingBannerComponent(class_310 mc, HoloState.Event event) {
        String senderName = ClientSide.playerName(mc, event.sender());
        // An AFK knock uses its own text without the item; every other action gets the ping banner
        // with the sender's held-item id.
        if (event.action() == HoloState.Action.KNOCK_AFK) {
            return StatusText.holoKnockReceived(senderName);
        }
        return StatusText.holoPingBanner(senderName, event.ghostItemDescId());
    }

    /** Banner rectangle {@code {x, y, w, h}} centered above the container, kept on screen. */
    public static int[] bannerGeometry(class_465<?> screen, int textWidth) {
        int[] bounds = containerBounds(screen);
        // Width is the text plus 18, at least 96; a 120-wide text gives 138.
        int w = Math.max(96, textWidth + 18);
        int h = 16;
        int centerX = bounds[0] + bounds[2] / 2;
        // The banner is centred on the container and then clamped to stay 4 units from both screen
        // edges; on a screen too narrow for that, the outer max wins and x becomes 4.
        int x = Math.max(4, Math.min(screen.field_22789 - w - 4, centerX - w / 2));
        // The banner sits 4 units above the container top, but never above y 4.
        int y = Math.max(4, bounds[1] - h - 4);
        return new int[]{x, y, w, h};
    }

    /**
     * Draws the animated slot-ping border (bleeding past the slot edge).
     *
     * @param accentRgb base colour; a brightened shade is used for the corners and ripple
     */
    public static void drawSlotPingRects(RectIntSink sink, int sx, int sy, int accentRgb, long ageMs) {
        // Nothing is drawn for a null sink, a negative age, or an age of 4000 ms or more.
        if (sink == null || ageMs < 0L || ageMs >= 4000L) {
            return;
        }
        float fade = 1f;
        long remain = 4000L - ageMs;
        // Fade scales linearly over the last 600 ms; at age 3700 ms, 300 ms remain and fade is
        // 0.5.
        if (remain < 600L) {
            fade = Math.max(0f, remain / 600f);
        }
        // The sine keeps pulse between 0.3 and 1.0, so the tint and ring throb while the corner
        // brackets only fade.
        float pulse = 0.65f + 0.35f * (float) Math.sin(ageMs * 0.011);
        int tintAlpha = HoloState.clampByte(Math.round(34f * fade * pulse));
        int ringAlpha = HoloState.clampByte(Math.round(230f * fade * pulse));
        int cornerAlpha = HoloState.clampByte(Math.round(255f * fade));
        int tint = (tintAlpha << 24) | (accentRgb & 0xFFFFFF);
        int ring = (ringAlpha << 24) | (accentRgb & 0xFFFFFF);
        int bright = (cornerAlpha << 24) | brightenRgb(accentRgb);
        // The 16 by 16 slot gets a faint tint, then a 2-unit ring just outside it, then L-shaped
        // bright corner brackets 5 units long placed one unit beyond the ring.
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
        // For the first 650 ms a one-unit outline grows outward by up to 7 units while its alpha
        // falls from 190; at 325 ms it is 4 units out with alpha 95 before fade.
        if (ageMs < 650L) {
            float t = ageMs / 650f;
            int expand = Math.round(t * 7f);
            int rAlpha = HoloState.clampByte(Math.round((1f - t) * 190f * fade));
            int ripple = (rAlpha << 24) | (bright & 0xFFFFFF);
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

    /** Backdrop + accent border for the ping message banner. */
    public static void drawBannerBox(RectIntSink sink, int x, int y, int w, int h, int accentRgb, long ageMs) {
        // Same 4000 ms life and 600 ms fade as the slot ping, so the banner and the slot marker
        // vanish together.
        if (sink == null || ageMs < 0L || ageMs >= 4000L) {
            return;
        }
        float fade = 1f;
        long remain = 4000L - ageMs;
        if (remain < 600L) {
            fade = Math.max(0f, remain / 600f);
        }
        int bgAlpha = HoloState.clampByte(Math.round(216f * fade));
        int borderAlpha = HoloState.clampByte(Math.round(235f * fade));
        int bg = (bgAlpha << 24) | 0x10141D;
        int accent = (borderAlpha << 24) | (accentRgb & 0xFFFFFF);
        int dimBorder = (HoloState.clampByte(Math.round(130f * fade)) << 24) | (accentRgb & 0xFFFFFF);
        sink.fill(x, y, x + w, y + h, bg);
        // Only the top edge is 2 units thick and full strength; the other three edges are 1 unit
        // thick and drawn at the dimmer alpha.
        sink.fill(x, y, x + w, y + 2, accent);
        sink.fill(x, y + h - 1, x + w, y + h, dimBorder);
        sink.fill(x, y + 2, x + 1, y + h - 1, dimBorder);
        sink.fill(x + w - 1, y + 2, x + w, y + h - 1, dimBorder);
    }

    public static int fadeTextColor(int rgb, long ageMs) {
        long remain = 4000L - ageMs;
        // Past 4000 ms remain is negative and fade clamps to 0.
        float fade = remain < 600L ? Math.max(0f, remain / 600f) : 1f;
        // Alpha never goes below 8, so the text colour never becomes fully transparent.
        int a = Math.max(8, HoloState.clampByte(Math.round(255f * fade)));
        return (a << 24) | (rgb & 0xFFFFFF);
    }

    private static int brightenRgb(int rgb) {
        // Each channel gains 55 and is capped at 255; 0x40A0E0 becomes 0x77D7FF.
        int r = Math.min(255, ((rgb >>> 16) & 0xFF) + 55);
        int g = Math.min(255, ((rgb >>> 8) & 0xFF) + 55);
        int b = Math.min(255, (rgb & 0xFF) + 55);
        return (r << 16) | (g << 8) | b;
    }

    /**
     * Estimates a container size as the largest slot position plus 25 on each axis, never below
     * 176 by 166; a largest x of 152 gives width 177.
     */
    private static int[] estimateSizeFromSlots(class_1703 menu) {
        if (menu == null || menu.field_7761.isEmpty()) {
            return new int[]{176, 166};
        }
        int maxX = 0;
        int maxY = 0;
        for (int i = 0; i < menu.field_7761.size(); i++) {
            class_1735 s = menu.field_7761.get(i);
            if (s == null) {
                continue;
            }
            maxX = Math.max(maxX, s.field_7873);
            maxY = Math.max(maxY, s.field_7872);
        }
        int w = Math.max(176, maxX + 18 + 7);
        int h = Math.max(166, maxY + 18 + 7);
        return new int[]{w, h};
    }

    private static int readIntField(Field field, Object target) {
        if (field == null || target == null) {
            // Integer.MIN_VALUE marks a missing or unreadable field; containerBounds tests for
            // exactly this value.
            return Integer.MIN_VALUE;
        }
        try {
            return field.getInt(target);
        } catch (ReflectiveOperationException ignored) {
            return Integer.MIN_VALUE;
        }
    }

    private static int[] readFurnaceData(class_1720 menu) {
        // Any failure in this method yields {0, 0}, so a furnace then reports no progress and no
        // burn rather than throwing.
        if (FURNACE_DATA_FIELD == null || menu == null) {
            return new int[]{0, 0};
        }
        try {
            Object obj = FURNACE_DATA_FIELD.get(menu);
            if (!(obj instanceof class_3913 data)) {
                return new int[]{0, 0};
            }
            // At least four data values are required because indexes 0 to 3 are read below.
            if (data.method_17389() < 4) {
                return new int[]{0, 0};
            }
            int litTime = Math.max(0, data.method_17390(0));
            int litDuration = Math.max(0, data.method_17390(1));
            int cookProgress = Math.max(0, data.method_17390(2));
            int cookTotal = Math.max(0, data.method_17390(3));
            // Progress is scaled to 0..255; 100 of 200 gives round(127.5) = 128, and a zero total
            // gives 0.
            int progress = cookTotal > 0 ? HoloState.clampByte(Math.round(cookProgress * 255f / cookTotal)) : 0;
            int burn = litDuration > 0
                    ? HoloState.clampByte(Math.round(litTime * 255f / litDuration))
                    : (litTime > 0 ? 180 : 0);
            return new int[]{progress, burn};
        } catch (ReflectiveOperationException ignored) {
            return new int[]{0, 0};
        }
    }

    private static Field findFurnaceDataField() {
        // The first declared field whose type is class_3913 or a subtype is taken; null when none
        // exists.
        for (Field f : class_1720.class.getDeclaredFields()) {
            if (class_3913.class.isAssignableFrom(f.getType())) {
                f.setAccessible(true);
                return f;
            }
        }
        return null;
    }

    /** 2D rectangle fill sink. */
    public interface RectIntSink {
        /**
         * Receives one filled rectangle per call, given by its left, top, right and bottom
         * coordinates and an ARGB colour.
         */
        void fill(int left, int top, int right, int bottom, int argb);
    }

    /**
     * Holds the four reflected bounds fields; any of them may be null, which readIntField turns
     * into the missing marker.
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
     * Resolves the bounds fields by name first, then falls back to the declaration order of the
     * screen's non-final int fields (ints[0/1/6/7], or ints[4/5] when there are exactly six).
     */
    private static BoundsFields resolveBoundsFields() {
        Field left = null;
        Field top = null;
        Field w = null;
        Field h = null;
        // The walk starts at class_465 and stops before class_437, so fields of class_437 and its
        // superclasses are never matched by name.
        for (Class<?> cls = class_465.class; cls != null && cls != class_437.class;
                cls = cls.getSuperclass()) {
            for (Field f : cls.getDeclaredFields()) {
                if (f.getType() != int.class || Modifier.isStatic(f.getModifiers())) {
                    continue;
                }
                String name = f.getName();
                // The null checks keep the first match, which is the one on the class nearest to
                // class_465.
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
            List<Field> ints = new ArrayList<Field>();
            // The positional fallback looks only at class_465's own fields, keeping non-static,
            // non-final ints that are protected or public, in declaration order.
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
            // Only fields still unresolved by name are filled from positions; with six candidates
            // just left and top are set, and any other count leaves the missing ones null.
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
