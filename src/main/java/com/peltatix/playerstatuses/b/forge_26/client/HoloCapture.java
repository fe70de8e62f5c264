/*
 * Builds a compact HoloState.Projection of what the local player is doing on screen, and provides
 * geometry and drawing helpers for showing received pings over a container. capture is the
 * per-call entry point: it turns mouse-press edges into a 16-bit pulse counter and picks a layout
 * kind from the open menu or from the player's status. It then encodes up to 54 slot states as
 * bytes, maps the cursor to 0..1 coordinates, and adds furnace progress or an output-present flag.
 * Container position and size come from int fields that are looked up once by reflection when the
 * class loads, with computed fallbacks when a field is missing. The pulse state is static, is
 * shared across calls, and is cleared only by resetPulse. The drawing helpers send plain
 * rectangles to a RectIntSink and fade out over the last 600 ms of a 4000 ms lifetime.
 */
package com.peltatix.playerstatuses.b.forge_26.client;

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

/**
 * Captures the local player's current activity into a {@link HoloState.Projection} for other
 * clients.
 *
 * <p>Container-screen interaction coordinates are captured while the relevant screen is open.
 */
public final class HoloCapture {

    /**
     * Null when AbstractFurnaceMenu declares no ContainerData field; readFurnaceData then reports
     * zeros.
     */
    private static final Field FURNACE_DATA_FIELD = findFurnaceDataField();
    /**
     * Any of its four fields may stay null. readIntField then yields Integer.MIN_VALUE, and
     * containerBounds substitutes computed values.
     */
    private static final BoundsFields BOUNDS_FIELDS = resolveBoundsFields();

    /**
     * Mouse state seen by the previous capture call, so only the transition from released to
     * pressed bumps the counter, not every call while a button is held.
     */
    private static boolean lastMouseDown;
    /**
     * Only capture increments it, and it wraps within 0..65535, so a changed value in a projection
     * marks a new press.
     */
    private static int localPulseSeq;

    private HoloCapture() {
    }

    /** Resets transient pulse state. */
    public static void resetPulse() {
        lastMouseDown = false;
        localPulseSeq = 0;
    }

    /** Sanitized description id of the main-hand item, or empty when nothing is held. */
    public static String heldGhostHint(LocalPlayer player) {
        // A null player and an empty hand both give the empty string, so callers test a single
        // value.
        if (player == null) return "";
        ItemStack held = player.getMainHandItem();
        if (held == null || held.isEmpty()) return "";
        return HoloState.sanitizeDescId(held.getItem().getDescriptionId());
    }

