/*
 * Builds a snapshot of the local player's open GUI each time it is called. Inside a container
 * screen, capture classifies the menu into a layout kind, encodes each interactive slot as a small
 * state code, maps the mouse to normalized coordinates over the slot area, and adds furnace
 * progress or a result-slot flag. Otherwise it falls back to a layout derived from the player's
 * status. A click-pulse counter shared across calls advances on each press edge, and resetPulse
 * clears it. Slot and banner placement reuse containerBounds, which reads screen fields resolved
 * once at class load, and the draw helpers emit fading rectangles through a caller-supplied sink
 * over a 4000 ms lifetime.
 */
package com.peltatix.playerstatuses.b.neoforge_1_21_5.client;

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

public final class HoloCapture {

    /**
     * Resolved once at class initialization. It is null when no ContainerData-typed field is
     * declared, and then furnace data always reads as zeros.
     */
    private static final Field FURNACE_DATA_FIELD = findFurnaceDataField();
    /**
     * Resolved once. Any of its four fields may be null; readIntField then yields
     * Integer.MIN_VALUE and containerBounds substitutes an estimated or centered value.
     */
    private static final BoundsFields BOUNDS_FIELDS = resolveBoundsFields();
    /**
     * Mouse state seen by the previous capture call, used to detect the released-to-pressed
     * transition.
     */
    private static boolean lastMouseDown;
    /**
     * Number of press edges seen, wrapped to 16 bits and sent with every projection.
     */
    private static int localPulseSeq;

    private HoloCapture() { }

    /**
     * With lastMouseDown false, a button still held at the next capture counts as a fresh press
     * and moves the counter from 0 to 1.
     */
    public static void resetPulse() {
        lastMouseDown = false;
        localPulseSeq = 0;
    }

    /**
     * Returns the sanitized description id of the main-hand item, or an empty string when there is
     * no player or the hand is empty.
     */
    public static String heldGhostHint(LocalPlayer player) {
        if (player == null) {
            return "";
        }

        ItemStack held = player.getMainHandItem();
        if (held == null || held.isEmpty()) {
            return "";
        }

        return HoloState.sanitizeDescId(held.getItem().getDescriptionId());
    }

