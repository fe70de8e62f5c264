/*
 * Turns the local player's open screen into a compact projection. Container screens are classified
 * into a layout, their first interactive slots are encoded as one byte each, the cursor is mapped
 * to a 0..1 u/v, and furnace or result-slot state is packed into arrow and flame values; any other
 * screen falls back to a layout derived from the player's status. The screen's position and size
 * fields and the furnace data field are located by reflection once, at class load, and cached for
 * every later capture. A rising-edge mouse counter kept in shared static state is advanced by
 * capture and cleared by resetPulse, while the remaining helpers compute banner geometry and push
 * faded, pulsing rectangles through a caller-supplied sink.
 */
package com.peltatix.playerstatuses.b.forge_1_21_5.client;

import com.peltatix.playerstatuses.Activity;
import com.peltatix.playerstatuses.HoloGeometry;
import com.peltatix.playerstatuses.HoloState;
import com.peltatix.playerstatuses.PlayerStatus;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.AbstractFurnaceMenu;
import net.minecraft.world.inventory.AnvilMenu;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.CraftingMenu;
import net.minecraft.world.inventory.EnchantmentMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.inventory.MerchantMenu;
import net.minecraft.world.inventory.ShulkerBoxMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/** Captures the local player's open screen as a compact hologram projection, plus overlay drawing helpers. */
public final class HoloCapture {
    /**
     * Resolved once when the class loads; null when AbstractFurnaceMenu declares no
     * ContainerData-typed field, in which case readFurnaceData yields zero arrow and flame.
     */
    private static final Field FURNACE_DATA_FIELD = findFurnaceDataField();
    /**
     * Always non-null, but any of its four handles may be null; readIntField turns a null handle
     * into Integer.MIN_VALUE, which containerBounds treats as unreadable.
     */
    private static final BoundsFields BOUNDS_FIELDS = resolveBoundsFields();
    /**
     * Mouse state seen by the previous capture call, so only a change from up to down counts as a
     * new press.
     */
    private static boolean lastMouseDown;
    /**
     * Press counter carried in every projection; it wraps from 65535 back to 0 because of the
     * 0xffff mask.
     */
    private static int localPulseSeq;

    private HoloCapture() {}

    /** Clears the click-edge tracking and the pulse counter. */
    public static void resetPulse() {
        // After a reset, a button still held counts as a fresh press on the next capture and
        // numbering restarts from 0.
        lastMouseDown = false;
        localPulseSeq = 0;
    }

    /** Sanitized description id of the item in the main hand, or "". */
    public static String heldGhostHint(LocalPlayer player) {
        // A null player or an empty hand gives "" rather than null.
        if (player == null) return "";
        ItemStack held = player.getMainHandItem();
        if (held == null || held.isEmpty()) return "";
        return HoloState.sanitizeDescId(held.getItem().getDescriptionId());
    }

