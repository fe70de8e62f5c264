/*
 * Captures a snapshot of the local player's open screen and turns it into a HoloState.Projection.
 * The snapshot holds a layout kind, one state byte per interactive slot, a cursor position
 * relative to the container, a press counter and two extra values for furnace, crafting, anvil or
 * trading menus. It also works out container bounds, slot screen positions and banner placement.
 * It draws slot pings and banners as plain rectangle fills through RectIntSink, each with a 4000
 * ms lifetime that fades over its last 600 ms. The reflected fields are looked up once when the
 * class loads. The press state is static and shared across calls to capture, and resetPulse clears
 * it.
 */
package com.peltatix.playerstatuses.b.forge_1_21_11.client;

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
     * Resolved once at class load. If AbstractFurnaceMenu declares no ContainerData field this
     * stays null and readFurnaceData reports zeros.
     */
    private static final Field FURNACE_DATA_FIELD = findFurnaceDataField();
    /**
     * Any of the four fields may be null; readIntField then returns Integer.MIN_VALUE, and
     * containerBounds estimates or centres that value instead.
     */
    private static final BoundsFields BOUNDS_FIELDS = resolveBoundsFields();

    /**
     * Mouse state from the previous capture call, kept so that only the press edge is counted.
     */
    private static boolean lastMouseDown;
    /**
     * Counts mouse presses in 16 bits; it wraps, so 0xFFFF plus one becomes 0.
     */
    private static int localPulseSeq;

    private HoloCapture() {
    }

    /**
     * Clears the edge detector and the counter so the next capture starts counting again from
     * zero.
     */
    public static void resetPulse() {
        lastMouseDown = false;
        localPulseSeq = 0;
    }

    /**
     * Returns an empty string for a missing player or an empty main hand; otherwise returns the
     * held item's description id after HoloState.sanitizeDescId.
     */
    public static String heldGhostHint(LocalPlayer player) {
        if (player == null) return "";
        ItemStack held = player.getMainHandItem();
        if (held == null || held.isEmpty()) return "";
        return HoloState.sanitizeDescId(held.getItem().getDescriptionId());
    }

    /**
     * Updates the press counter first, so presses are counted even when the result is EMPTY.
     * Container screens get slot bytes, a slot-relative cursor and furnace or aux data; any other
     * screen, or no screen, falls back to the layout that HoloState.LayoutKind.defaultFor gives
     * for the player's status.
     */
    public static HoloState.Projection capture(Minecraft mc, PlayerStatus own, boolean includeSlots) {
        if (mc == null || mc.player == null || own == null) return HoloState.Projection.EMPTY;

        Screen screen = ClientAccess.screen(mc);
        // A press only counts while some screen is open, so clicks in the world never raise the
        // counter.
        boolean mouseDown = screen != null && mc.mouseHandler != null
                && (mc.mouseHandler.isLeftPressed() || mc.mouseHandler.isRightPressed());
        // Increments only when the button goes from up to down; holding the button across calls
        // adds nothing.
        if (mouseDown && !lastMouseDown) localPulseSeq = (localPulseSeq + 1) & 0xFFFF;
        lastMouseDown = mouseDown;

        if (screen instanceof AbstractContainerScreen<?> acs) {
            AbstractContainerMenu menu = acs.getMenu();
            if (menu == null) return HoloState.Projection.EMPTY;
            HoloState.LayoutKind layout = detectContainerLayout(menu, own);
            if (layout.isNone()) return HoloState.Projection.EMPTY;

            int[] bounds = containerBounds(acs);
            int maxSlot = HoloGeometry.maxInteractiveSlot(layout);
            // One slot more than the highest interactive index, capped at 54 and at the menu's
            // slot count. For example, maxSlot 62 with 63 slots gives 54, and maxSlot -1 gives 0.
            int slotLimit = Math.min(Math.max(0, maxSlot + 1), Math.min(54, menu.slots.size()));
            byte[] slots;
            // When slots are not wanted, or none apply, an empty array is sent but the layout and
            // cursor are still reported.
            if (!includeSlots || maxSlot < 0 || slotLimit <= 0) {
                slots = new byte[0];
            } else {
                slots = new byte[slotLimit];
                for (int i = 0; i < slotLimit; i++) {
                    Slot slot = menu.slots.get(i);
                    ItemStack stack = slot == null ? ItemStack.EMPTY : slot.getItem();
                    // encodeSlotState returns 0 to 4, so the byte cast never loses information.
                    slots[i] = (byte) encodeSlotState(slot, stack);
                }
            }

            float[] uv = computeContainerCursorUv(mc, acs, menu, bounds, maxSlot);
            int progress = 0;
            int aux = 0;
            // The furnace check runs on the menu type before the layout checks; it yields scaled
            // cook progress and, in aux, the scaled burn level.
            if (menu instanceof AbstractFurnaceMenu furnaceMenu) {
                int[] furnace = readFurnaceData(furnaceMenu);
                progress = furnace[0];
                aux = furnace[1];
            } else if (layout == HoloState.LayoutKind.CRAFTING) {
                // aux is 1 when slot 0 holds an item; for anvils and trades the same test is made
                // on slot 2.
                aux = hasItem(menu, 0) ? 1 : 0;
            } else if (layout == HoloState.LayoutKind.ANVIL || layout == HoloState.LayoutKind.TRADING) {
                aux = hasItem(menu, 2) ? 1 : 0;
            }

            return new HoloState.Projection(layout, slots, uv[0], uv[1], localPulseSeq, progress, aux);
        }

        HoloState.LayoutKind fallback = HoloState.LayoutKind.defaultFor(own);
        if (fallback.isNone()) return HoloState.Projection.EMPTY;

        float u = 0.5f;
        float v = 0.5f;
        if (screen != null && mc.mouseHandler != null && mc.getWindow() != null) {
            // Converts window pixels to GUI units; dividing by screen.width afterwards cancels
            // that scale. So a pointer at 960 on a 1920-wide window gives u = 0.5 at any GUI
            // scale.
            double mx = mc.mouseHandler.xpos() * Math.max(1, screen.width) / Math.max(1, mc.getWindow().getScreenWidth());
            double my = mc.mouseHandler.ypos() * Math.max(1, screen.height) / Math.max(1, mc.getWindow().getScreenHeight());
            u = HoloState.clamp01((float) (mx / Math.max(1, screen.width)));
            v = HoloState.clamp01((float) (my / Math.max(1, screen.height)));
        }
        // aux is 1 only for the TYPING layout while the player's activity is COMMAND.
        int aux = fallback == HoloState.LayoutKind.TYPING && own.activity() == Activity.COMMAND ? 1 : 0;
        return new HoloState.Projection(fallback, new byte[0], u, v, localPulseSeq, 0, aux);
    }

    /**
     * Matches the menu's class in order. Chest menus include the player's 36 inventory slots, so a
     * 3-row chest has 63 slots and a 6-row chest 90, and 80 splits them; any count below 80 maps
     * to CONTAINER_27.
     */
    private static HoloState.LayoutKind detectContainerLayout(AbstractContainerMenu menu, PlayerStatus own) {
        if (menu instanceof InventoryMenu) return HoloState.LayoutKind.INVENTORY;
        if (menu instanceof ChestMenu) return menu.slots.size() >= 80 ? HoloState.LayoutKind.CONTAINER_54 : HoloState.LayoutKind.CONTAINER_27;
        if (menu instanceof ShulkerBoxMenu) return HoloState.LayoutKind.CONTAINER_27;
        if (menu instanceof CraftingMenu) return HoloState.LayoutKind.CRAFTING;
        if (menu instanceof AbstractFurnaceMenu) return HoloState.LayoutKind.FURNACE;
        if (menu instanceof EnchantmentMenu) return HoloState.LayoutKind.ENCHANTING;
        if (menu instanceof AnvilMenu) return HoloState.LayoutKind.ANVIL;
        if (menu instanceof MerchantMenu) return HoloState.LayoutKind.TRADING;
        // Unknown menus use the status default, and GENERIC_PANEL when that default is none.
        HoloState.LayoutKind fromStatus = HoloState.LayoutKind.defaultFor(own);
        return fromStatus.isNone() ? HoloState.LayoutKind.GENERIC_PANEL : fromStatus;
    }

    /**
     * Returns false for an out-of-range index or a null slot instead of throwing.
     */
    private static boolean hasItem(AbstractContainerMenu menu, int index) {
        if (index < 0 || index >= menu.slots.size()) return false;
        Slot s = menu.slots.get(index);
        return s != null && !s.getItem().isEmpty();
    }

    // 0 empty, 1 plain stackable, 2 other item, 3 enchanted, 4 full stack
    private static int encodeSlotState(Slot slot, ItemStack stack) {
        if (stack == null || stack.isEmpty()) return 0;
        if (stack.isEnchanted()) return 3;
        int maxStack = slot == null ? 64 : slot.getMaxStackSize(stack);
        if (stack.isStackable() && maxStack > 1 && stack.getCount() >= maxStack) return 4;
        if (!stack.isDamageableItem() && !stack.isDamaged() && stack.isStackable()) return 1;
        return 2;
    }

    /**
     * Normalises the cursor against the container frame by default. When at least two interactive
     * slots exist, it uses their bounding box widened by 8 px instead. Example: slots spanning x 8
     * to 168 with a left edge of 100 give a frame from 100 to 276, and a mouse at 188 gives u =
     * 0.5.
     */
    private static float[] computeContainerCursorUv(Minecraft mc, AbstractContainerScreen<?> screen, AbstractContainerMenu menu, int[] bounds, int maxInteractive) {
        // Without a mouse handler or window the cursor is reported at the centre, 0.5 and 0.5.
        if (mc.mouseHandler == null || mc.getWindow() == null) return new float[]{0.5f, 0.5f};
        double mx = mc.mouseHandler.xpos() * Math.max(1, screen.width) / Math.max(1, mc.getWindow().getScreenWidth());
        double my = mc.mouseHandler.ypos() * Math.max(1, screen.height) / Math.max(1, mc.getWindow().getScreenHeight());
        double x0 = bounds[0];
        double y0 = bounds[1];
        // The Math.max(1, ...) keeps a zero or negative width from making an empty frame.
        double x1 = x0 + Math.max(1, bounds[2]);
        double y1 = y0 + Math.max(1, bounds[3]);

        // A maxInteractive of at least 1 allows two or more slots, which the box needs before it
        // replaces the frame.
        if (maxInteractive >= 1 && !menu.slots.isEmpty()) {
            int limit = Math.min(maxInteractive + 1, menu.slots.size());
            int minSx = Integer.MAX_VALUE;
            int minSy = Integer.MAX_VALUE;
            int maxSx = Integer.MIN_VALUE;
            int maxSy = Integer.MIN_VALUE;
            int count = 0;
            for (int i = 0; i < limit; i++) {
                Slot slot = menu.slots.get(i);
                if (slot == null) continue;
                minSx = Math.min(minSx, slot.x);
                minSy = Math.min(minSy, slot.y);
                // Each slot is 16 GUI pixels square, so the box extends 16 past the furthest slot
                // origin.
                maxSx = Math.max(maxSx, slot.x + 16);
                maxSy = Math.max(maxSy, slot.y + 16);
                count++;
            }
            if (count >= 2 && maxSx > minSx && maxSy > minSy) {
                x0 = bounds[0] + minSx - 8.0;
                y0 = bounds[1] + minSy - 8.0;
                x1 = bounds[0] + maxSx + 8.0;
                y1 = bounds[1] + maxSy + 8.0;
            }
        }

        // Clamping the divisor to at least 1 avoids dividing by zero when the frame collapses.
        float u = HoloState.clamp01((float) ((mx - x0) / Math.max(1.0, x1 - x0)));
        float v = HoloState.clamp01((float) ((my - y0) / Math.max(1.0, y1 - y0)));
        return new float[]{u, v};
    }

    /**
     * Returns {left, top, width, height}, or 176 by 166 at the origin for a null screen. Missing
     * size values are estimated from slot positions, and a missing position is centred: screen
     * width 427 and width 176 give left = 125.
     */
    public static int[] containerBounds(AbstractContainerScreen<?> screen) {
        if (screen == null) return new int[]{0, 0, 176, 166};
        int width = readIntField(BOUNDS_FIELDS.imageWidth, screen);
        int height = readIntField(BOUNDS_FIELDS.imageHeight, screen);
        // The Integer.MIN_VALUE failure sentinel is also not positive, so a failed read falls into
        // the estimate here.
        if (width <= 0 || height <= 0) {
            int[] slotExtent = estimateSizeFromSlots(screen.getMenu());
            if (width <= 0) width = slotExtent[0];
            if (height <= 0) height = slotExtent[1];
        }
        int left = readIntField(BOUNDS_FIELDS.leftPos, screen);
        int top = readIntField(BOUNDS_FIELDS.topPos, screen);
        // Only the sentinel triggers centring; any value that was read, even 0 or negative, is
        // kept.
        if (left == Integer.MIN_VALUE) left = (screen.width - width) / 2;
        if (top == Integer.MIN_VALUE) top = (screen.height - height) / 2;
        return new int[]{left, top, width, height};
    }

    /**
     * Returns the slot's top-left corner in screen coordinates, or null for a bad index or a slot
     * past the layout's interactive limit. The layout is detected with PlayerStatus.NONE, so
     * unknown menus get that status's default rather than the player's own.
     */
    public static int[] slotScreenCoords(AbstractContainerScreen<?> screen, int holoSlotIndex) {
        if (screen == null || holoSlotIndex < 0) return null;
        AbstractContainerMenu menu = screen.getMenu();
        if (menu == null || holoSlotIndex >= menu.slots.size()) return null;
        HoloState.LayoutKind layout = detectContainerLayout(menu, PlayerStatus.NONE);
        int limit = HoloGeometry.maxInteractiveSlot(layout);
        if (limit < 0 || holoSlotIndex > limit) return null;
        Slot slot = menu.slots.get(holoSlotIndex);
        if (slot == null) return null;
        int[] bounds = containerBounds(screen);
        return new int[]{bounds[0] + slot.x, bounds[1] + slot.y};
    }

    /**
     * A KNOCK_AFK event uses the knock message; every other action shows the ping banner with the
     * ghost item id.
     */
    public static Component pingBannerComponent(Minecraft mc, HoloState.Event event) {
        String senderName = ClientSide.playerName(mc, event.sender());
        if (event.action() == HoloState.Action.KNOCK_AFK) return StatusText.holoKnockReceived(senderName);
        return StatusText.holoPingBanner(senderName, event.ghostItemDescId());
    }

    /**
     * Callback that receives an opposite-corner rectangle and an ARGB colour, so the drawing code
     * below only ever issues rectangle fills.
     */
    public interface RectIntSink {
        void fill(int x0, int y0, int x1, int y1, int argb);
    }

    /**
     * The banner is at least 96 px wide and otherwise the text width plus 18, centred over the
     * container and kept 4 px inside the screen's sides. It sits 4 px above the container's top
     * edge and never goes above y = 4. Example: text width 120, left 125 and width 176 give w 138,
     * centre 213 and x 144.
     */
    public static int[] bannerGeometry(AbstractContainerScreen<?> screen, int textWidth) {
        int[] bounds = containerBounds(screen);
        int w = Math.max(96, textWidth + 18);
        int h = 16;
        int centerX = bounds[0] + bounds[2] / 2;
        int x = Math.max(4, Math.min(screen.width - w - 4, centerX - w / 2));
        int y = Math.max(4, bounds[1] - h - 4);
        return new int[]{x, y, w, h};
    }

    /**
     * Draws nothing outside 0 to 3999 ms. In the last 600 ms every alpha fades linearly: age 3700
     * leaves 300 ms, fade 0.5 and a corner alpha of 128.
     */
    public static void drawSlotPingRects(RectIntSink sink, int sx, int sy, int accentRgb, long ageMs) {
        if (sink == null || ageMs < 0L || ageMs >= 4000L) return;
        float fade = 1.0f;
        long remain = 4000L - ageMs;
        if (remain < 600L) fade = Math.max(0.0f, remain / 600.0f);
        // Oscillates between 0.3 and 1.0, with a period of about 571 ms because the rate is 0.011
        // radians per millisecond.
        float pulse = 0.65f + 0.35f * (float) Math.sin(ageMs * 0.011);
        int tintAlpha = HoloState.clampByte(Math.round(34.0f * fade * pulse));
        int ringAlpha = HoloState.clampByte(Math.round(230.0f * fade * pulse));
        int cornerAlpha = HoloState.clampByte(Math.round(255.0f * fade));
        // The accent's own high byte is masked off so only the computed alpha is used.
        int tint = (tintAlpha << 24) | (accentRgb & 0xFFFFFF);
        int ring = (ringAlpha << 24) | (accentRgb & 0xFFFFFF);
        int bright = (cornerAlpha << 24) | brightenRgb(accentRgb);

        int side = 16;
        // A faint 16 by 16 tint covers the slot, a 2 px ring frames it, and eight 1 px strips form
        // L-shaped brackets at the corners, 3 px outside the slot.
        sink.fill(sx, sy, sx + side, sy + side, tint);
        sink.fill(sx - 2, sy - 2, sx + side + 2, sy, ring);
        sink.fill(sx - 2, sy + side, sx + side + 2, sy + side + 2, ring);
        sink.fill(sx - 2, sy, sx, sy + side, ring);
        sink.fill(sx + side, sy, sx + side + 2, sy + side, ring);
        sink.fill(sx - 3, sy - 3, sx + 2, sy - 2, bright);
        sink.fill(sx - 3, sy - 3, sx - 2, sy + 2, bright);
        sink.fill(sx + side - 2, sy - 3, sx + side + 3, sy - 2, bright);
        sink.fill(sx + side + 2, sy - 3, sx + side + 3, sy + 2, bright);
        sink.fill(sx - 3, sy + side + 2, sx + 2, sy + side + 3, bright);
        sink.fill(sx - 3, sy + side - 2, sx - 2, sy + side + 3, bright);
        sink.fill(sx + side - 2, sy + side + 2, sx + side + 3, sy + side + 3, bright);
        sink.fill(sx + side + 2, sy + side - 2, sx + side + 3, sy + side + 3, bright);

        // During the first 650 ms a 1 px outline expands up to 7 px beyond the ring while fading
        // out. At 325 ms, t is 0.5, so it expands 4 px at alpha 95.
        if (ageMs < 650L) {
            float t = ageMs / 650.0f;
            int expand = Math.round(t * 7.0f);
            int rAlpha = HoloState.clampByte(Math.round((1.0f - t) * 190.0f * fade));
            int ripple = (rAlpha << 24) | (bright & 0xFFFFFF);
            int x0 = sx - 2 - expand;
            int y0 = sy - 2 - expand;
            int x1 = sx + side + 2 + expand;
            int y1 = sy + side + 2 + expand;
            sink.fill(x0, y0, x1, y0 + 1, ripple);
            sink.fill(x0, y1 - 1, x1, y1, ripple);
            sink.fill(x0, y0 + 1, x0 + 1, y1 - 1, ripple);
            sink.fill(x1 - 1, y0 + 1, x1, y1 - 1, ripple);
        }
    }

    /**
     * Uses the same 4000 ms life and 600 ms fade as the slot ping: a fixed dark background, a 2 px
     * accent strip along the top, and dimmer 1 px lines on the other three sides.
     */
    public static void drawBannerBox(RectIntSink sink, int x, int y, int w, int h, int accentRgb, long ageMs) {
        if (sink == null || ageMs < 0L || ageMs >= 4000L) return;
        float fade = 1.0f;
        long remain = 4000L - ageMs;
        if (remain < 600L) fade = Math.max(0.0f, remain / 600.0f);
        int bgAlpha = HoloState.clampByte(Math.round(216.0f * fade));
        int borderAlpha = HoloState.clampByte(Math.round(235.0f * fade));
        int bg = (bgAlpha << 24) | 0x10141D;
        int accent = (borderAlpha << 24) | (accentRgb & 0xFFFFFF);
        int dimBorder = (HoloState.clampByte(Math.round(130.0f * fade)) << 24) | (accentRgb & 0xFFFFFF);
        sink.fill(x, y, x + w, y + h, bg);
        sink.fill(x, y, x + w, y + 2, accent);
        sink.fill(x, y + h - 1, x + w, y + h, dimBorder);
        sink.fill(x, y + 2, x + 1, y + h - 1, dimBorder);
        sink.fill(x + w - 1, y + 2, x + w, y + h - 1, dimBorder);
    }

    /**
     * There is no upper age check here; at 4000 ms or more the fade is 0, but the alpha never
     * drops below 8.
     */
    public static int fadeTextColor(int rgb, long ageMs) {
        long remain = 4000L - ageMs;
        float fade = remain < 600L ? Math.max(0.0f, remain / 600.0f) : 1.0f;
        int a = Math.max(8, HoloState.clampByte(Math.round(255.0f * fade)));
        return (a << 24) | (rgb & 0xFFFFFF);
    }

    /**
     * Adds 55 to each channel, capped at 255, and drops alpha: 0x3366FF becomes 0x6A9DFF.
     */
    private static int brightenRgb(int rgb) {
        int r = Math.min(255, ((rgb >>> 16) & 0xFF) + 55);
        int g = Math.min(255, ((rgb >>> 8) & 0xFF) + 55);
        int b = Math.min(255, (rgb & 0xFF) + 55);
        return (r << 16) | (g << 8) | b;
    }

    /**
     * Takes the furthest slot origin, adds an 18 px slot cell and a 7 px margin, and never goes
     * below 176 by 166. Slots reaching x 152 give a width of 177.
     */
    private static int[] estimateSizeFromSlots(AbstractContainerMenu menu) {
        if (menu == null || menu.slots.isEmpty()) return new int[]{176, 166};
        int maxX = 0;
        int maxY = 0;
        for (int i = 0; i < menu.slots.size(); i++) {
            Slot s = menu.slots.get(i);
            if (s == null) continue;
            maxX = Math.max(maxX, s.x);
            maxY = Math.max(maxY, s.y);
        }
        int w = Math.max(176, maxX + 18 + 7);
        int h = Math.max(166, maxY + 18 + 7);
        return new int[]{w, h};
    }

    /**
     * Returns Integer.MIN_VALUE for a missing field or target and for a failed reflective read,
     * which callers treat as unknown.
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
     * Reads four values: lit time, lit duration, cook progress and cook total, each clamped at
     * zero, and scales two ratios to the 0 to 255 range. Cooking 100 of 200 gives 128. A burn with
     * an unknown duration but time left reports 180, and fewer than four values give zeros.
     */
    private static int[] readFurnaceData(AbstractFurnaceMenu menu) {
        if (FURNACE_DATA_FIELD == null || menu == null) return new int[]{0, 0};
        try {
            Object obj = FURNACE_DATA_FIELD.get(menu);
            if (!(obj instanceof ContainerData data)) return new int[]{0, 0};
            if (data.getCount() < 4) return new int[]{0, 0};
            int litTime = Math.max(0, data.get(0));
            int litDuration = Math.max(0, data.get(1));
            int cookProgress = Math.max(0, data.get(2));
            int cookTotal = Math.max(0, data.get(3));
            int progress = cookTotal > 0 ? HoloState.clampByte(Math.round((cookProgress * 255.0f) / cookTotal)) : 0;
            int burn = litDuration > 0 ? HoloState.clampByte(Math.round((litTime * 255.0f) / litDuration)) : (litTime > 0 ? 180 : 0);
            return new int[]{progress, burn};
        } catch (ReflectiveOperationException ignored) {
            return new int[]{0, 0};
        }
    }

    /**
     * Takes the first declared field whose type is a ContainerData, and makes it accessible once
     * for readFurnaceData.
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
     * Holds the four reflected AbstractContainerScreen int fields; any of them may be null.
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
     * First matches the four fields by name, walking from AbstractContainerScreen up to but not
     * including Screen; only non-static int fields count, and the first match wins.
     */
    private static BoundsFields resolveBoundsFields() {
        Field left = null;
        Field top = null;
        Field w = null;
        Field h = null;
        for (Class<?> cls = AbstractContainerScreen.class; cls != null && cls != Screen.class; cls = cls.getSuperclass()) {
            for (Field f : cls.getDeclaredFields()) {
                if (f.getType() != Integer.TYPE || Modifier.isStatic(f.getModifiers())) continue;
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
        // Names not found: pick the fields by their declaration order instead
        if (left == null || top == null || w == null || h == null) {
            List<Field> ints = new ArrayList<>();
            for (Field f : AbstractContainerScreen.class.getDeclaredFields()) {
                int mod = f.getModifiers();
                if (f.getType() != Integer.TYPE || Modifier.isStatic(mod)) continue;
                if (!Modifier.isProtected(mod) && !Modifier.isPublic(mod)) continue;
                if (Modifier.isFinal(mod)) continue;
                f.setAccessible(true);
                ints.add(f);
            }
            // With eight or more candidates, indexes 0 and 1 become width and height and 6 and 7
            // become left and top. With exactly six, only left and top are filled from indexes 4
            // and 5, and the size is left for containerBounds to estimate.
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
