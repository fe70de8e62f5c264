/*
 * Builds a compact snapshot of what the local player has open and draws the ping highlights and
 * banners shown over container screens. The snapshot holds a layout kind, one state byte per
 * interactive slot, a normalized cursor position, a click counter and two small progress values.
 * capture reads the open screen on each call. Container screens go through layout detection, slot
 * encoding, screen bounds and cursor mapping, while any other screen falls back to a layout
 * derived from the player's status. Screen geometry and furnace progress are read through
 * reflected fields located once when the class loads. The drawing helpers share one 4000 ms
 * lifetime with a 600 ms fade-out and emit plain rectangles through RectIntSink.
 */
package com.peltatix.playerstatuses.b.neoforge_1_21_8.client;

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
 * Captures the local player's holo projection from the open screen and draws ping highlights.
 */
public final class HoloCapture {
    /**
     * Located by type once at class load; null when no ContainerData field exists, in which case
     * furnace progress reads as zeros.
     */
    private static final Field FURNACE_DATA_FIELD = findFurnaceDataField();
    /**
     * Resolved once at class load; any of its four fields may be null, and reading a null field
     * yields the Integer.MIN_VALUE sentinel.
     */
    private static final BoundsFields BOUNDS_FIELDS = resolveBoundsFields();
    /**
     * Mouse state from the previous capture call, kept so that a press is counted only on its
     * rising edge.
     */
    private static boolean lastMouseDown;
    /**
     * Click counter carried in every projection; it wraps at 16 bits, so one press at 65535 gives
     * 0.
     */
    private static int localPulseSeq;

    private HoloCapture() {
    }

    /**
     * Clears the edge state and the counter, so the first press after a reset makes the counter 1.
     */
    public static void resetPulse() {
        lastMouseDown = false;
        localPulseSeq = 0;
    }

    /** Description id of the main-hand item, or empty when nothing is held. */
    public static String heldGhostHint(LocalPlayer player) {
        if (player == null) return "";
        ItemStack held = player.getMainHandItem();
        if (held == null || held.isEmpty()) return "";
        return HoloState.sanitizeDescId(held.getItem().getDescriptionId());
    }