    /**
     * The projected, byte-bounded state of the local frame. {@code includeSlots} decides whether
     * the slot section is captured.
     */
    public static HoloState.Projection capture(Minecraft mc, PlayerStatus own, boolean includeSlots) {
        // Missing client, player or status returns the empty projection before the pulse state is
        // touched.
        if (mc == null || mc.player == null || own == null) return HoloState.Projection.EMPTY;
        Screen rawScreen = ClientAccess.screen(mc);
        // Buttons count as down only while some screen is open, so clicks in the world never
        // advance the pulse.
        boolean mouseDown = rawScreen != null && mc.mouseHandler != null
                && (mc.mouseHandler.isLeftPressed() || mc.mouseHandler.isRightPressed());
        // Each new press (rising edge) advances the 16-bit pulse counter.
        if (mouseDown && !lastMouseDown) localPulseSeq = (localPulseSeq + 1) & 0xffff;
        lastMouseDown = mouseDown;
        if (rawScreen instanceof AbstractContainerScreen<?>) {
            AbstractContainerScreen<?> screen = (AbstractContainerScreen<?>) rawScreen;
            AbstractContainerMenu menu = screen.getMenu();
            if (menu == null) return HoloState.Projection.EMPTY;
            HoloState.LayoutKind layout = detectContainerLayout(menu, own);
            if (layout.isNone()) return HoloState.Projection.EMPTY;
            // Bounds are computed before the cursor mapping, which falls back to them when the
            // slot footprint is unusable.
            int[] b = containerBounds(screen);
            int maxInteractive = HoloGeometry.maxInteractiveSlot(layout);
            // The slot count is maxInteractive + 1, capped at 54 and at the menu's size; e.g. a
            // last interactive index of 9 in a 46-slot menu captures 10 bytes, while a negative
            // index gives 0.
            int interactiveCount = Math.min(Math.max(0, maxInteractive + 1),
                    Math.min(54, menu.slots.size()));
            byte[] slots;
            // Skipping slots still produces a full projection; only the slot section is empty.
            if (!includeSlots || maxInteractive < 0 || interactiveCount <= 0) {
                slots = new byte[0];
            } else {
                slots = new byte[interactiveCount];
                for (int i = 0; i < interactiveCount; i++) {
                    Slot slot = menu.slots.get(i);
                    ItemStack stack = slot == null ? ItemStack.EMPTY : slot.getItem();
                    // Byte i holds the 0..4 code for menu slot i, so array order matches menu
                    // order.
                    slots[i] = (byte) encodeSlotState(slot, stack);
                }
            }
            float[] uv = computeContainerCursorUv(mc, screen, menu, b, maxInteractive);
            int arrow = 0;
            int flame = 0;
            // Furnace menus are tested by type first, so they never reach the result-slot checks
            // below.
            if (menu instanceof AbstractFurnaceMenu) {
                int[] f = readFurnaceData((AbstractFurnaceMenu) menu);
                arrow = f[0];
                flame = f[1];
            } else if (layout == HoloState.LayoutKind.CRAFTING) {
                flame = hasItem(menu, 0) ? 1 : 0; // crude active flag from the result slot
            } else if (layout == HoloState.LayoutKind.ANVIL || layout == HoloState.LayoutKind.TRADING) {
                flame = hasItem(menu, 2) ? 1 : 0; // result-slot fill
            }
            return new HoloState.Projection(layout, slots, uv[0], uv[1], localPulseSeq, arrow, flame);
        }
        // Not in a container: use the status-derived layout with the cursor mapped over the whole screen.
        HoloState.LayoutKind fallback = HoloState.LayoutKind.defaultFor(own);
        if (fallback.isNone()) return HoloState.Projection.EMPTY;
        float u = 0.5f;
        float v = 0.5f;
        if (rawScreen != null && mc.mouseHandler != null && mc.getWindow() != null) {
            // Mouse positions arrive in window pixels and are scaled to GUI units; e.g. xpos 960
            // on a 1920-pixel window with a 480-unit screen gives mx 240 and u 0.5.
            double mx = mc.mouseHandler.xpos() * Math.max(1, rawScreen.width)
                    / Math.max(1, mc.getWindow().getScreenWidth());
            double my = mc.mouseHandler.ypos() * Math.max(1, rawScreen.height)
                    / Math.max(1, mc.getWindow().getScreenHeight());
            u = HoloState.clamp01((float) (mx / Math.max(1, rawScreen.width)));
            v = HoloState.clamp01((float) (my / Math.max(1, rawScreen.height)));
        }
        // Only the typing layout combined with the COMMAND activity sets the flame flag.
        int typedFlame = fallback == HoloState.LayoutKind.TYPING && own.activity() == Activity.COMMAND ? 1 : 0;
        // Outside a container no slot bytes or arrow are sent, and u and v stay 0.5 when no screen
        // is open.
        return new HoloState.Projection(fallback, new byte[0], u, v, localPulseSeq, 0, typedFlame);
    }