    /**
     * Returns EMPTY for missing inputs or unsupported layouts. The pulse counter is still updated
     * first whenever the player exists, so presses during EMPTY periods are not lost. With
     * includeSlots false, the slot array is empty but layout, cursor, progress and aux are still
     * filled in.
     */
    public static HoloState.Projection capture(
            Minecraft mc, PlayerStatus own, boolean includeSlots) {
        if (mc == null || mc.player == null || own == null) {
            return HoloState.Projection.EMPTY;
        }

        Screen screen = ClientAccess.screen(mc);
        // A press counts only while some screen is open. With no screen, mouseDown is false, which
        // also rearms the edge detector.
        boolean mouseDown = screen != null && mc.mouseHandler != null
                && (mc.mouseHandler.isLeftPressed() || mc.mouseHandler.isRightPressed());
        if (mouseDown && !lastMouseDown) {
            // Masking keeps the counter in 16 bits, e.g. 65535 + 1 becomes 0.
            localPulseSeq = (localPulseSeq + 1) & 0xFFFF;
        }
        lastMouseDown = mouseDown;

        if (screen instanceof AbstractContainerScreen<?> container) {
            AbstractContainerMenu menu = container.getMenu();
            if (menu == null) {
                return HoloState.Projection.EMPTY;
            }
            HoloState.LayoutKind layout = detectContainerLayout(menu, own);
            if (layout.isNone()) {
                return HoloState.Projection.EMPTY;
            }

            int[] bounds = containerBounds(container);
            int maxSlot = HoloGeometry.maxInteractiveSlot(layout);
            // Caps the slot count by the layout's interactive range, by 54 and by the menu's real
            // size. Example: maxSlot 26 on a 63-slot menu gives min(27, min(54, 63)) = 27, and
            // maxSlot -1 gives 0.
            int slotLimit = Math.min(Math.max(0, maxSlot + 1), Math.min(54, menu.slots.size()));

            byte[] slots;
            if (includeSlots && maxSlot >= 0 && slotLimit > 0) {
                slots = new byte[slotLimit];
                for (int i = 0; i < slotLimit; i++) {
                    Slot slot = menu.slots.get(i);
                    ItemStack stack = slot == null ? ItemStack.EMPTY : slot.getItem();
                    // encodeSlotState returns only 0..4, so the byte cast never loses information.
                    slots[i] = (byte) encodeSlotState(slot, stack);
                }
            } else {
                slots = new byte[0];
            }

            float[] uv = computeContainerCursorUv(mc, container, menu, bounds, maxSlot);
            int progress = 0;
            int aux = 0;
            // Furnace progress and burn level arrive already scaled to 0..255 by readFurnaceData.
            if (menu instanceof AbstractFurnaceMenu) {
                int[] furnace = readFurnaceData((AbstractFurnaceMenu) menu);
                progress = furnace[0];
                aux = furnace[1];
            } else if (layout == HoloState.LayoutKind.CRAFTING) {
                // For crafting, aux flags whether slot 0 holds an item; for anvil and trading,
                // slot 2 is checked instead.
                aux = hasItem(menu, 0) ? 1 : 0;
            } else if (layout == HoloState.LayoutKind.ANVIL
                    || layout == HoloState.LayoutKind.TRADING) {
                aux = hasItem(menu, 2) ? 1 : 0;
            }
            return new HoloState.Projection(
                    layout, slots, uv[0], uv[1], localPulseSeq, progress, aux);
        }

        // Outside a container screen, or with no screen at all, the layout comes only from the
        // player's status.
        HoloState.LayoutKind fallback = HoloState.LayoutKind.defaultFor(own);
        if (fallback.isNone()) {
            return HoloState.Projection.EMPTY;
        }

        // The cursor stays centred when there is no screen, mouse handler or window.
        float u = 0.5f;
        float v = 0.5f;
        if (screen != null && mc.mouseHandler != null && mc.getWindow() != null) {
            // Converts window pixels to GUI units using the ratio of screen size to window size;
            // the Math.max(1, …) guards avoid division by zero. Example: a 1920-pixel window with
            // a GUI width of 480 and the mouse at 960 gives 240, so u is 0.5.
            double mx = mc.mouseHandler.xpos()
                    * Math.max(1, screen.width) / Math.max(1, mc.getWindow().getScreenWidth());
            double my = mc.mouseHandler.ypos()
                    * Math.max(1, screen.height) / Math.max(1, mc.getWindow().getScreenHeight());
            u = HoloState.clamp01((float) (mx / Math.max(1, screen.width)));
            v = HoloState.clamp01((float) (my / Math.max(1, screen.height)));
        }
        int aux = 0;
        if (fallback == HoloState.LayoutKind.TYPING && own.activity() == Activity.COMMAND) {
            aux = 1; // typing a command rather than chat
        }
        return new HoloState.Projection(fallback, new byte[0], u, v, localPulseSeq, 0, aux);
    }