    /** Capture the local player's projection. {@code includeSlots=false} skips the menu slot walk. */
    public static HoloState.Projection capture(Minecraft mc, PlayerStatus own, boolean includeSlots) {
        // Any missing input yields the shared EMPTY projection rather than null.
        if (mc == null || mc.player == null || own == null) {
            return HoloState.Projection.EMPTY;
        }
        Screen currentScreen = ClientAccess.screen(mc);
        // Either button counts, but only while a screen is open, so clicks in the world never
        // advance the counter.
        boolean mouseDown = currentScreen != null && mc.mouseHandler != null
                && (mc.mouseHandler.isLeftPressed() || mc.mouseHandler.isRightPressed());
        // Only the change from released to pressed adds one; a button held across several calls
        // counts once.
        if (mouseDown && !lastMouseDown) localPulseSeq = (localPulseSeq + 1) & 0xFFFF;
        lastMouseDown = mouseDown;

        if (currentScreen instanceof AbstractContainerScreen<?> screen) {
            AbstractContainerMenu menu = screen.getMenu();
            if (menu == null) return HoloState.Projection.EMPTY;
            HoloState.LayoutKind kind = detectContainerLayout(menu, own);
            if (kind.isNone()) return HoloState.Projection.EMPTY;
            int[] bounds = containerBounds(screen);
            int maxDataSlot = HoloGeometry.maxInteractiveSlot(kind);
            // The slot count is capped three ways: by the layout's highest interactive index plus
            // one, by 54, and by the menu's real size. A highest index of 8 in a 46-slot menu
            // gives min(9, 46) = 9, and a highest index of -1 gives 0, so no slot bytes are
            // written.
            int holoSlots = Math.min(Math.max(0, maxDataSlot + 1), Math.min(54, menu.slots.size()));
            byte[] slots;
            // When slots are skipped, the layout, cursor and counter are still sent, with an empty
            // byte array.
            if (includeSlots && maxDataSlot >= 0 && holoSlots > 0) {
                slots = new byte[holoSlots];
                for (int i = 0; i < holoSlots; i++) {
                    Slot slot = menu.slots.get(i);
                    // A null slot encodes as empty instead of ending the walk.
                    ItemStack stack = slot == null ? ItemStack.EMPTY : slot.getItem();
                    slots[i] = (byte) encodeSlotState(slot, stack);
                }
            } else {
                slots = new byte[0];
            }
            float[] uv = computeContainerCursorUv(mc, screen, menu, bounds, maxDataSlot);
            int progress = 0;
            int aux = 0;
            // The two trailing values depend on the menu. Furnaces send cook and burn fractions
            // scaled to 0–255, crafting sends whether slot 0 holds an item, and anvil and trading
            // send whether slot 2 does. Every other layout sends zeros.
            if (menu instanceof AbstractFurnaceMenu) {
                int[] data = readFurnaceData((AbstractFurnaceMenu) menu);
                progress = data[0];
                aux = data[1];
            } else if (kind == HoloState.LayoutKind.CRAFTING) {
                aux = hasItem(menu, 0) ? 1 : 0;
            } else if (kind == HoloState.LayoutKind.ANVIL || kind == HoloState.LayoutKind.TRADING) {
                aux = hasItem(menu, 2) ? 1 : 0;
            }
            // The current counter value goes out even when no press happened on this call.
            return new HoloState.Projection(kind, slots, uv[0], uv[1], localPulseSeq, progress, aux);
        }

        // Screens that are not containers, and no screen at all, take the layout implied by the
        // player's status.
        HoloState.LayoutKind fallback = HoloState.LayoutKind.defaultFor(own);
        if (fallback.isNone()) return HoloState.Projection.EMPTY;
        // Without a screen the cursor sits at the centre, 0.5 by 0.5.
        float u = 0.5F;
        float v = 0.5F;
        if (currentScreen != null && mc.mouseHandler != null && mc.getWindow() != null) {
            // Mouse positions come in window pixels while screen sizes are GUI-scaled, so each
            // axis is rescaled first. With the mouse at x 960 in a 1920-pixel window and a
            // 480-wide screen, mx is 240 and u is 0.5. The Math.max(1, …) guards keep a zero size
            // from dividing by zero.
            double mx = mc.mouseHandler.xpos() * Math.max(1, currentScreen.width) / Math.max(1, mc.getWindow().getScreenWidth());
            double my = mc.mouseHandler.ypos() * Math.max(1, currentScreen.height) / Math.max(1, mc.getWindow().getScreenHeight());
            u = HoloState.clamp01((float) (mx / Math.max(1, currentScreen.width)));
            v = HoloState.clamp01((float) (my / Math.max(1, currentScreen.height)));
        }
        // aux is 1 only for a TYPING layout while the activity is COMMAND.
        int aux = fallback == HoloState.LayoutKind.TYPING && own.activity() == Activity.COMMAND ? 1 : 0;
        return new HoloState.Projection(fallback, new byte[0], u, v, localPulseSeq, 0, aux);
    }

    /**
     * The menu class decides first, in a fixed order. Only unrecognised menus consult the player's
     * status, and GENERIC_PANEL is used when the status gives none.
     */
    private static HoloState.LayoutKind detectContainerLayout(AbstractContainerMenu menu, PlayerStatus own) {
        if (menu instanceof InventoryMenu) return HoloState.LayoutKind.INVENTORY;
        // Chest menus include the 36 player slots, so a single chest has 63 slots and a double
        // chest 90; the threshold of 80 separates the two.
        if (menu instanceof ChestMenu) return menu.slots.size() >= 80 ? HoloState.LayoutKind.CONTAINER_54 : HoloState.LayoutKind.CONTAINER_27;
        if (menu instanceof ShulkerBoxMenu) return HoloState.LayoutKind.CONTAINER_27;
        if (menu instanceof CraftingMenu) return HoloState.LayoutKind.CRAFTING;
        if (menu instanceof AbstractFurnaceMenu) return HoloState.LayoutKind.FURNACE;
        if (menu instanceof EnchantmentMenu) return HoloState.LayoutKind.ENCHANTING;
        if (menu instanceof AnvilMenu) return HoloState.LayoutKind.ANVIL;
        if (menu instanceof MerchantMenu) return HoloState.LayoutKind.TRADING;
        HoloState.LayoutKind fromStatus = HoloState.LayoutKind.defaultFor(own);
        return fromStatus.isNone() ? HoloState.LayoutKind.GENERIC_PANEL : fromStatus;
    }