    public static HoloState.Projection capture(Minecraft mc, PlayerStatus own, boolean includeSlots) {
        // Without a client player or an own status, no projection is built, and the pulse state is
        // not touched either.
        if (mc == null || mc.player == null || own == null) {
            return HoloState.Projection.EMPTY;
        }

        Screen screen = ClientAccess.screen(mc);
        // Presses only count while some screen is open, so clicks in the world never advance the
        // pulse.
        boolean mouseDown = screen != null && mc.mouseHandler != null
            && (mc.mouseHandler.isLeftPressed() || mc.mouseHandler.isRightPressed());
        // Only a false-to-true transition increments, so a button held across many calls counts
        // once. The mask wraps the counter: 0xFFFF + 1 becomes 0.
        if (mouseDown && !lastMouseDown) {
            localPulseSeq = (localPulseSeq + 1) & 0xFFFF;
        }
        // Stored before any early return below, so edge detection stays consistent even when the
        // projection comes out empty.
        lastMouseDown = mouseDown;

        if (screen instanceof AbstractContainerScreen<?> acs) {
            AbstractContainerMenu menu = acs.getMenu();
            if (menu == null) {
                return HoloState.Projection.EMPTY;
            }

            HoloState.LayoutKind layout = detectContainerLayout(menu, own);
            if (layout.isNone()) {
                return HoloState.Projection.EMPTY;
            }

            int[] bounds = containerBounds(acs);
            int maxSlot = HoloGeometry.maxInteractiveSlot(layout);
            // The slot count is the layout's interactive range, capped at 54 and at the menu size.
            // For example, maxSlot 26 with a 63-slot menu gives min(27, min(54, 63)) = 27. A
            // maxSlot of -1 gives 0.
            int slotLimit = Math.min(Math.max(0, maxSlot + 1), Math.min(54, menu.slots.size()));

            byte[] slots;
            // An empty array means no slot data is sent; otherwise the array length is the number
            // of slots encoded from index 0 upward.
            if (!includeSlots || maxSlot < 0 || slotLimit <= 0) {
                slots = new byte[0];
            } else {
                slots = new byte[slotLimit];
                for (int i = 0; i < slotLimit; i++) {
                    var slot = menu.slots.get(i);
                    ItemStack stack = slot == null ? ItemStack.EMPTY : slot.getItem();
                    slots[i] = (byte) encodeSlotState(slot, stack);
                }
            }

            // The cursor is computed even when slot data is excluded.
            float[] uv = computeContainerCursorUv(mc, acs, menu, bounds, maxSlot);
            int progress = 0;
            int aux = 0;

            // Furnace menus supply two values in 0..255: cook progress and burn level.
            if (menu instanceof AbstractFurnaceMenu) {
                int[] furnace = readFurnaceData((AbstractFurnaceMenu) (Object) menu);
                progress = furnace[0];
                aux = furnace[1];
            } else if (layout == HoloState.LayoutKind.CRAFTING) {
                // For crafting, aux flags whether slot 0 holds an item; for anvil and trading,
                // slot 2 is checked. In these vanilla menus, those are the result slots.
                aux = hasItem(menu, 0) ? 1 : 0;
            } else if (layout == HoloState.LayoutKind.ANVIL || layout == HoloState.LayoutKind.TRADING) {
                aux = hasItem(menu, 2) ? 1 : 0;
            }

            return new HoloState.Projection(
                layout,
                slots,
                uv[0],
                uv[1],
                localPulseSeq,
                progress,
                aux
            );
        }

        // This path covers screens that are not containers, and no screen at all, using a layout
        // chosen from the player's status.
        HoloState.LayoutKind fallback = HoloState.LayoutKind.defaultFor(own);
        if (fallback.isNone()) {
            return HoloState.Projection.EMPTY;
        }

        float u = 0.5f;
        float v = 0.5f;
        // Converts raw window pixels to GUI-scaled coordinates, then normalizes by screen size.
        // For example, a window 1920 wide with screen.width 480 and xpos 960 gives mx 240 and u
        // 0.5. With no screen, the cursor stays centered.
        if (screen != null && mc.mouseHandler != null && mc.getWindow() != null) {
            double mx = mc.mouseHandler.xpos() * Math.max(1, screen.width) / Math.max(1, mc.getWindow().getScreenWidth());
            double my = mc.mouseHandler.ypos() * Math.max(1, screen.height) / Math.max(1, mc.getWindow().getScreenHeight());
            u = HoloState.clamp01((float) (mx / Math.max(1, screen.width)));
            v = HoloState.clamp01((float) (my / Math.max(1, screen.height)));
        }

        // aux is 1 only for the typing layout while the activity is COMMAND.
        int aux = fallback == HoloState.LayoutKind.TYPING && own.activity() == Activity.COMMAND ? 1 : 0;
        return new HoloState.Projection(
            fallback,
            new byte[0],
            u,
            v,
            localPulseSeq,
            0,
            aux
        );
    }

    /**
     * Maps vanilla menu classes to layouts. A ChestMenu also carries 36 player-inventory slots, so
     * a 3-row chest has 63 slots and a 6-row chest has 90; the threshold of 80 separates them, and
     * any other row count maps to CONTAINER_27.
     */
    private static HoloState.LayoutKind detectContainerLayout(AbstractContainerMenu menu, PlayerStatus own) {
        if (menu instanceof InventoryMenu) {
            return HoloState.LayoutKind.INVENTORY;
        }
        if (menu instanceof ChestMenu) {
            return menu.slots.size() >= 80 ? HoloState.LayoutKind.CONTAINER_54 : HoloState.LayoutKind.CONTAINER_27;
        }
        if (menu instanceof ShulkerBoxMenu) {
            return HoloState.LayoutKind.CONTAINER_27;
        }
        if (menu instanceof CraftingMenu) {
            return HoloState.LayoutKind.CRAFTING;
        }
        if (menu instanceof AbstractFurnaceMenu) {
            return HoloState.LayoutKind.FURNACE;
        }
        if (menu instanceof EnchantmentMenu) {
            return HoloState.LayoutKind.ENCHANTING;
        }
        if (menu instanceof AnvilMenu) {
            return HoloState.LayoutKind.ANVIL;
        }
        if (menu instanceof MerchantMenu) {
            return HoloState.LayoutKind.TRADING;
        }

        // A menu of unrecognized kind still gets a panel layout instead of none, unless the status
        // supplies a more specific one.
        HoloState.LayoutKind fromStatus = HoloState.LayoutKind.defaultFor(own);
        return fromStatus.isNone() ? HoloState.LayoutKind.GENERIC_PANEL : fromStatus;
    }