    /**
     * Known menu classes map directly. Any other menu falls back to the status-derived layout, and
     * to GENERIC_PANEL when that is none, so this method never returns the none kind itself.
     */
    private static HoloState.LayoutKind detectContainerLayout(AbstractContainerMenu menu, PlayerStatus own) {
        if (menu instanceof InventoryMenu) {
            return HoloState.LayoutKind.INVENTORY;
        }
        if (menu instanceof ChestMenu) {
            // Only the total slot count separates the two chest sizes. For example, 90 slots gives
            // CONTAINER_54 and 63 gives CONTAINER_27.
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
     * The bounds check makes menus with fewer slots report false instead of throwing.
     */
    private static boolean hasItem(AbstractContainerMenu menu, int index) {
        if (index < 0 || index >= menu.slots.size()) return false;
        Slot slot = menu.slots.get(index);
        return slot != null && !slot.getItem().isEmpty();
    }

    /** 0 empty, 1 plain stackable, 2 other item, 3 enchanted, 4 full stack. */
    private static int encodeSlotState(Slot slot, ItemStack stack) {
        // The enchanted test comes first, so an enchanted full stack still encodes as 3. A full
        // stack needs a maximum above 1, so unstackable items never give 4. Examples: 64 of 64
        // gives 4, 10 of 64 gives 1, a damaged tool gives 2.
        if (stack == null || stack.isEmpty()) return 0;
        if (stack.isEnchanted()) return 3;
        // With no slot to ask, a maximum of 64 is assumed.
        int maxStack = slot == null ? 64 : slot.getMaxStackSize(stack);
        if (stack.isStackable() && maxStack > 1 && stack.getCount() >= maxStack) {
            return 4;
        }
        if (!stack.isDamageableItem() && !stack.isDamaged() && stack.isStackable()) {
            return 1;
        }
        return 2;
    }

    /**
     * Maps the GUI-scaled cursor to 0..1 within a rectangle. The rectangle is the whole container
     * image by default, or the bounding box of the interactive slots padded by 8 on every side.
     */
    private static float[] computeContainerCursorUv(
            Minecraft mc, AbstractContainerScreen<?> container, AbstractContainerMenu menu,
            int[] bounds, int maxInteractive) {
        if (mc.mouseHandler == null || mc.getWindow() == null) {
            return new float[] {0.5f, 0.5f};
        }
        double mx = mc.mouseHandler.xpos()
                * Math.max(1, container.width) / Math.max(1, mc.getWindow().getScreenWidth());
        double my = mc.mouseHandler.ypos()
                * Math.max(1, container.height) / Math.max(1, mc.getWindow().getScreenHeight());

        double x0 = bounds[0];
        double y0 = bounds[1];
        // A width or height of at least 1 keeps the later division finite even for degenerate
        // bounds.
        double x1 = x0 + Math.max(1, bounds[2]);
        double y1 = y0 + Math.max(1, bounds[3]);

        // maxInteractive of at least 1 means at least two candidate slots. The count check below
        // also needs two non-null slots before the slot box replaces the image box.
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
                // slot.x and slot.y are the top-left corner of a 16-pixel item area, so adding 16
                // gives the far edge.
                maxSx = Math.max(maxSx, slot.x + 16);
                maxSy = Math.max(maxSy, slot.y + 16);
                count++;
            }
            // Example: slots at x 8 and 26 give minSx 8 and maxSx 42. With bounds[0] at 100, the
            // horizontal range becomes 100..150.
            if (count >= 2 && maxSx > minSx && maxSy > minSy) {
                x0 = bounds[0] + minSx - 8.0;
                y0 = bounds[1] + minSy - 8.0;
                x1 = bounds[0] + maxSx + 8.0;
                y1 = bounds[1] + maxSy + 8.0;
            }
        }

        // Clamping makes a cursor outside the rectangle read as the nearest edge rather than a
        // value outside 0..1.
        float u = HoloState.clamp01((float) ((mx - x0) / Math.max(1.0, x1 - x0)));
        float v = HoloState.clamp01((float) ((my - y0) / Math.max(1.0, y1 - y0)));
        return new float[] {u, v};
    }

    /** Container leftPos/topPos/imageWidth/imageHeight, with reflection fallbacks. */
    public static int[] containerBounds(AbstractContainerScreen<?> screen) {
        if (screen == null) {
            // A null screen gets a fixed default size placed at the origin.
            return new int[] {0, 0, 176, 166};
        }
        int width = readIntField(BOUNDS_FIELDS.imageWidth, screen);
        int height = readIntField(BOUNDS_FIELDS.imageHeight, screen);
        // Only non-positive sizes are replaced, and the MIN_VALUE sentinel from a failed read
        // counts as non-positive.
        if (width <= 0 || height <= 0) {
            int[] slotExtent = estimateSizeFromSlots(screen.getMenu());
            if (width <= 0) width = slotExtent[0];
            if (height <= 0) height = slotExtent[1];
        }
        int left = readIntField(BOUNDS_FIELDS.leftPos, screen);
        int top = readIntField(BOUNDS_FIELDS.topPos, screen);
        // MIN_VALUE means the position could not be read, so the image is centred instead; e.g. a
        // screen width of 480 with a width of 176 gives a left of 152.
        if (left == Integer.MIN_VALUE) {
            left = (screen.width - width) / 2;
        }
        if (top == Integer.MIN_VALUE) {
            top = (screen.height - height) / 2;
        }
        return new int[] {left, top, width, height};
    }