    /**
     * Out-of-range indices and null slots report false rather than throwing.
     */
    private static boolean hasItem(AbstractContainerMenu menu, int index) {
        if (index < 0 || index >= menu.slots.size()) return false;
        Slot slot = menu.slots.get(index);
        return slot != null && !slot.getItem().isEmpty();
    }

    /** 0 empty, 1 plain stackable, 2 damageable/other, 3 enchanted, 4 full stack. */
    private static int encodeSlotState(Slot slot, ItemStack stack) {
        // The checks run in order and the first match wins, so an enchanted full stack is 3, not
        // 4. For example, 64 cobblestone in a slot with a limit of 64 is 4, ten cobblestone are 1,
        // and a tool is 2 because it is damageable.
        if (stack == null || stack.isEmpty()) return 0;
        if (stack.isEnchanted()) {
            return 3;
        }
        // A null slot assumes a limit of 64; otherwise the slot's own limit for this stack is
        // used.
        int max = slot == null ? 64 : slot.getMaxStackSize(stack);
        // Requiring max > 1 stops every occupied single-item slot from being marked as a full
        // stack.
        if (stack.isStackable() && max > 1 && stack.getCount() >= max) {
            return 4;
        }
        if (!stack.isDamageableItem() && !stack.isDamaged() && stack.isStackable()) {
            return 1;
        }
        return 2;
    }

    /** Cursor in SCREEN-pixel space, mapped into the container slot-grid bounds, normalized. */
    private static float[] computeContainerCursorUv(
            Minecraft mc,
            AbstractContainerScreen<?> screen,
            AbstractContainerMenu menu,
            int[] bounds,
            int maxInteractive
    ) {
        // Without a mouse handler or window, the cursor is centred.
        if (mc.mouseHandler == null || mc.getWindow() == null) return new float[]{0.5F, 0.5F};
        double mx = mc.mouseHandler.xpos() * Math.max(1, screen.width) / Math.max(1, mc.getWindow().getScreenWidth());
        double my = mc.mouseHandler.ypos() * Math.max(1, screen.height) / Math.max(1, mc.getWindow().getScreenHeight());
        // Primary: the frame bounds.
        double x0 = bounds[0];
        double y0 = bounds[1];
        // Width and height count as at least 1, so the box never collapses to zero.
        double x1 = bounds[0] + Math.max(1, bounds[2]);
        double y1 = bounds[1] + Math.max(1, bounds[3]);
        // Narrow to the hull of the interactive slots with a half-tile margin.
        if (maxInteractive >= 1 && !menu.slots.isEmpty()) {
            // Only the interactive slots are scanned, so player inventory slots past that index
            // never widen the box.
            int count = Math.min(maxInteractive + 1, menu.slots.size());
            int minSx = Integer.MAX_VALUE;
            int minSy = Integer.MAX_VALUE;
            int maxSx = Integer.MIN_VALUE;
            int maxSy = Integer.MIN_VALUE;
            int used = 0;
            for (int i = 0; i < count; i++) {
                Slot slot = menu.slots.get(i);
                if (slot == null) continue;
                minSx = Math.min(minSx, slot.x);
                minSy = Math.min(minSy, slot.y);
                maxSx = Math.max(maxSx, slot.x + 16);
                maxSy = Math.max(maxSy, slot.y + 16);
                used++;
            }
            // At least two slots with a real extent are needed. Slots spanning x 8 to 168 in a
            // frame at left 100 give x0 = 100 + 8 − 8 = 100 and x1 = 100 + 168 + 8 = 276.
            if (used >= 2 && maxSx > minSx && maxSy > minSy) {
                x0 = bounds[0] + minSx - 8.0;
                y0 = bounds[1] + minSy - 8.0;
                x1 = bounds[0] + maxSx + 8.0;
                y1 = bounds[1] + maxSy + 8.0;
            }
        }
        // Cursor positions outside the box clamp to 0 or 1, and the span divides by at least 1
        // pixel.
        float u = HoloState.clamp01((float) ((mx - x0) / Math.max(1.0, x1 - x0)));
        float v = HoloState.clamp01((float) ((my - y0) / Math.max(1.0, y1 - y0)));
        return new float[]{u, v};
    }