    /**
     * Returns false for an index outside the slot list or for a null slot.
     */
    private static boolean hasItem(AbstractContainerMenu menu, int index) {
        if (index < 0 || index >= menu.slots.size()) {
            return false;
        }
        Slot s = menu.slots.get(index);
        return s != null && !s.getItem().isEmpty();
    }

    /**
     * Slot codes are 0 for empty, 3 for enchanted (this beats every other code), 4 for a full
     * stack, 1 for a plain stackable undamaged item, and 2 otherwise. For example, 64 cobblestone
     * gives 4, 10 cobblestone gives 1, and an unenchanted sword gives 2. A null slot is treated as
     * holding up to 64.
     */
    private static int encodeSlotState(Slot slot, ItemStack stack) {
        if (stack == null || stack.isEmpty()) {
            return 0;
        }
        if (stack.isEnchanted()) {
            return 3;
        }

        int maxStack = slot == null ? 64 : slot.getMaxStackSize(stack);
        // maxStack > 1 keeps single-item slots from ever reporting as full.
        if (stack.isStackable() && maxStack > 1 && stack.getCount() >= maxStack) {
            return 4;
        }

        if (!stack.isDamageableItem() && !stack.isDamaged() && stack.isStackable()) {
            return 1;
        }
        return 2;
    }

    /**
     * Normalizes the mouse position against the container image, or, when possible, against the
     * bounding box of the interactive slots padded by 8 px. Each slot is 16 px square.
     */
    private static float[] computeContainerCursorUv(Minecraft mc, AbstractContainerScreen<?> screen,
                                                    AbstractContainerMenu menu, int[] bounds, int maxInteractive) {
        if (mc.mouseHandler == null || mc.getWindow() == null) {
            return new float[] { 0.5f, 0.5f };
        }

        double mx = mc.mouseHandler.xpos() * Math.max(1, screen.width) / Math.max(1, mc.getWindow().getScreenWidth());
        double my = mc.mouseHandler.ypos() * Math.max(1, screen.height) / Math.max(1, mc.getWindow().getScreenHeight());

        double x0 = bounds[0];
        double y0 = bounds[1];
        double x1 = x0 + Math.max(1, bounds[2]);
        double y1 = y0 + Math.max(1, bounds[3]);

        // maxInteractive >= 1 allows at least two slots to be considered; count >= 2 still guards
        // against null slots.
        if (maxInteractive >= 1 && !menu.slots.isEmpty()) {
            int limit = Math.min(maxInteractive + 1, menu.slots.size());
            int minSx = Integer.MAX_VALUE;
            int minSy = Integer.MAX_VALUE;
            int maxSx = Integer.MIN_VALUE;
            int maxSy = Integer.MIN_VALUE;
            int count = 0;

            for (int i = 0; i < limit; i++) {
                var slot = menu.slots.get(i);
                if (slot == null) {
                    continue;
                }
                minSx = Math.min(minSx, slot.x);
                minSy = Math.min(minSy, slot.y);
                maxSx = Math.max(maxSx, slot.x + 16);
                maxSy = Math.max(maxSy, slot.y + 16);
                count++;
            }

            if (count >= 2 && maxSx > minSx && maxSy > minSy) {
                // Example: with bounds left 100 and slot x spanning 8 to 168, x0 is 100 and x1 is
                // 276, so a mouse at 188 gives u = 88 / 176 = 0.5.
                x0 = bounds[0] + minSx - 8.0d;
                y0 = bounds[1] + minSy - 8.0d;
                x1 = bounds[0] + maxSx + 8.0d;
                y1 = bounds[1] + maxSy + 8.0d;
            }
        }

        // Math.max guards against division by zero, and clamping pins the cursor to the box edge
        // when the mouse lies outside it.
        float u = HoloState.clamp01((float) ((mx - x0) / Math.max(1.0d, x1 - x0)));
        float v = HoloState.clamp01((float) ((my - y0) / Math.max(1.0d, y1 - y0)));
        return new float[] { u, v };
    }