    /** Top-left screen coords for the 16px stack of interactive slot {@code holoSlotIndex}. */
    public static int[] slotScreenCoords(AbstractContainerScreen<?> screen, int holoSlotIndex) {
        // Returns null for any invalid index or layout, so callers must check. PlayerStatus.NONE
        // is used here, so the layout depends only on the menu type.
        if (screen == null || holoSlotIndex < 0) return null;
        AbstractContainerMenu menu = screen.getMenu();
        if (menu == null || holoSlotIndex >= menu.slots.size()) return null;
        HoloState.LayoutKind layout = detectContainerLayout(menu, PlayerStatus.NONE);
        int limit = HoloGeometry.maxInteractiveSlot(layout);
        if (limit < 0 || holoSlotIndex > limit) return null;
        Slot slot = menu.slots.get(holoSlotIndex);
        if (slot == null) return null;
        int[] bounds = containerBounds(screen);
        // Slot coordinates are relative to the container image, so the left and top offsets are
        // added.
        return new int[] {bounds[0] + slot.x, bounds[1] + slot.y};
    }

    // ── Client-only presentation ──────────────────────

    /** Receives filled rectangles from the drawing helpers below. */
    public interface RectIntSink {
        /**
         * Receives the left, top, right and bottom edges in GUI coordinates, plus a packed ARGB
         * colour.
         */
        void fill(int left, int top, int right, int bottom, int argb);
    }

    /** Banner text for a received ping or AFK knock. */
    public static Component pingBannerComponent(Minecraft mc, HoloState.Event event) {
        // A KNOCK_AFK event gets the knock text; every other action gets the ping banner with the
        // sender's held-item hint.
        String senderName = ClientSide.playerName(mc, event.sender());
        if (event.action() == HoloState.Action.KNOCK_AFK) {
            return StatusText.holoKnockReceived(senderName);
        }
        return StatusText.holoPingBanner(senderName, event.ghostItemDescId());
    }

    /** Banner geometry: centered on the container, hugging its top edge. */
    public static int[] bannerGeometry(AbstractContainerScreen<?> screen, int textWidth) {
        int[] bounds = containerBounds(screen);
        // The width is at least 96, or the text width plus 18. The banner is clamped 4 px inside
        // the screen's sides and top. Example: textWidth 120 gives w 138; a left of 152 and width
        // of 176 put the centre at 240, so x is 171.
        int w = Math.max(96, textWidth + 18);
        int h = 16;
        int centerX = bounds[0] + bounds[2] / 2;
        int x = Math.max(4, Math.min(screen.width - w - 4, centerX - w / 2));
        int y = Math.max(4, bounds[1] - h - 4);
        return new int[] {x, y, w, h};
    }