    /**
     * Checks concrete menu types in a fixed order; any other menu takes the status-derived layout,
     * or GENERIC_PANEL when that is none.
     */
    private static HoloState.LayoutKind detectContainerLayout(AbstractContainerMenu menu, PlayerStatus own) {
        if (menu instanceof InventoryMenu) return HoloState.LayoutKind.INVENTORY;
        if (menu instanceof ChestMenu) {
            // A ChestMenu with at least 80 slots maps to the 54-slot layout; smaller ones, such as
            // a 63-slot menu, map to the 27-slot layout.
            return menu.slots.size() >= 80 ? HoloState.LayoutKind.CONTAINER_54 : HoloState.LayoutKind.CONTAINER_27;
        }
        if (menu instanceof ShulkerBoxMenu) return HoloState.LayoutKind.CONTAINER_27;
        if (menu instanceof CraftingMenu) return HoloState.LayoutKind.CRAFTING;
        if (menu instanceof AbstractFurnaceMenu) return HoloState.LayoutKind.FURNACE;
        if (menu instanceof EnchantmentMenu) return HoloState.LayoutKind.ENCHANTING;
        if (menu instanceof AnvilMenu) return HoloState.LayoutKind.ANVIL;
        if (menu instanceof MerchantMenu) return HoloState.LayoutKind.TRADING;
        HoloState.LayoutKind fromStatus = HoloState.LayoutKind.defaultFor(own);
        return fromStatus.isNone() ? HoloState.LayoutKind.GENERIC_PANEL : fromStatus;
    }

    private static boolean hasItem(AbstractContainerMenu menu, int index) {
        // Out-of-range indices and null slots count as empty instead of throwing.
        if (index < 0 || index >= menu.slots.size()) return false;
        Slot s = menu.slots.get(index);
        return s != null && !s.getItem().isEmpty();
    }

    /** 0 empty, 1 plain stackable item, 2 damageable/unstackable, 3 enchanted, 4 full stack. */
    private static int encodeSlotState(Slot slot, ItemStack stack) {
        // Checks run in priority order, so an enchanted stack reports 3 even when full; e.g. 64
        // plain stackable items give 4, 32 give 1, and a tool gives 2 because it is unstackable.
        if (stack == null || stack.isEmpty()) return 0;
        if (stack.isEnchanted()) return 3;
        // Uses the slot's per-item limit, or 64 when the slot is null.
        int maxSize = slot == null ? 64 : slot.getMaxStackSize(stack);
        // Requiring maxSize above 1 keeps single-item slots from reading as full stacks.
        if (stack.isStackable() && maxSize > 1 && stack.getCount() >= maxSize) return 4;
        if (!stack.isDamageableItem() && !stack.isDamaged() && stack.isStackable()) return 1;
        return 2;
    }

    /** Cursor position as a u/v over the container's actual slot footprint (falls back to bounds). */
    private static float[] computeContainerCursorUv(Minecraft mc, AbstractContainerScreen<?> screen,
                                                    AbstractContainerMenu menu, int[] bounds, int maxInteractive) {
        // Returns the centre when mouse or window is unavailable; otherwise the mouse is scaled
        // from window pixels to GUI units as in capture.
        if (mc.mouseHandler == null || mc.getWindow() == null) return new float[]{0.5f, 0.5f};
        double mx = mc.mouseHandler.xpos() * Math.max(1, screen.width)
                / Math.max(1, mc.getWindow().getScreenWidth());
        double my = mc.mouseHandler.ypos() * Math.max(1, screen.height)
                / Math.max(1, mc.getWindow().getScreenHeight());
        // The initial box is the whole container image, with width and height floored at 1 so a
        // zero size cannot divide by zero.
        double x0 = bounds[0], y0 = bounds[1], x1 = bounds[0] + Math.max(1, bounds[2]), y1 = bounds[1] + Math.max(1, bounds[3]);
        // The slot footprint is tried only when there are at least two interactive indices; it
        // spans every slot up to maxInteractive, each taken as 16 units square.
        if (maxInteractive >= 1 && !menu.slots.isEmpty()) {
            int limit = Math.min(maxInteractive + 1, menu.slots.size());
            int minSx = Integer.MAX_VALUE, minSy = Integer.MAX_VALUE, maxSx = Integer.MIN_VALUE, maxSy = Integer.MIN_VALUE;
            int count = 0;
            for (int i = 0; i < limit; i++) {
                Slot slot = menu.slots.get(i);
                if (slot == null) continue;
                minSx = Math.min(minSx, slot.x);
                minSy = Math.min(minSy, slot.y);
                maxSx = Math.max(maxSx, slot.x + 16);
                maxSy = Math.max(maxSy, slot.y + 16);
                count++;
            }
            // With two or more slots and a non-degenerate span, the box becomes the footprint
            // padded 8 units per side; e.g. slots spanning relative x 8..168 give x0 = left and x1
            // = left + 176.
            if (count >= 2 && maxSx > minSx && maxSy > minSy) {
                x0 = bounds[0] + minSx - 8;
                y0 = bounds[1] + minSy - 8;
                x1 = bounds[0] + maxSx + 8;
                y1 = bounds[1] + maxSy + 8;
            }
        }
        // Positions outside the box are clamped into 0..1 by clamp01, and the span is floored at 1
        // before dividing.
        float u = HoloState.clamp01((float) ((mx - x0) / Math.max(1, x1 - x0)));
        float v = HoloState.clamp01((float) ((my - y0) / Math.max(1, y1 - y0)));
        return new float[]{u, v};
    }