    /** Container-screen geometry as {leftPos, topPos, imageWidth, imageHeight}. Missing size
     * falls back to an estimate from the slot positions, missing position to a centered box. */
    public static int[] containerBounds(AbstractContainerScreen<?> screen) {
        // A null screen gets the standard 176 by 166 size at the origin.
        if (screen == null) return new int[]{0, 0, 176, 166};
        int width = readIntField(BOUNDS_FIELDS.imageWidth, screen);
        int height = readIntField(BOUNDS_FIELDS.imageHeight, screen);
        // Sizes that read as zero, negative or the sentinel are replaced one axis at a time from
        // the slot estimate.
        if (width <= 0 || height <= 0) {
            int[] derived = estimateSizeFromSlots(screen.getMenu());
            if (width <= 0) width = derived[0];
            if (height <= 0) height = derived[1];
        }
        int left = readIntField(BOUNDS_FIELDS.leftPos, screen);
        int top = readIntField(BOUNDS_FIELDS.topPos, screen);
        // The sentinel means a position field could not be read; the box is then centred, for
        // example (480 − 176) / 2 = 152.
        if (left == Integer.MIN_VALUE) left = (screen.width - width) / 2;
        if (top == Integer.MIN_VALUE) top = (screen.height - height) / 2;
        return new int[]{left, top, width, height};
    }

    /**
     * Current on-screen position of a holo slot, or null if the open screen has no such
     * interactive slot.
     */
    public static int[] slotScreenCoords(AbstractContainerScreen<?> screen, int holoSlotIndex) {
        if (screen == null || holoSlotIndex < 0) return null;
        AbstractContainerMenu menu = screen.getMenu();
        if (menu == null || holoSlotIndex >= menu.slots.size()) return null;
        // The layout is detected with PlayerStatus.NONE, so only the menu class, or the status
        // default for NONE, decides which slots count. Indices beyond the layout's highest
        // interactive slot give null.
        int maxInteractive = HoloGeometry.maxInteractiveSlot(detectContainerLayout(menu, PlayerStatus.NONE));
        if (maxInteractive < 0 || holoSlotIndex > maxInteractive) return null;
        Slot slot = menu.slots.get(holoSlotIndex);
        if (slot == null) return null;
        int[] bounds = containerBounds(screen);
        // Slot positions are relative to the container's left and top, so the bounds are added to
        // reach screen coordinates.
        return new int[]{bounds[0] + slot.x, bounds[1] + slot.y};
    }

    /** Banner text for a received ping or AFK knock. */
    public static Component pingBannerComponent(Minecraft mc, HoloState.Event event) {
        String senderName = ClientSide.playerName(mc, event.sender());
        // Knocks use their own text and ignore the ghost item.
        if (event.action() == HoloState.Action.KNOCK_AFK) {
            return StatusText.holoKnockReceived(senderName);
        }
        return StatusText.holoPingBanner(senderName, event.ghostItemDescId());
    }

    /** Banner box {x,y,w,h} for a one-line title, centered just above the container. */
    public static int[] bannerGeometry(AbstractContainerScreen<?> screen, int textWidth) {
        int[] bounds = containerBounds(screen);
        // The width is the text plus 18 pixels of padding, never below 96: a 60-pixel title gets
        // 96 and a 100-pixel title gets 118.
        int w = Math.max(96, textWidth + 18);
        int h = 16;
        int cx = bounds[0] + bounds[2] / 2;
        // The box is centred on the container, then held at least 4 pixels inside both screen
        // edges; on a screen too narrow for both, the left margin wins.
        int x = Math.max(4, Math.min(screen.width - w - 4, cx - w / 2));
        // The box sits 4 pixels above the container top, but never above y 4.
        int y = Math.max(4, bounds[1] - h - 4);
        return new int[]{x, y, w, h};
    }