    /** Draws a pulsing box tinted with {@code accentRgb} around one slot, from plain rects. */
    public static void drawSlotPingRects(
            RectIntSink sink, int sx, int sy, int accentRgb, long ageMs) {
        if (sink == null) return;
        // Ages outside 0..4000 ms draw nothing.
        if (ageMs < 0 || ageMs >= 4000L) return;
        float fade = 1f;
        long remain = 4000L - ageMs;
        // The fade is linear over the last 600 ms, e.g. age 3700 leaves 300 ms, so fade is 0.5.
        if (remain < 600) {
            fade = Math.max(0f, remain / 600f);
        }
        // The pulse swings between 0.3 and 1.0, with a period of about 2π/0.011 ≈ 571 ms.
        float pulse = 0.65f + 0.35f * (float) Math.sin(ageMs * 0.011);
        int tintAlpha = HoloState.clampByte(Math.round(34f * fade * pulse));
        int ringAlpha = HoloState.clampByte(Math.round(230f * fade * pulse));
        int cornerAlpha = HoloState.clampByte(Math.round(255f * fade));
        // Alpha goes in the top byte, and only the low 24 bits of accentRgb are kept.
        int tint = (tintAlpha << 24) | (accentRgb & 0xFFFFFF);
        int ring = (ringAlpha << 24) | (accentRgb & 0xFFFFFF);
        // Corner brackets use the fade but not the pulse, so they stay steady while the ring
        // throbs.
        int bright = (cornerAlpha << 24) | brightenRgb(accentRgb);

        // Slot tint fill + crisp ring + corner brackets.
        sink.fill(sx, sy, sx + 16, sy + 16, tint);
        // Four 2-pixel strips form a ring just outside the 16×16 slot; the side strips span only
        // the slot height so they don't overlap the top and bottom strips.
        sink.fill(sx - 2, sy - 2, sx + 18, sy, ring);
        sink.fill(sx - 2, sy + 16, sx + 18, sy + 18, ring);
        sink.fill(sx - 2, sy, sx, sy + 16, ring);
        sink.fill(sx + 16, sy, sx + 18, sy + 16, ring);
        // Each corner gets two 1-pixel strips of length 5, forming an L one pixel outside the
        // ring.
        sink.fill(sx - 3, sy - 3, sx + 2, sy - 2, bright);
        sink.fill(sx - 3, sy - 3, sx - 2, sy + 2, bright);
        sink.fill(sx + 14, sy - 3, sx + 19, sy - 2, bright);
        sink.fill(sx + 18, sy - 3, sx + 19, sy + 2, bright);
        sink.fill(sx - 3, sy + 18, sx + 2, sy + 19, bright);
        sink.fill(sx - 3, sy + 14, sx - 2, sy + 19, bright);
        sink.fill(sx + 14, sy + 18, sx + 19, sy + 19, bright);
        sink.fill(sx + 18, sy + 14, sx + 19, sy + 19, bright);

        // Expanding ripple during the first 650ms.
        if (ageMs < 650) {
            // The ripple grows from 0 to 7 px while its alpha falls from 190 to 0. Example: at 325
            // ms t is 0.5, so expand is 4 and alpha is 95 before the fade is applied.
            float t = ageMs / 650f;
            int expand = Math.round(t * 7f);
            int rAlpha = HoloState.clampByte(Math.round((1f - t) * 190f * fade));
            int ripple = (rAlpha << 24) | (bright & 0xFFFFFF);
            int x0 = sx - 2 - expand;
            int y0 = sy - 2 - expand;
            int x1 = sx + 18 + expand;
            int y1 = sy + 18 + expand;
            // These are four 1-pixel edges; the vertical ones skip the top and bottom rows so the
            // corner pixels are not drawn twice.
            sink.fill(x0, y0, x1, y0 + 1, ripple);
            sink.fill(x0, y1 - 1, x1, y1, ripple);
            sink.fill(x0, y0 + 1, x0 + 1, y1 - 1, ripple);
            sink.fill(x1 - 1, y0 + 1, x1, y1 - 1, ripple);
        }
    }

    /** Two-tone banner frame: dark body + accent top line. */
    public static void drawBannerBox(
            RectIntSink sink, int x, int y, int w, int h, int accentRgb, long ageMs) {
        if (sink == null || ageMs < 0 || ageMs >= 4000L) return;
        float fade = 1f;
        long remain = 4000L - ageMs;
        if (remain < 600) {
            fade = Math.max(0f, remain / 600f);
        }
        // The body and the accent stripe share the same fade curve as drawSlotPingRects, so banner
        // and slot highlight vanish together.
        int bgAlpha = HoloState.clampByte(Math.round(216f * fade));
        int borderAlpha = HoloState.clampByte(Math.round(235f * fade));
        int bg = (bgAlpha << 24) | 0x10141D;
        int accent = (borderAlpha << 24) | (accentRgb & 0xFFFFFF);
        int dimBorder = (HoloState.clampByte(Math.round(130f * fade)) << 24) | (accentRgb & 0xFFFFFF);
        sink.fill(x, y, x + w, y + h, bg);
        // The stripe is 2 px tall. The dim side edges start at y + 2 and stop above the bottom
        // line, so no pixel is filled twice.
        sink.fill(x, y, x + w, y + 2, accent); // accent stripe
        sink.fill(x, y + h - 1, x + w, y + h, dimBorder);
        sink.fill(x, y + 2, x + 1, y + h - 1, dimBorder);
        sink.fill(x + w - 1, y + 2, x + w, y + h - 1, dimBorder);
    }