    /** {leftPos, topPos, imageWidth, imageHeight}, estimated when the fields cannot be read. */
    public static int[] containerBounds(AbstractContainerScreen<?> screen) {
        // A null screen gets the fixed 176 by 166 size at the origin.
        if (screen == null) return new int[]{0, 0, 176, 166};
        int width = readIntField(BOUNDS_FIELDS.imageWidth, screen);
        int height = readIntField(BOUNDS_FIELDS.imageHeight, screen);
        // Integer.MIN_VALUE from an unreadable field also fails the positive check, so it is
        // replaced by the slot-based estimate.
        if (width <= 0 || height <= 0) {
            int[] est = estimateSizeFromSlots(screen.getMenu());
            if (width <= 0) width = est[0];
            if (height <= 0) height = est[1];
        }
        int left = readIntField(BOUNDS_FIELDS.leftPos, screen);
        int top = readIntField(BOUNDS_FIELDS.topPos, screen);
        // An unreadable position centres the image; e.g. a 480-wide screen and a 176-wide image
        // give left 152.
        if (left == Integer.MIN_VALUE) left = (screen.width - width) / 2;
        if (top == Integer.MIN_VALUE) top = (screen.height - height) / 2;
        return new int[]{left, top, width, height};
    }

    /** Top-left screen coordinate of logical slot {@code holoSlotIndex}, or null off the layout. */
    public static int[] slotScreenCoords(AbstractContainerScreen<?> screen, int holoSlotIndex) {
        // Returns null for negative indices, indices past the menu, null slots and indices beyond
        // the layout's last interactive slot, so callers must null-check.
        if (screen == null || holoSlotIndex < 0) return null;
        AbstractContainerMenu menu = screen.getMenu();
        if (menu == null || holoSlotIndex >= menu.slots.size()) return null;
        // With PlayerStatus.NONE, recognized menu types get the same layout here that capture
        // detects for them, independent of the player's activity.
        HoloState.LayoutKind layout = detectContainerLayout(menu, PlayerStatus.NONE);
        int limit = HoloGeometry.maxInteractiveSlot(layout);
        if (limit < 0 || holoSlotIndex > limit) return null;
        Slot slot = menu.slots.get(holoSlotIndex);
        if (slot == null) return null;
        int[] b = containerBounds(screen);
        // Slot coordinates are relative to the container image, so adding leftPos and topPos gives
        // screen coordinates.
        return new int[]{b[0] + slot.x, b[1] + slot.y};
    }

    /**
     * Receives each rectangle as two corners and a packed ARGB colour; every drawing helper here
     * emits its shapes only through it.
     */
    public interface RectIntSink {
        void fill(int x0, int y0, int x1, int y1, int argb);
    }