    /** Per-slot ping highlight in screen space, shown for 4 s and fading over the last 0.6 s. */
    public static void drawSlotPingRects(
            RectIntSink sink,
            int sx,
            int sy,
            int accentRgb,
            long ageMs
    ) {
        // Negative ages, and ages of 4000 ms or more, draw nothing.
        if (sink == null || ageMs < 0L || ageMs >= 4000L) return;
        float fade = 1.0F;
        long remain = 4000L - ageMs;
        // Alpha scales down linearly over the last 600 ms: at 3700 ms, 300 ms remain and fade is
        // 0.5.
        if (remain < 600L) fade = Math.max(0.0F, remain / 600.0F);
        // The pulse oscillates between 0.3 and 1.0 with a period of about 571 ms. The corner
        // brackets skip the pulse and only fade.
        float pulse = 0.65F + 0.35F * (float) Math.sin(ageMs * 0.011);
        int tintA = HoloState.clampByte(Math.round(34.0F * fade * pulse));
        int edgeA = HoloState.clampByte(Math.round(230.0F * fade * pulse));
        int cornerA = HoloState.clampByte(Math.round(255.0F * fade));
        // Each color keeps the accent's RGB and replaces its top byte with the computed alpha.
        int tint = (tintA << 24) | (accentRgb & 0xFFFFFF);
        int edge = (edgeA << 24) | (accentRgb & 0xFFFFFF);
        int corner = (cornerA << 24) | brightenRgb(accentRgb);
        // The 16 by 16 tint covers the slot itself; the next four fills form a 2-pixel frame
        // around it, running from −2 to +18.
        sink.fill(sx, sy, sx + 16, sy + 16, tint);
        sink.fill(sx - 2, sy - 2, sx + 18, sy, edge);
        sink.fill(sx - 2, sy + 16, sx + 18, sy + 18, edge);
        sink.fill(sx - 2, sy, sx, sy + 16, edge);
        sink.fill(sx + 16, sy, sx + 18, sy + 16, edge);
        // Eight thin fills draw L-shaped brackets one pixel outside the frame at each corner, each
        // arm 5 pixels long.
        sink.fill(sx - 3, sy - 3, sx + 2, sy - 2, corner);
        sink.fill(sx - 3, sy - 3, sx - 2, sy + 2, corner);
        sink.fill(sx + 14, sy - 3, sx + 19, sy - 2, corner);
        sink.fill(sx + 18, sy - 3, sx + 19, sy + 2, corner);
        sink.fill(sx - 3, sy + 18, sx + 2, sy + 19, corner);
        sink.fill(sx - 3, sy + 14, sx - 2, sy + 19, corner);
        sink.fill(sx + 14, sy + 18, sx + 19, sy + 19, corner);
        sink.fill(sx + 18, sy + 14, sx + 19, sy + 19, corner);
        // During the first 650 ms, a one-pixel ring grows outward from the frame by up to 7 pixels
        // while its alpha falls from 190 to 0. At 325 ms, t is 0.5, the ring sits 4 pixels out
        // (3.5 rounded) and its alpha is 95 times fade.
        if (ageMs < 650L) {
            float t = ageMs / 650.0F;
            int ripple = Math.round(t * 7.0F);
            int rippleA = HoloState.clampByte(Math.round((1.0F - t) * 190.0F * fade));
            // The ring reuses the brightened corner RGB with its own alpha.
            int rippleC = (rippleA << 24) | (corner & 0xFFFFFF);
            int x0 = sx - 2 - ripple;
            int y0 = sy - 2 - ripple;
            int x1 = sx + 18 + ripple;
            int y1 = sy + 18 + ripple;
            // The four fills trace the ring's edges without overlapping at the corners.
            sink.fill(x0, y0, x1, y0 + 1, rippleC);
            sink.fill(x0, y1 - 1, x1, y1, rippleC);
            sink.fill(x0, y0 + 1, x0 + 1, y1 - 1, rippleC);
            sink.fill(x1 - 1, y0 + 1, x1, y1 - 1, rippleC);
        }
    }