    /** Fades banner text out over the final 600ms to match {@link #drawBannerBox}. */
    public static int fadeTextColor(int rgb, long ageMs) {
        // Ages past 4000 give a negative remainder and fade 0, and negative ages give fade 1.
        // Alpha never drops below 8.
        long remain = 4000L - ageMs;
        float fade = remain < 600 ? Math.max(0f, remain / 600f) : 1f;
        int a = Math.max(8, HoloState.clampByte(Math.round(255f * fade)));
        return (a << 24) | (rgb & 0xFFFFFF);
    }

    private static int brightenRgb(int rgb) {
        // Adds 55 to each channel and caps it at 255, dropping any alpha. Example: 0x3366CC
        // becomes 0x6A9DFF.
        int r = Math.min(255, ((rgb >>> 16) & 0xFF) + 55);
        int g = Math.min(255, ((rgb >>> 8) & 0xFF) + 55);
        int b = Math.min(255, (rgb & 0xFF) + 55);
        return (r << 16) | (g << 8) | b;
    }

    /**
     * Estimates the size from the farthest slot origin plus 18 and 7, never smaller than 176×166.
     * Example: a largest slot x of 170 gives a width of 195.
     */
    private static int[] estimateSizeFromSlots(AbstractContainerMenu menu) {
        if (menu == null || menu.slots.isEmpty()) {
            return new int[] {176, 166};
        }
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
        return new int[] {w, h};
    }

    /**
     * Integer.MIN_VALUE is the sentinel for a missing field, a null target or a failed access;
     * containerBounds tests for it.
     */
    private static int readIntField(Field field, Object target) {
        if (field == null || target == null) return Integer.MIN_VALUE;
        try {
            return field.getInt(target);
        } catch (ReflectiveOperationException ignored) {
            return Integer.MIN_VALUE;
        }
    }

    private static int[] readFurnaceData(AbstractFurnaceMenu menu) {
        if (FURNACE_DATA_FIELD == null || menu == null) {
            return new int[] {0, 0};
        }
        try {
            Object contents = FURNACE_DATA_FIELD.get(menu);
            if (!(contents instanceof ContainerData data)) return new int[] {0, 0};
            // Four values are read, so smaller data objects report zeros.
            if (data.getCount() < 4) return new int[] {0, 0};
            int litTime = Math.max(0, data.get(0));
            int litDuration = Math.max(0, data.get(1));
            int cookProgress = Math.max(0, data.get(2));
            int cookTotal = Math.max(0, data.get(3));
            // Example: cookProgress 100 of 200 gives round(127.5) = 128. When litTime is positive
            // but litDuration is not, burn is a fixed 180.
            int progress = cookTotal > 0
                    ? HoloState.clampByte(Math.round(cookProgress * 255f / cookTotal)) : 0;
            int burn = litDuration > 0
                    ? HoloState.clampByte(Math.round(litTime * 255f / litDuration))
                    : litTime > 0 ? 180 : 0;
            return new int[] {progress, burn};
        } catch (ReflectiveOperationException ignored) {
            return new int[] {0, 0};
        }
    }

    /**
     * Returns the first declared field of type ContainerData or a subtype, made accessible once so
     * later reads need no further setup.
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
     * Holds the four resolved screen fields; any of them may be null.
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
     * The first pass matches by name in AbstractContainerScreen and its superclasses below Screen,
     * skipping static and non-int fields; the first match for each name wins.
     */
    private static BoundsFields resolveBoundsFields() {
        Field left = null;
        Field top = null;
        Field w = null;
        Field h = null;
        for (Class<?> cls = AbstractContainerScreen.class; cls != null && cls != Screen.class;
                cls = cls.getSuperclass()) {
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
        // Obfuscated field names: fall back to the declaration order of mutable int fields.
        if (left == null || top == null || w == null || h == null) {
            // The positional pass reads only AbstractContainerScreen's own non-static, non-final,
            // protected or public int fields. With 8 or more, indexes 0 and 1 fill size and 6 and
            // 7 fill position; with exactly 6, only position is filled, from 4 and 5; other counts
            // leave gaps.
            List<Field> ints = new ArrayList<>();
            for (Field f : AbstractContainerScreen.class.getDeclaredFields()) {
                int mod = f.getModifiers();
                if (f.getType() == int.class
                        && !Modifier.isStatic(mod)
                        && (Modifier.isProtected(mod) || Modifier.isPublic(mod))
                        && !Modifier.isFinal(mod)) {
                    f.setAccessible(true);
                    ints.add(f);
                }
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