    /** Banner text for a received ping, or for an AFK knock. */
    public static Component pingBannerComponent(Minecraft mc, HoloState.Event event) {
        // KNOCK_AFK events get the knock text; every other action shows the ping banner with the
        // event's ghost item.
        String senderName = ClientSide.playerName(mc, event.sender());
        if (event.action() == HoloState.Action.KNOCK_AFK) return StatusText.holoKnockReceived(senderName);
        return StatusText.holoPingBanner(senderName, event.ghostItemDescId());
    }

    /** Screen-space banner geometry for a {@code textWidth}-wide line, clamped to the screen. */
    public static int[] bannerGeometry(AbstractContainerScreen<?> screen, int textWidth) {
        // The banner is at least 96 wide, or text width plus 18, centred over the container and
        // kept 4 units inside the screen; e.g. 60-wide text over a container at left 100, width
        // 176 gives w 96 and x 140, placed 20 units above the container top but never above y 4.
        int[] b = containerBounds(screen);
        int w = Math.max(96, textWidth + 18);
        int h = 16;
        int centerX = b[0] + b[2] / 2;
        int x = Math.max(4, Math.min(screen.width - w - 4, centerX - w / 2));
        int y = Math.max(4, b[1] - h - 4);
        return new int[]{x, y, w, h};
    }

    /** Pulsing tint, ring, corner brackets and an initial ripple around a pinged slot at (sx, sy). */
    public static void drawSlotPingRects(RectIntSink sink, int sx, int sy, int accentRgb, long ageMs) {
        // Draws nothing for a null sink or an age outside 0..3999 ms, so expired pings need no
        // separate check.
        if (sink == null || ageMs < 0L || ageMs >= 4000L) return;
        final long FADE_MS = 600L;
        long remain = 4000L - ageMs;
        // Full strength until the last 600 ms, then a linear fade; e.g. at 3700 ms remain is 300,
        // fade 0.5, and corner alpha round(127.5) = 128.
        float fade = remain < FADE_MS ? Math.max(0f, remain / (float) FADE_MS) : 1f;
        // Pulse oscillates between 0.3 and 1.0 with a period of about 571 ms (2π / 0.011); it
        // scales the tint and ring alpha but not the corners.
        float pulse = 0.65f + 0.35f * (float) Math.sin(ageMs * 0.011);
        int tintA = HoloState.clampByte(Math.round(34 * fade * pulse));
        int ringA = HoloState.clampByte(Math.round(230 * fade * pulse));
        int cornerA = HoloState.clampByte(Math.round(255 * fade));
        // The accent is masked to its RGB bits before the computed alpha is shifted into the top
        // byte, so any alpha in accentRgb is discarded.
        int tint = (tintA << 24) | (accentRgb & 0x00ffffff);
        int ring = (ringA << 24) | (accentRgb & 0x00ffffff);
        int bright = (cornerA << 24) | brightenRgb(accentRgb);
        sink.fill(sx, sy, sx + 16, sy + 16, tint);
        // 2px ring around the slot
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
        // expanding ripple outline during the first 650 ms
        if (ageMs < 650L) {
            // t runs from 0 to 1 over the first 650 ms as the outline grows by up to 7 units per
            // side and alpha falls from 190; e.g. at 325 ms t is 0.5, giving expand 4 (round of
            // 3.5) and alpha 95 at full fade.
            float t = ageMs / 650f;
            int expand = Math.round(t * 7);
            int rippleA = HoloState.clampByte(Math.round((1f - t) * 190 * fade));
            int ripple = (rippleA << 24) | (bright & 0x00ffffff);
            int x0 = sx - 2 - expand;
            int y0 = sy - 2 - expand;
            int x1 = sx + 18 + expand;
            int y1 = sy + 18 + expand;
            // Top and bottom edges span the full width, while the sides skip those rows so no
            // pixel is filled twice.
            sink.fill(x0, y0, x1, y0 + 1, ripple);
            sink.fill(x0, y1 - 1, x1, y1, ripple);
            sink.fill(x0, y0 + 1, x0 + 1, y1 - 1, ripple);
            sink.fill(x1 - 1, y0 + 1, x1, y1 - 1, ripple);
        }
    }