    /**
     * Returns {left, top, width, height} in GUI-scaled pixels, with a fixed default when the
     * screen is null.
     */
    public static int[] containerBounds(AbstractContainerScreen<?> screen) {
        if (screen == null) {
            return new int[] { 0, 0, 176, 166 };
        }

        int width = readIntField(BOUNDS_FIELDS.imageWidth, screen);
        int height = readIntField(BOUNDS_FIELDS.imageHeight, screen);
        // The unreadable sentinel Integer.MIN_VALUE is also at most 0, so an unreadable size and a
        // non-positive size both fall back to the slot-based estimate.
        if (width <= 0 || height <= 0) {
            int[] slotExtent = estimateSizeFromSlots(screen.getMenu());
            if (width <= 0) {
                width = slotExtent[0];
            }
            if (height <= 0) {
                height = slotExtent[1];
            }
        }

        int left = readIntField(BOUNDS_FIELDS.leftPos, screen);
        int top = readIntField(BOUNDS_FIELDS.topPos, screen);

        // Only the sentinel triggers centering; a real left of 0 is kept. Example: screen.width
        // 480 and width 176 give left 152.
        if (left == Integer.MIN_VALUE) {
            left = (screen.width - width) / 2;
        }
        if (top == Integer.MIN_VALUE) {
            top = (screen.height - height) / 2;
        }

        return new int[] { left, top, width, height };
    }

    /** Screen pixel top-left for a menu slot index (same origin as rendering {@code leftPos + slot.x}). */
    public static int[] slotScreenCoords(AbstractContainerScreen<?> screen, int holoSlotIndex) {
        if (screen == null || holoSlotIndex < 0) {
            return null;
        }
        AbstractContainerMenu menu = screen.getMenu();
        if (menu == null || holoSlotIndex >= menu.slots.size()) {
            return null;
        }

        // PlayerStatus.NONE makes the layout depend only on the menu type. An index beyond that
        // layout's interactive range returns null, so positions exist only for slots capture could
        // send.
        HoloState.LayoutKind layout = detectContainerLayout(menu, PlayerStatus.NONE);
        int limit = HoloGeometry.maxInteractiveSlot(layout);
        if (limit < 0 || holoSlotIndex > limit) {
            return null;
        }

        Slot slot = menu.slots.get(holoSlotIndex);
        if (slot == null) {
            return null;
        }

        int[] bounds = containerBounds(screen);
        // Uses the same origin as capture, so these coordinates line up with the slot data sent.
        return new int[] { bounds[0] + slot.x, bounds[1] + slot.y };
    }

    public static Component pingBannerComponent(Minecraft mc, HoloState.Event event) {
        // Knock events get the knock text; every other action gets the ping banner naming the
        // ghost item.
        String senderName = ClientSide.playerName(mc, event.sender());
        if (event.action() == HoloState.Action.KNOCK_AFK) {
            return StatusText.holoKnockReceived(senderName);
        }
        return StatusText.holoPingBanner(
            senderName,
            event.ghostItemDescId()
        );
    }

    public static int[] bannerGeometry(AbstractContainerScreen<?> screen, int textWidth) {
        // Width is the text plus 18, but at least 96. The box is centered over the container, kept
        // 4 px inside the screen edges, and placed 4 px above the container top but never above y
        // = 4. screen must be non-null here because screen.width is read directly.
        int[] bounds = containerBounds(screen);
        int w = textWidth + 18;
        w = Math.max(96, w);
        int h = 16;

        int centerX = bounds[0] + bounds[2] / 2;
        // Example: text 100 gives w 118, and bounds left 152 with width 176 give center 240 and x
        // 181. On a screen narrower than w + 8, the outer max pins x to 4.
        int x = Math.max(4, Math.min(screen.width - w - 4, centerX - w / 2));
        int y = Math.max(4, bounds[1] - h - 4);
        return new int[] { x, y, w, h };
    }