    /** Banner box — dark body, accent header bar, faint accent edge. */
    public static void drawBannerBox(
            RectIntSink sink,
            int x,
            int y,
            int w,
            int h,
            int accentRgb,
            long ageMs
    ) {
        // Uses the same lifetime and fade curve as the slot highlight.
        if (sink == null || ageMs < 0L || ageMs >= 4000L) return;
        float fade = 1.0F;
        long remain = 4000L - ageMs;
        if (remain < 600L) fade = Math.max(0.0F, remain / 600.0F);
        // The body color is fixed; only its alpha follows the fade.
        int bg = (HoloState.clampByte(Math.round(216.0F * fade)) << 24) | 0x10141D;
        int header = (HoloState.clampByte(Math.round(235.0F * fade)) << 24) | (accentRgb & 0xFFFFFF);
        int edge = (HoloState.clampByte(Math.round(130.0F * fade)) << 24) | (accentRgb & 0xFFFFFF);
        sink.fill(x, y, x + w, y + h, bg);
        // A 2-pixel header bar runs along the top, and 1-pixel edges run along the bottom and
        // along both sides below the header.
        sink.fill(x, y, x + w, y + 2, header);
        sink.fill(x, y + h - 1, x + w, y + h, edge);
        sink.fill(x, y + 2, x + 1, y + h - 1, edge);
        sink.fill(x + w - 1, y + 2, x + w, y + h - 1, edge);
    }

    /** Text alpha fade for the last 0.6 s so banners/names exit instead of popping. */
    public static int fadeTextColor(int rgb, long ageMs) {
        // Unlike the drawing methods, this does not reject ages outside 0 to 4000 ms: negative
        // ages give full alpha, and ages past 4000 give the floor.
        long remain = 4000L - ageMs;
        float fade = remain < 600L ? Math.max(0.0F, remain / 600.0F) : 1.0F;
        // Alpha never drops below 8, even at the end of the fade.
        int alpha = Math.max(8, HoloState.clampByte(Math.round(255.0F * fade)));
        return (alpha << 24) | (rgb & 0xFFFFFF);
    }

    private static int brightenRgb(int rgb) {
        // Each channel is raised by 55 and capped at 255, so 0x3080FF becomes 0x67B7FF.
        int r = Math.min(255, ((rgb >>> 16) & 0xFF) + 55);
        int g = Math.min(255, ((rgb >>> 8) & 0xFF) + 55);
        int b = Math.min(255, (rgb & 0xFF) + 55);
        return (r << 16) | (g << 8) | b;
    }

    /**
     * Estimates the frame from the furthest slot position plus 25 pixels, never smaller than 176
     * by 166. Slots reaching x 152 and y 142 give 177 by 167.
     */
    private static int[] estimateSizeFromSlots(AbstractContainerMenu menu) {
        if (menu == null || menu.slots.isEmpty()) return new int[]{176, 166};
        int maxX = 0;
        int maxY = 0;
        for (int i = 0; i < menu.slots.size(); i++) {
            Slot slot = menu.slots.get(i);
            if (slot == null) continue;
            maxX = Math.max(maxX, slot.x);
            maxY = Math.max(maxY, slot.y);
        }
        int w = Math.max(176, maxX + 18 + 7);
        int h = Math.max(166, maxY + 18 + 7);
        return new int[]{w, h};
    }

    private static int readIntField(Field field, Object target) {
        // Integer.MIN_VALUE is the shared "unreadable" sentinel. containerBounds checks positions
        // for it, and for sizes it simply counts as non-positive.
        if (field == null || target == null) return Integer.MIN_VALUE;
        try {
            return field.getInt(target);
        } catch (ReflectiveOperationException ignored) {
            return Integer.MIN_VALUE;
        }
    }

    private static int[] readFurnaceData(AbstractFurnaceMenu menu) {
        // Any missing field, missing menu or read failure yields zero cook and burn.
        if (FURNACE_DATA_FIELD == null || menu == null) return new int[]{0, 0};
        try {
            Object dataObj = FURNACE_DATA_FIELD.get(menu);
            // Fewer than four data values also yield zeros.
            if (!(dataObj instanceof ContainerData data) || data.getCount() < 4) return new int[]{0, 0};
            // Indices 0 to 3 are taken as lit time, lit duration, cook time and cook duration.
            // Negatives are raised to 0, and both results land in 0–255.
            int litTime = Math.max(0, data.get(0));
            int litDuration = Math.max(0, data.get(1));
            int cookTime = Math.max(0, data.get(2));
            int cookDuration = Math.max(0, data.get(3));
            // A cook time of 100 out of 200 gives 127.5, which rounds to 128; a zero duration
            // gives 0.
            int cook = cookDuration <= 0 ? 0 : HoloState.clampByte(Math.round((cookTime * 255.0F) / cookDuration));
            // When the burn duration is unknown but fuel is burning, a fixed 180 stands in; with
            // no burn time the result is 0.
            int burn = litDuration <= 0 ? (litTime > 0 ? 180 : 0) : HoloState.clampByte(Math.round((litTime * 255.0F) / litDuration));
            return new int[]{cook, burn};
        } catch (ReflectiveOperationException ignored) {
            return new int[]{0, 0};
        }
    }