    /** The fading dark panel + accent stripe for the screen-space banner. */
    public static void drawBannerBox(RectIntSink sink, int x, int y, int w, int h, int accentRgb, long ageMs) {
        // Uses the same 4000 ms lifetime and 600 ms fade as drawSlotPingRects, so a banner and
        // slot ping given the same age vanish together.
        if (sink == null || ageMs < 0L || ageMs >= 4000L) return;
        final long FADE_MS = 600L;
        long remain = 4000L - ageMs;
        float fade = remain < FADE_MS ? Math.max(0f, remain / (float) FADE_MS) : 1f;
        int bgA = HoloState.clampByte(Math.round(216 * fade));
        int borderA = HoloState.clampByte(Math.round(235 * fade));
        // The background uses a fixed RGB with alpha up to 216; the top two rows take the accent
        // at up to 235, and the other three edges a dimmer accent at up to 130.
        int bg = (bgA << 24) | 0x10141d;
        int accent = (borderA << 24) | (accentRgb & 0x00ffffff);
        int dimBorder = (HoloState.clampByte(Math.round(130 * fade)) << 24) | (accentRgb & 0x00ffffff);
        // The background is filled first so the border rows draw over it.
        sink.fill(x, y, x + w, y + h, bg);
        sink.fill(x, y, x + w, y + 2, accent);
        sink.fill(x, y + h - 1, x + w, y + h, dimBorder);
        sink.fill(x, y + 2, x + 1, y + h - 1, dimBorder);
        sink.fill(x + w - 1, y + 2, x + w, y + h - 1, dimBorder);
    }

    /** Fade a vanilla-text ARGB color to match {@link #drawBannerBox}. */
    public static int fadeTextColor(int rgb, long ageMs) {
        // Unlike the box helpers there is no age check: an age of 4000 ms or more gives fade 0,
        // and a negative age gives fade 1.
        final long FADE_MS = 600L;
        long remain = 4000L - ageMs;
        float fade = remain < FADE_MS ? Math.max(0f, remain / (float) FADE_MS) : 1f;
        // Alpha never drops below 8, even at fade 0.
        int a = Math.max(8, HoloState.clampByte(Math.round(255 * fade)));
        return (a << 24) | (rgb & 0x00ffffff);
    }

    /** Lightens each RGB channel by 55, capped at 255. */
    private static int brightenRgb(int rgb) {
        // e.g. channels 48, 128, 192 become 103, 183, 247, and a channel of 220 caps at 255.
        int r = Math.min(255, ((rgb >>> 16) & 0xff) + 55);
        int g = Math.min(255, ((rgb >>> 8) & 0xff) + 55);
        int b = Math.min(255, (rgb & 0xff) + 55);
        return (r << 16) | (g << 8) | b;
    }

    private static int[] estimateSizeFromSlots(AbstractContainerMenu menu) {
        // A null or slotless menu gets the 176 by 166 default.
        if (menu == null || menu.slots.isEmpty()) return new int[]{176, 166};
        int maxX = 0;
        int maxY = 0;
        for (int i = 0; i < menu.slots.size(); i++) {
            Slot s = menu.slots.get(i);
            if (s == null) continue;
            maxX = Math.max(maxX, s.x);
            maxY = Math.max(maxY, s.y);
        }
        // Each size is the farthest slot origin plus 18 for the slot and 7 for margin, never below
        // 176 by 166; e.g. a slot at x 160 gives width 185.
        int w = Math.max(176, maxX + 18 + 7);
        int h = Math.max(166, maxY + 18 + 7);
        return new int[]{w, h};
    }

    private static int readIntField(Field field, Object target) {
        // Integer.MIN_VALUE is the shared sentinel for a null field, a null target or a failed
        // reflective read.
        if (field == null || target == null) return Integer.MIN_VALUE;
        try {
            return field.getInt(target);
        } catch (ReflectiveOperationException ignored) {
            return Integer.MIN_VALUE;
        }
    }

