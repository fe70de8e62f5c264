/*
 * Turns the local player's open GUI into a compact HoloState.Projection and draws the ping
 * overlays that go on container screens. capture is the entry point: it updates the shared
 * mouse-press pulse counter, picks a layout from the menu type or the player's status, and encodes
 * slot states, cursor UV, progress and aux. The bounds, furnace and slot helpers read screen and
 * menu internals through reflective fields that are resolved once, when the class loads. The draw
 * methods emit ARGB rectangles into a RectIntSink and share one 4000 ms lifetime that fades out
 * over its last 600 ms.
 */
package com.peltatix.playerstatuses.b.neoforge_1_20_2.client;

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
     * Resolved once at class load; null when no ContainerData field exists, and readFurnaceData
     * then reports zeros.
     */
    private static final Field FURNACE_DATA_FIELD = findFurnaceDataField();
    /**
     * Any of its four fields may be null, and readIntField turns a null field into the
     * Integer.MIN_VALUE sentinel.
     */
    private static final BoundsFields BOUNDS_FIELDS = resolveBoundsFields();

    /**
     * Shared across capture calls so that only the press edge counts: holding a button down across
     * many captures bumps the pulse once.
     */
    private static boolean lastMouseDown;
    /**
     * A 16-bit counter sent in every Projection; it wraps from 65535 back to 0.
     */
    private static int localPulseSeq;

    private HoloCapture() {
    }

    /**
     * Clears the edge state and counter, so the next press while a screen is open yields pulse 1.
     */
    public static void resetPulse() {
        lastMouseDown = false;
        localPulseSeq = 0;
    }

    /**
     * Returns the sanitized description id of the main-hand item, or "" when there is no player or
     * the hand is empty.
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

    /**
     * The pulse edge is updated before any layout check, so presses are counted even on calls that
     * end up returning EMPTY.
     */
    public static HoloState.Projection capture(Minecraft mc, PlayerStatus own, boolean includeSlots) {
        if (mc == null || mc.player == null || own == null) {
            return HoloState.Projection.EMPTY;
        }

        Screen screen = ClientAccess.screen(mc);
        // Counts as down only while a screen is open, so closing the screen clears lastMouseDown
        // and the next press is a new edge.
        boolean mouseDown = screen != null
                && mc.mouseHandler != null
                && (mc.mouseHandler.isLeftPressed() || mc.mouseHandler.isRightPressed());

        if (mouseDown && !lastMouseDown) {
            localPulseSeq = (localPulseSeq + 1) & 0xFFFF;
        }

        lastMouseDown = mouseDown;

        if (screen instanceof AbstractContainerScreen<?> containerScreen) {
            AbstractContainerMenu menu = containerScreen.getMenu();

            if (menu == null) {
                return HoloState.Projection.EMPTY;
            }

            HoloState.LayoutKind layout = detectContainerLayout(menu, own);

            if (layout.isNone()) {
                return HoloState.Projection.EMPTY;
            }

            int[] bounds = containerBounds(containerScreen);
            int maxSlot = HoloGeometry.maxInteractiveSlot(layout);
            // Caps the encoded slots at the layout's interactive range, at 54, and at the menu's
            // size. For example, maxSlot 26 with 63 menu slots gives 27; maxSlot -1 gives 0 and an
            // empty array.
            int slotLimit = Math.min(Math.max(0, maxSlot + 1), Math.min(54, menu.slots.size()));
            byte[] slots;
            
            if (includeSlots && maxSlot >= 0 && slotLimit > 0) {
                slots = new byte[slotLimit];

                for (int i = 0; i < slotLimit; i++) {
                    Slot slot = menu.slots.get(i);
                    ItemStack stack = slot == null ? ItemStack.EMPTY : slot.getItem();
                    slots[i] = (byte) encodeSlotState(slot, stack);
                }
            } else {
                slots = new byte[0];
            }

            float[] uv = computeContainerCursorUv(mc, containerScreen, menu, bounds, maxSlot);
            int progress = 0;
            int aux = 0;

            // aux means different things per layout: furnace burn level, whether crafting slot 0
            // holds an item, or whether anvil or trading slot 2 holds one.
            if (menu instanceof AbstractFurnaceMenu) {
                int[] furnace = readFurnaceData((AbstractFurnaceMenu) menu);
                progress = furnace[0];
                aux = furnace[1];
            } else if (layout == HoloState.LayoutKind.CRAFTING) {
                aux = hasItem(menu, 0) ? 1 : 0;
            } else if (layout == HoloState.LayoutKind.ANVIL || layout == HoloState.LayoutKind.TRADING) {
                aux = hasItem(menu, 2) ? 1 : 0;
            }

            return new HoloState.Projection(layout, slots, uv[0], uv[1], localPulseSeq, progress, aux);
        }

        // For a non-container screen or no screen, the layout comes from the player's status
        // alone, with no slots and zero progress.
        HoloState.LayoutKind fallback = HoloState.LayoutKind.defaultFor(own);

        if (fallback.isNone()) {
            return HoloState.Projection.EMPTY;
        }

        float u = 0.5F;
        float v = 0.5F;

        if (screen != null && mc.mouseHandler != null && mc.getWindow() != null) {
            // Converts window pixels to GUI units. With a 1920-wide window, screen.width 480 and
            // xpos 960, mx is 240, so u becomes 0.5. Math.max(1, …) guards against zero sizes.
            double mx = mc.mouseHandler.xpos() * Math.max(1, screen.width)
                    / Math.max(1, mc.getWindow().getScreenWidth());
            double my = mc.mouseHandler.ypos() * Math.max(1, screen.height)
                    / Math.max(1, mc.getWindow().getScreenHeight());
            u = HoloState.clamp01((float) (mx / Math.max(1, screen.width)));
            v = HoloState.clamp01((float) (my / Math.max(1, screen.height)));
        }

        // aux is 1 only for the TYPING layout while the activity is COMMAND.
        int aux = fallback == HoloState.LayoutKind.TYPING && own.activity() == Activity.COMMAND ? 1 : 0;

        return new HoloState.Projection(fallback, new byte[0], u, v, localPulseSeq, 0, aux);
    }

    /**
     * Specific menu classes win. An unknown menu type falls back to the status-derived layout, and
     * to GENERIC_PANEL when that is none.
     */
    private static HoloState.LayoutKind detectContainerLayout(AbstractContainerMenu menu, PlayerStatus own) {
        if (menu instanceof InventoryMenu) {
            return HoloState.LayoutKind.INVENTORY;
        }

        if (menu instanceof ChestMenu) {
            // Decided by total slot count, player inventory included. For example, a 90-slot chest
            // menu maps to CONTAINER_54 and a 63-slot one to CONTAINER_27.
            return menu.slots.size() >= 80
                    ? HoloState.LayoutKind.CONTAINER_54
                    : HoloState.LayoutKind.CONTAINER_27;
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

        HoloState.LayoutKind fromStatus = HoloState.LayoutKind.defaultFor(own);
        return fromStatus.isNone() ? HoloState.LayoutKind.GENERIC_PANEL : fromStatus;
    }

    /**
     * An out-of-range index or a null slot counts as empty rather than throwing.
     */
    private static boolean hasItem(AbstractContainerMenu menu, int index) {
        if (index < 0 || index >= menu.slots.size()) {
            return false;
        }

        Slot slot = menu.slots.get(index);
        return slot != null && !slot.getItem().isEmpty();
    }

    // 0 = empty, 1 = stackable, 2 = durable/other, 3 = enchanted, 4 = full stack
    private static int encodeSlotState(Slot slot, ItemStack stack) {
        // Checks run in priority order, so an enchanted full stack encodes as 3, not 4.
        if (stack == null || stack.isEmpty()) {
            return 0;
        }

        if (stack.isEnchanted()) {
            return 3;
        }

        // Without a slot, a limit of 64 is assumed. For example, 64 items in a 64-limit slot give
        // 4, while 10 undamaged stackable items give 1.
        int maxStack = slot == null ? 64 : slot.getMaxStackSize(stack);

        if (stack.isStackable() && maxStack > 1 && stack.getCount() >= maxStack) {
            return 4;
        }

        // Anything left that is damageable, damaged or unstackable encodes as 2.
        if (!stack.isDamageableItem() && !stack.isDamaged() && stack.isStackable()) {
            return 1;
        }

        return 2;
    }

    /**
     * Maps the GUI-space cursor to 0..1 across the container. When at least two interactive slots
     * exist, it uses the slot extent instead of the whole image.
     */
    private static float[] computeContainerCursorUv(Minecraft mc,
                                                    AbstractContainerScreen<?> screen,
                                                    AbstractContainerMenu menu,
                                                    int[] bounds,
                                                    int maxInteractive) {
        // Without a mouse handler or window, the cursor is centred at 0.5, 0.5.
        if (mc.mouseHandler == null || mc.getWindow() == null) {
            return new float[]{0.5F, 0.5F};
        }

        double mx = mc.mouseHandler.xpos() * Math.max(1, screen.width)
                / Math.max(1, mc.getWindow().getScreenWidth());
        double my = mc.mouseHandler.ypos() * Math.max(1, screen.height)
                / Math.max(1, mc.getWindow().getScreenHeight());
        double x0 = bounds[0];
        double y0 = bounds[1];
        double x1 = x0 + Math.max(1, bounds[2]);
        double y1 = y0 + Math.max(1, bounds[3]);

        if (maxInteractive >= 1 && !menu.slots.isEmpty()) {
            int limit = Math.min(maxInteractive + 1, menu.slots.size());
            int minSx = Integer.MAX_VALUE;
            int minSy = Integer.MAX_VALUE;
            int maxSx = Integer.MIN_VALUE;
            int maxSy = Integer.MIN_VALUE;
            int count = 0;

            for (int i = 0; i < limit; i++) {
                Slot slot = menu.slots.get(i);
                if (slot == null) {
                    continue;
                }

                minSx = Math.min(minSx, slot.x);
                minSy = Math.min(minSy, slot.y);
                // Each slot is treated as 16 px square, so the extent covers the right and bottom
                // edges of the last slot.
                maxSx = Math.max(maxSx, slot.x + 16);
                maxSy = Math.max(maxSy, slot.y + 16);
                count++;
            }

            if (count >= 2 && maxSx > minSx && maxSy > minSy) {
                // Pads the slot extent by 8 px on every side, relative to the container origin.
                // For example, slots spanning x 8 to 168 with left 152 give x0 152 and x1 328.
                x0 = bounds[0] + minSx - 8.0;
                y0 = bounds[1] + minSy - 8.0;
                x1 = bounds[0] + maxSx + 8.0;
                y1 = bounds[1] + maxSy + 8.0;
            }
        }

        // The span is floored at 1 to avoid division by zero, and the result is clamped, so a
        // cursor outside the box pins to 0 or 1.
        float u = HoloState.clamp01((float) ((mx - x0) / Math.max(1.0, x1 - x0)));
        float v = HoloState.clamp01((float) ((my - y0) / Math.max(1.0, y1 - y0)));
        return new float[]{u, v};
    }

    /**
     * Returns {left, top, width, height} in GUI units. A null screen gets the fixed default of 176
     * by 166 at the origin.
     */
    public static int[] containerBounds(AbstractContainerScreen<?> screen) {
        if (screen == null) {
            return new int[]{0, 0, 176, 166};
        }

        int width = readIntField(BOUNDS_FIELDS.imageWidth, screen);
        int height = readIntField(BOUNDS_FIELDS.imageHeight, screen);

        // A failed read yields Integer.MIN_VALUE, which is at most 0, so a missing size field also
        // falls back to the slot-based estimate.
        if (width <= 0 || height <= 0) {
            int[] slotExtent = estimateSizeFromSlots(screen.getMenu());
            if (width <= 0) width = slotExtent[0];
            if (height <= 0) height = slotExtent[1];
        }

        int left = readIntField(BOUNDS_FIELDS.leftPos, screen);
        int top = readIntField(BOUNDS_FIELDS.topPos, screen);

        if (left == Integer.MIN_VALUE) {
            // Centres the image when the position field could not be read. For example, screen
            // width 480 and width 176 give left 152.
            left = (screen.width - width) / 2;
        }

        if (top == Integer.MIN_VALUE) {
            top = (screen.height - height) / 2;
        }

        return new int[]{left, top, width, height};
    }

    /**
     * Returns the GUI coordinates of a slot's top-left corner, or null when the screen, menu,
     * index or layout range rules it out; callers must handle null.
     */
    public static int[] slotScreenCoords(AbstractContainerScreen<?> screen, int holoSlotIndex) {
        if (screen == null || holoSlotIndex < 0) {
            return null;
        }

        AbstractContainerMenu menu = screen.getMenu();
        if (menu == null || holoSlotIndex >= menu.slots.size()) {
            return null;
        }

        // Passes PlayerStatus.NONE, so unknown menu types resolve through defaultFor(NONE) rather
        // than the player's own status, as they would in capture.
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
        return new int[]{bounds[0] + slot.x, bounds[1] + slot.y};
    }

    public static Component pingBannerComponent(Minecraft mc, HoloState.Event event) {
        String senderName = ClientSide.playerName(mc, event.sender());

        // A KNOCK_AFK event uses the knock text, and every other action uses the ping banner with
        // the event's ghost item.
        if (event.action() == HoloState.Action.KNOCK_AFK) {
            return StatusText.holoKnockReceived(senderName);
        }

        return StatusText.holoPingBanner(senderName, event.ghostItemDescId());
    }

    /**
     * Returns {x, y, w, h}: at least 96 wide, centred over the container, kept 4 px inside the
     * screen, and placed 4 px above the container top but never above y 4. For example, textWidth
     * 100 gives w 118.
     */
    public static int[] bannerGeometry(AbstractContainerScreen<?> screen, int textWidth) {
        int[] bounds = containerBounds(screen);
        int w = Math.max(96, textWidth + 18);
        int h = 16;
        int centerX = bounds[0] + bounds[2] / 2;
        int x = centerX - w / 2;
        x = Math.max(4, Math.min(screen.width - w - 4, x));
        int y = bounds[1] - h - 4;
        y = Math.max(4, y);
        return new int[]{x, y, w, h};
    }

    /**
     * Receives rectangles as corner coordinates (x1, y1, x2, y2) and a colour packed as alpha <<
     * 24 | rgb.
     */
    public interface RectIntSink {
        void fill(int x1, int y1, int x2, int y2, int color);
    }

    public static void drawSlotPingRects(RectIntSink sink,
                                         int sx,
                                         int sy,
                                         int accentRgb,
                                         long ageMs) {
        // Draws nothing outside the 0 to 3999 ms lifetime.
        if (sink == null || ageMs < 0L || ageMs >= 4000L) {
            return;
        }

        float fade = 1.0F;
        long remain = 4000L - ageMs;
        if (remain < 600L) {
            // Fades linearly over the last 600 ms. For example, ageMs 3700 leaves 300 ms, so fade
            // is 0.5.
            fade = Math.max(0.0F, remain / 600.0F);
        }

        // Oscillates between 0.3 and 1.0; it scales the tint and ring but not the corner accents.
        float pulse = 0.65F + 0.35F * (float) Math.sin(ageMs * 0.011);
        int tintAlpha = HoloState.clampByte(Math.round(34.0F * fade * pulse));
        int ringAlpha = HoloState.clampByte(Math.round(230.0F * fade * pulse));
        int cornerAlpha = HoloState.clampByte(Math.round(255.0F * fade));
        int tint = (tintAlpha << 24) | (accentRgb & 0x00FFFFFF);
        int ring = (ringAlpha << 24) | (accentRgb & 0x00FFFFFF);
        int bright = (cornerAlpha << 24) | brightenRgb(accentRgb);
        // The 16 px slot gets a tint, then a 2 px ring around it from sx-2 to sx+18. After that,
        // eight 1 px strips form brightened L-shaped corners 3 px outside the slot.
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

        // During the first 650 ms, a 1 px ripple grows outward from the ring by up to 7 px as it
        // fades. For example, at 325 ms t is 0.5, expand is 4, and alpha is 95 times fade.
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
     * Fills the background, then a 2 px accent bar on top, then dimmer 1 px borders on the bottom
     * and both sides below the bar.
     */
    public static void drawBannerBox(RectIntSink sink,
                                     int x,
                                     int y,
                                     int w,
                                     int h,
                                     int accentRgb,
                                     long ageMs) {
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
        int bg = (bgAlpha << 24) | 0x0010141D;
        int accent = (borderAlpha << 24) | (accentRgb & 0x00FFFFFF);
        int dimBorder = (HoloState.clampByte(Math.round(130.0F * fade)) << 24) | (accentRgb & 0x00FFFFFF);
        sink.fill(x, y, x + w, y + h, bg);
        sink.fill(x, y, x + w, y + 2, accent);
        sink.fill(x, y + h - 1, x + w, y + h, dimBorder);
        sink.fill(x, y + 2, x + 1, y + h - 1, dimBorder);
        sink.fill(x + w - 1, y + 2, x + w, y + h - 1, dimBorder);
    }

    /**
     * There is no lower age bound here: a negative age stays fully opaque, and from 4000 ms on,
     * alpha bottoms out at 8 rather than 0.
     */
    public static int fadeTextColor(int rgb, long ageMs) {
        long remain = 4000L - ageMs;
        float fade = remain < 600L ? Math.max(0.0F, remain / 600.0F) : 1.0F;
        int a = Math.max(8, HoloState.clampByte(Math.round(255.0F * fade)));
        return (a << 24) | (rgb & 0x00FFFFFF);
    }

    /**
     * Adds 55 to each channel, capped at 255, and drops any alpha bits. For example, 0x3060F0
     * becomes 0x6797FF.
     */
    private static int brightenRgb(int rgb) {
        int r = Math.min(255, ((rgb >>> 16) & 0xFF) + 55);
        int g = Math.min(255, ((rgb >>> 8) & 0xFF) + 55);
        int b = Math.min(255, (rgb & 0xFF) + 55);
        return (r << 16) | (g << 8) | b;
    }

    /**
     * Estimates the image size from the furthest slot origin plus 18 and 7 px of margin, never
     * below 176 by 166. For example, a largest slot x of 152 gives width 177.
     */
    private static int[] estimateSizeFromSlots(AbstractContainerMenu menu) {
        if (menu == null || menu.slots.isEmpty()) {
            return new int[]{176, 166};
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
        return new int[]{w, h};
    }

    /**
     * Integer.MIN_VALUE is the sentinel for a missing field or failed read; containerBounds checks
     * for it before using the value.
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
     * Returns {progress, burn}, each scaled to 0..255. Fewer than four data entries, or a failed
     * read, gives zeros.
     */
    private static int[] readFurnaceData(AbstractFurnaceMenu menu) {
        if (FURNACE_DATA_FIELD == null || menu == null) {
            return new int[]{0, 0};
        }

        try {
            Object obj = FURNACE_DATA_FIELD.get(menu);

            if (!(obj instanceof ContainerData)) {
                return new int[]{0, 0};
            }

            ContainerData data = (ContainerData) obj;

            if (data.getCount() < 4) {
                return new int[]{0, 0};
            }

            int litTime = Math.max(0, data.get(0));
            int litDuration = Math.max(0, data.get(1));
            int cookProgress = Math.max(0, data.get(2));
            int cookTotal = Math.max(0, data.get(3));
            // For example, cook progress 100 of 200 gives round(127.5), which is 128.
            int progress = cookTotal > 0
                    ? HoloState.clampByte(Math.round(cookProgress * 255.0F / cookTotal))
                    : 0;
            // If there is lit time but no known duration, a fixed burn level of 180 is reported.
            int burn = litDuration > 0
                    ? HoloState.clampByte(Math.round(litTime * 255.0F / litDuration))
                    : (litTime > 0 ? 180 : 0);
            return new int[]{progress, burn};
        } catch (ReflectiveOperationException ignored) {
            return new int[]{0, 0};
        }
    }

    /**
     * Takes the first declared field whose type is ContainerData or a subtype, and makes it
     * accessible for later reads.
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
     * Holds the four reflective handles for screen position and image size; each may be null.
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
     * First matches non-static int fields by name, walking from AbstractContainerScreen up to, but
     * not including, Screen. The first match for each name wins.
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

        // Names not found (obfuscated runtime): fall back to declaration order of the mutable int fields
        if (left == null || top == null || w == null || h == null) {
            // Only AbstractContainerScreen's own non-static, non-final, protected or public int
            // fields are collected, in getDeclaredFields order.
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

            // With eight or more candidates, positions 0 and 1 fill any missing width and height
            // and positions 6 and 7 fill position. With exactly six, only position is filled, from
            // 4 and 5; any other count leaves gaps as null.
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