    /** Fills a pulsing tint, outline, corner brackets and an initial ripple over one container slot. */
    public static void drawSlotPingRects(RectIntSink sink, int sx, int sy, int accentRgb, long ageMs) {
        // Nothing is drawn outside the 4000 ms lifetime or for a negative age.
        if (sink == null || ageMs < 0L || ageMs >= 4000L) {
            return;
        }

        // Fades linearly over the last 600 ms. At age 3700, remain is 300 and fade is 0.5.
        float fade = 1.0f;
        long remain = 4000L - ageMs;
        if (remain < 600L) {
            fade = Math.max(0.0f, remain / 600.0f);
        }

        // Pulse swings between 0.3 and 1.0 with a period of about 2π / 0.011, roughly 571 ms.
        float pulse = 0.65f + 0.35f * (float) Math.sin(ageMs * 0.011d);
        int tintAlpha = HoloState.clampByte(Math.round(34 * fade * pulse));
        int ringAlpha = HoloState.clampByte(Math.round(230 * fade * pulse));
        int cornerAlpha = HoloState.clampByte(Math.round(255 * fade));

        // Alpha goes in the top byte, and only the low 24 bits of the accent are kept, so any
        // alpha in accentRgb is discarded.
        int tint = (tintAlpha << 24) | (accentRgb & 0x00FFFFFF);
        int ring = (ringAlpha << 24) | (accentRgb & 0x00FFFFFF);
        int bright = (cornerAlpha << 24) | brightenRgb(accentRgb);

        // The tint covers the 16 px slot. The next four fills form a 2 px ring spanning sx - 2 to
        // sx + 18 without overlapping at the corners.
        sink.fill(sx, sy, sx + 16, sy + 16, tint);
        sink.fill(sx - 2, sy - 2, sx + 18, sy, ring);
        sink.fill(sx - 2, sy + 16, sx + 18, sy + 18, ring);
        sink.fill(sx - 2, sy, sx, sy + 16, ring);
        sink.fill(sx + 16, sy, sx + 18, sy + 16, ring);

        // Eight 1 px strips form L-shaped brackets, 5 px long, one pixel outside the ring at each
        // corner.
        sink.fill(sx - 3, sy - 3, sx + 2, sy - 2, bright);
        sink.fill(sx - 3, sy - 3, sx - 2, sy + 2, bright);
        sink.fill(sx + 14, sy - 3, sx + 19, sy - 2, bright);
        sink.fill(sx + 18, sy - 3, sx + 19, sy + 2, bright);
        sink.fill(sx - 3, sy + 18, sx + 2, sy + 19, bright);
        sink.fill(sx - 3, sy + 14, sx - 2, sy + 19, bright);
        sink.fill(sx + 14, sy + 18, sx + 19, sy + 19, bright);
        sink.fill(sx + 18, sy + 14, sx + 19, sy + 19, bright);

        // During the first 650 ms, a 1 px outline grows from the ring by up to 7 px as it fades.
        // At age 325, t is 0.5, expand is 4 and alpha is round(95 * fade).
        if (ageMs < 650L) {
            float t = ageMs / 650.0f;
            int expand = Math.round(t * 7.0f);
            int rAlpha = HoloState.clampByte(Math.round((1.0f - t) * 190 * fade));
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
     * Uses the same lifetime and fade as the slot ping. It fills the background, then a 2 px
     * accent top edge, then dimmer 1 px bottom and side edges; the sides span y + 2 to y + h - 1
     * so they don't overlap the top or bottom.
     */
    public static void drawBannerBox(RectIntSink sink, int x, int y, int w, int h, int accentRgb, long ageMs) {
        if (sink == null || ageMs < 0L || ageMs >= 4000L) {
            return;
        }

        float fade = 1.0f;
        long remain = 4000L - ageMs;
        if (remain < 600L) {
            fade = Math.max(0.0f, remain / 600.0f);
        }

        int bgAlpha = HoloState.clampByte(Math.round(216 * fade));
        int borderAlpha = HoloState.clampByte(Math.round(235 * fade));
        int bg = (bgAlpha << 24) | 0x10141d;
        int accent = (borderAlpha << 24) | (accentRgb & 0x00FFFFFF);
        int dimBorder = (HoloState.clampByte(Math.round(130 * fade)) << 24) | (accentRgb & 0x00FFFFFF);

        sink.fill(x, y, x + w, y + h, bg);
        sink.fill(x, y, x + w, y + 2, accent);
        sink.fill(x, y + h - 1, x + w, y + h, dimBorder);
        sink.fill(x, y + 2, x + 1, y + h - 1, dimBorder);
        sink.fill(x + w - 1, y + 2, x + w, y + h - 1, dimBorder);
    }

    /**
     * No age check here: past 4000 ms the remaining time goes negative, fade becomes 0 and alpha
     * becomes 8. A negative age leaves full opacity. Alpha never drops below 8.
     */
    public static int fadeTextColor(int rgb, long ageMs) {
        long remain = 4000L - ageMs;
        float fade = remain < 600L ? Math.max(0.0f, remain / 600.0f) : 1.0f;
        int a = Math.max(8, HoloState.clampByte(Math.round(255 * fade)));
        return (a << 24) | (rgb & 0x00FFFFFF);
    }

    /**
     * Adds 55 to each channel, capped at 255, and drops alpha. Example: 0x3366CC becomes 0x6A9DFF.
     */
    private static int brightenRgb(int rgb) {
        int r = Math.min(255, ((rgb >>> 16) & 0xFF) + 55);
        int g = Math.min(255, ((rgb >>> 8) & 0xFF) + 55);
        int b = Math.min(255, (rgb & 0xFF) + 55);
        return (r << 16) | (g << 8) | b;
    }

    /**
     * The draw methods pass a rectangle's corners and an ARGB color built as above; the caller
     * decides how it is rendered.
     */
    public interface RectIntSink {
        void fill(int x0, int y0, int x1, int y1, int color);
    }

    /**
     * Size is the largest slot x and y plus 18 + 7, but at least 176 by 166. For example, a
     * largest x of 152 gives width 177.
     */
    private static int[] estimateSizeFromSlots(AbstractContainerMenu menu) {
        if (menu == null || menu.slots.isEmpty()) {
            return new int[] { 176, 166 };
        }

        int maxX = 0;
        int maxY = 0;
        for (int i = 0; i < menu.slots.size(); i++) {
            Slot s = menu.slots.get(i);
            if (s == null) {
                continue;
            }
            maxX = Math.max(maxX, s.x);
            maxY = Math.max(maxY, s.y);
        }

        int w = Math.max(176, maxX + 18 + 7);
        int h = Math.max(166, maxY + 18 + 7);
        return new int[] { w, h };
    }

    /**
     * Integer.MIN_VALUE is the sentinel for a missing field or a failed read; callers test for it.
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
     * Needs at least four data entries. Negative values are clamped to 0, and both outputs are
     * scaled to 0..255. Example: cook progress 100 of 200 gives round(127.5) = 128. A zero
     * duration with a positive lit time reports a burn level of 180.
     */
    private static int[] readFurnaceData(AbstractFurnaceMenu menu) {
        if (FURNACE_DATA_FIELD == null || menu == null) {
            return new int[] { 0, 0 };
        }

        try {
            Object obj = FURNACE_DATA_FIELD.get(menu);
            if (!(obj instanceof ContainerData data)) {
                return new int[] { 0, 0 };
            }
            if (data.getCount() < 4) {
                return new int[] { 0, 0 };
            }

            int litTime = Math.max(0, data.get(0));
            int litDuration = Math.max(0, data.get(1));
            int cookProgress = Math.max(0, data.get(2));
            int cookTotal = Math.max(0, data.get(3));

            int progress = cookTotal > 0
                ? HoloState.clampByte(Math.round((cookProgress * 255.0f) / cookTotal))
                : 0;
            int burn = litDuration > 0
                ? HoloState.clampByte(Math.round((litTime * 255.0f) / litDuration))
                : (litTime > 0 ? 180 : 0);

            return new int[] { progress, burn };
        } catch (ReflectiveOperationException ignored) {
            return new int[] { 0, 0 };
        }
    }

    /**
     * Takes the first declared field of ContainerData type and makes it accessible so get works on
     * a non-public field.
     */
    private static Field findFurnaceDataField() {
        for (Field f : AbstractFurnaceMenu.class.getDeclaredFields()) {
            if (ContainerData.class.isAssignableFrom(f.getType())) {
                f.setAccessible(true);
                return f;
            }
        }
        return null;
    }

    /**
     * Holds the four reflected screen fields. Each one may be null independently.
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
     * Walks from AbstractContainerScreen up to, but not including, Screen, matching non-static int
     * fields by exact name. The first match for each name wins.
     */
    private static BoundsFields resolveBoundsFields() {
        Field left = null;
        Field top = null;
        Field w = null;
        Field h = null;

        for (Class<?> cls = AbstractContainerScreen.class; cls != null && cls != Screen.class; cls = cls.getSuperclass()) {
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

        // Names not found (obfuscated runtime): fall back to the declaration order of non-final int fields.
        if (left == null || top == null || w == null || h == null) {
            // Only protected or public, non-final, non-static ints declared directly on
            // AbstractContainerScreen are collected, in the order getDeclaredFields returns them.
            List<Field> ints = new ArrayList<>();
            for (Field f : AbstractContainerScreen.class.getDeclaredFields()) {
                int mod = f.getModifiers();
                if (f.getType() != int.class || Modifier.isStatic(mod)) {
                    continue;
                }
                if ((Modifier.isProtected(mod) || Modifier.isPublic(mod)) && !Modifier.isFinal(mod)) {
                    f.setAccessible(true);
                    ints.add(f);
                }
            }
            // With eight or more candidates, positions 0 and 1 fill width and height, and
            // positions 6 and 7 fill left and top. With exactly six, only left and top come from
            // positions 4 and 5. Any other count leaves them null. Fields already found by name
            // are never replaced.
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

        // Null entries are tolerated downstream, where containerBounds estimates or centers
        // instead.
        return new BoundsFields(left, top, w, h);
    }
}