    /** Furnace arrow + flame bytes from the live ContainerData. */
    private static int[] readFurnaceData(AbstractFurnaceMenu menu) {
        if (FURNACE_DATA_FIELD == null || menu == null) return new int[]{0, 0};
        try {
            Object obj = FURNACE_DATA_FIELD.get(menu);
            if (!(obj instanceof ContainerData)) return new int[]{0, 0};
            ContainerData data = (ContainerData) obj;
            // Fewer than four data values yields zeros; indices 0..3 are read as lit time, lit
            // duration, cook progress and cook total, each floored at 0.
            if (data.getCount() < 4) return new int[]{0, 0};
            int litTime = Math.max(0, data.get(0));
            int litDuration = Math.max(0, data.get(1));
            int cookProgress = Math.max(0, data.get(2));
            int cookTotal = Math.max(0, data.get(3));
            // Both values are scaled to 0..255; e.g. cook progress 100 of 200 gives arrow 128, and
            // a lit time with no known duration reports a fixed flame of 180.
            int arrow = cookTotal > 0 ? HoloState.clampByte(Math.round(cookProgress * 255f / cookTotal)) : 0;
            int flame = litDuration > 0 ? HoloState.clampByte(Math.round(litTime * 255f / litDuration))
                    : (litTime > 0 ? 180 : 0);
            return new int[]{arrow, flame};
        } catch (ReflectiveOperationException ignored) {
            return new int[]{0, 0};
        }
    }

    /** First declared field of AbstractFurnaceMenu whose type is a ContainerData, found by type. */
    private static java.lang.reflect.Field findFurnaceDataField() {
        // Matches by type rather than by name and returns the first hit, made accessible once so
        // each furnace read can call get directly.
        for (java.lang.reflect.Field f : AbstractFurnaceMenu.class.getDeclaredFields()) {
            if (ContainerData.class.isAssignableFrom(f.getType())) {
                f.setAccessible(true);
                return f;
            }
        }
        return null;
    }

    /**
     * Holds the four resolved reflective handles; any of them may be null when resolution failed.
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

    /** Resolve the four AbstractContainerScreen size/pos ints once, by name and else by declaration order. */
    private static BoundsFields resolveBoundsFields() {
        Field left = null;
        Field top = null;
        Field w = null;
        Field h = null;
        // Walks from AbstractContainerScreen up through its superclasses, stopping before Screen,
        // and takes the first non-static int field with each expected name.
        for (Class<?> cls = AbstractContainerScreen.class; cls != null && cls != Screen.class; cls = cls.getSuperclass()) {
            for (Field f : cls.getDeclaredFields()) {
                if (f.getType() != int.class || Modifier.isStatic(f.getModifiers())) continue;
                String name = f.getName();
                if ("leftPos".equals(name) && left == null) { f.setAccessible(true); left = f; }
                else if ("topPos".equals(name) && top == null) { f.setAccessible(true); top = f; }
                else if ("imageWidth".equals(name) && w == null) { f.setAccessible(true); w = f; }
                else if ("imageHeight".equals(name) && h == null) { f.setAccessible(true); h = f; }
            }
        }
        // If any name was not found, the fallback collects AbstractContainerScreen's own
        // non-static, non-final, protected or public int fields in declaration order.
        if (left == null || top == null || w == null || h == null) {
            List<Field> ints = new ArrayList<>();
            for (Field f : AbstractContainerScreen.class.getDeclaredFields()) {
                int mod = f.getModifiers();
                if (f.getType() != int.class || Modifier.isStatic(mod)) continue;
                if (!Modifier.isProtected(mod) && !Modifier.isPublic(mod)) continue;
                if (Modifier.isFinal(mod)) continue;
                f.setAccessible(true);
                ints.add(f);
            }
            // With eight or more candidates, positions 0 and 1 fill width and height and 6 and 7
            // fill left and top; with exactly six, only left and top come from 4 and 5; other
            // counts leave unresolved handles null, and only null handles are ever filled.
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