    /**
     * Matches the first declared field assignable to ContainerData by type alone, ignoring its
     * name, and opens it for reflective reads.
     */
    private static Field findFurnaceDataField() {
        for (Field field : AbstractFurnaceMenu.class.getDeclaredFields()) {
            if (ContainerData.class.isAssignableFrom(field.getType())) {
                field.setAccessible(true);
                return field;
            }
        }
        return null;
    }

    /** Minimal screen-fill adapter so HoloCapture stays free of graphics types. */
    public interface RectIntSink {
        /**
         * Receives each rectangle as two corner points and a packed ARGB color.
         */
        void fill(int x0, int y0, int x1, int y1, int color);
    }

    /**
     * Holder for the four reflected geometry fields; null entries are allowed and read as the
     * sentinel.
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

    /** Resolve bounds fields by name first; otherwise fall back to the declaration order of the
     * non-static, non-final protected/public int fields of AbstractContainerScreen. */
    private static BoundsFields resolveBoundsFields() {
        Field leftPos = null;
        Field topPos = null;
        Field imageWidth = null;
        Field imageHeight = null;
        // Walks from AbstractContainerScreen up through its superclasses, stopping before Screen.
        // The first non-static int field with each name wins.
        for (Class<?> type = AbstractContainerScreen.class; type != null && type != Screen.class; type = type.getSuperclass()) {
            for (Field field : type.getDeclaredFields()) {
                if (field.getType() != int.class || Modifier.isStatic(field.getModifiers())) continue;
                String name = field.getName();
                if ("leftPos".equals(name) && leftPos == null) {
                    field.setAccessible(true);
                    leftPos = field;
                } else if ("topPos".equals(name) && topPos == null) {
                    field.setAccessible(true);
                    topPos = field;
                } else if ("imageWidth".equals(name) && imageWidth == null) {
                    field.setAccessible(true);
                    imageWidth = field;
                } else if ("imageHeight".equals(name) && imageHeight == null) {
                    field.setAccessible(true);
                    imageHeight = field;
                }
            }
        }
        // Finding all four by name ends the search; otherwise the ordered fallback fills only the
        // gaps.
        if (leftPos != null && topPos != null && imageWidth != null && imageHeight != null) {
            return new BoundsFields(leftPos, topPos, imageWidth, imageHeight);
        }
        // Ordered fallback: with 8+ candidates take 0/1 as size and 6/7 as position; with
        // exactly 6 take 4/5 as position. Anything still unresolved stays null.
        List<Field> ints = new ArrayList<>();
        // The fallback scans AbstractContainerScreen alone and takes candidates in the order
        // getDeclaredFields returns them.
        for (Field field : AbstractContainerScreen.class.getDeclaredFields()) {
            int mod = field.getModifiers();
            if (field.getType() == int.class && !Modifier.isStatic(mod)
                    && (Modifier.isProtected(mod) || Modifier.isPublic(mod))
                    && !Modifier.isFinal(mod)) {
                field.setAccessible(true);
                ints.add(field);
            }
        }
        // With exactly 7 candidates, or fewer than 6, no index is taken and the missing fields
        // stay null.
        if (ints.size() >= 8) {
            if (imageWidth == null) imageWidth = ints.get(0);
            if (imageHeight == null) imageHeight = ints.get(1);
            if (leftPos == null) leftPos = ints.get(6);
            if (topPos == null) topPos = ints.get(7);
        } else if (ints.size() == 6) {
            if (leftPos == null) leftPos = ints.get(4);
            if (topPos == null) topPos = ints.get(5);
        }
        // May return a holder with null fields; containerBounds then falls back to the slot
        // estimate and centring.
        return new BoundsFields(leftPos, topPos, imageWidth, imageHeight);
    }

}
