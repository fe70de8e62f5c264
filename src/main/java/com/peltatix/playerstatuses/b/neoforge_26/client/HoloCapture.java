/*
 * Builds the local player's hologram projection from whatever screen is open. The projection holds
 * a layout kind, one state byte per slot, a 0..1 cursor position, a click pulse counter and
 * furnace or slot-based auxiliary values. capture is the entry point: it picks the layout from the
 * menu type, reads the panel bounds through AbstractContainerScreen fields resolved once at class
 * load, and maps the mouse onto the slot area. lastMouseDown and localPulseSeq persist across
 * calls, so capture should run every frame or tick, with resetPulse before a new screen. The other
 * helpers turn received events into banner text and draw ping rectangles through a RectIntSink,
 * sharing a 4000 ms lifetime with a 600 ms fade.
 */
package com.peltatix.playerstatuses.b.neoforge_26.client;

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
 * Client-only builder for the hologram payload; isolates Minecraft container/input access
 * and reflective bounds reads.
 */
public final class HoloCapture {
    /**
     * Resolved once at class initialization and null when AbstractFurnaceMenu declares no
     * ContainerData field; readFurnaceData then always yields zeros.
     */
    private static final Field FURNACE_DATA_FIELD = findFurnaceDataField();
    /**
     * The holder is never null, but any of its four fields may be; readIntField then returns
     * Integer.MIN_VALUE, which containerBounds treats as unknown.
     */
    private static final BoundsFields BOUNDS_FIELDS = resolveBoundsFields();

    /**
     * Button state from the previous capture call; a pulse is counted only on a
     * released-to-pressed transition.
     */
    private static boolean lastMouseDown;
    /**
     * Grows by one per new press and is masked to 16 bits, so after 65535 it wraps to 0.
     */
    private static int localPulseSeq;

    private HoloCapture() {
    }

    /** Reset edge-detection so a fresh screen does not inherit the old button state. */
    public static void resetPulse() {
        lastMouseDown = false;
        localPulseSeq = 0;
    }

    /** Short, sanitized description-id hint for what the local player holds in the main hand. */
    public static String heldGhostHint(LocalPlayer player) {
        if (player == null) {
            return "";
        }
        ItemStack held = player.getMainHandItem();
        if (held == null || held.isEmpty()) {
            return "";
        }
        // The raw description id goes through HoloState.sanitizeDescId before it is returned.
        return HoloState.sanitizeDescId(held.getItem().getDescriptionId());
    }

    /**
     * Build the local hologram payload from the current Minecraft screen/container.
     */
    public static HoloState.Projection capture(Minecraft mc, PlayerStatus own, boolean includeSlots) {
        // Any missing input yields the shared EMPTY projection rather than a partial one, and the
        // pulse state is left untouched.
        if (mc == null || mc.player == null || own == null) {
            return HoloState.Projection.EMPTY;
        }

        Screen screen = ClientAccess.screen(mc);
        // A press only counts while some screen is open, so clicks with no screen never advance
        // the pulse.
        boolean mouseDown = screen != null
                && mc.mouseHandler != null
                && (mc.mouseHandler.isLeftPressed() || mc.mouseHandler.isRightPressed());
        // Holding a button across many calls adds one pulse; releasing and pressing again adds
        // another.
        if (mouseDown && !lastMouseDown) {
            localPulseSeq = (localPulseSeq + 1) & 0xFFFF;
        }
        // Stored before the early returns below so edge detection stays correct even when this
        // call yields an empty projection.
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
            // slotLimit is the smallest of the layout's interactive slot count, 54 and the menu's
            // real slot count. For example, maxSlot 26 in a 63-slot menu gives min(27, min(54,
            // 63)) = 27, and maxSlot -1 gives 0.
            int slotLimit = Math.min(Math.max(0, maxSlot + 1), Math.min(54, menu.slots.size()));

            byte[] slots;
            // An empty array, never null, is sent when slots are not wanted or the layout has
            // none.
            if (!includeSlots || maxSlot < 0 || slotLimit <= 0) {
                slots = new byte[0];
            } else {
                slots = new byte[slotLimit];
                for (int i = 0; i < slotLimit; i++) {
                    Slot slot = menu.slots.get(i);
                    ItemStack stack = slot == null ? ItemStack.EMPTY : slot.getItem();
                    // Codes are 0 to 4, so the byte cast loses nothing.
                    slots[i] = (byte) encodeSlotState(slot, stack);
                }
            }

            // The cursor is normalized to the slot area of the panel, not to the whole window.
            float[] uv = computeContainerCursorUv(mc, acs, menu, bounds, maxSlot);

            int progress = 0;
            int aux = 0;
            // Furnace menus send cook progress and burn level scaled to 0..255. Crafting, anvil
            // and trading layouts only send a 0 or 1 flag for a filled slot, and every other
            // layout sends zeros.
            if (menu instanceof AbstractFurnaceMenu furnace) {
                int[] data = readFurnaceData(furnace);
                progress = data[0];
                aux = data[1];
            } else if (layout == HoloState.LayoutKind.CRAFTING) {
                // Aux: whether menu slot 0 holds an item.
                aux = hasItem(menu, 0) ? 1 : 0;
            } else if (layout == HoloState.LayoutKind.ANVIL || layout == HoloState.LayoutKind.TRADING) {
                // Aux is 1 when menu slot 2 holds an item.
                aux = hasItem(menu, 2) ? 1 : 0;
            }
            return new HoloState.Projection(layout, slots, uv[0], uv[1], localPulseSeq, progress, aux);
        }

        // Without a container screen, the layout comes only from the player's status.
        HoloState.LayoutKind fallback = HoloState.LayoutKind.defaultFor(own);
        if (fallback.isNone()) {
            return HoloState.Projection.EMPTY;
        }
        // The centre of the screen is the default when no screen, mouse handler or window is
        // available.
        float u = 0.5f;
        float v = 0.5f;
        if (screen != null && mc.mouseHandler != null && mc.getWindow() != null) {
            // Scales raw window pixels into GUI coordinates; the Math.max(1, …) guards avoid
            // division by zero on a zero-size window.
            double mx = mc.mouseHandler.xpos() * Math.max(1, screen.width) / Math.max(1, mc.getWindow().getScreenWidth());
            double my = mc.mouseHandler.ypos() * Math.max(1, screen.height) / Math.max(1, mc.getWindow().getScreenHeight());
            // Dividing by the GUI size again gives a fraction. For example, a mouse at window x
            // 960 of 1920 with screen.width 480 gives mx 240 and u 0.5.
            u = HoloState.clamp01((float) (mx / Math.max(1, screen.width)));
            v = HoloState.clamp01((float) (my / Math.max(1, screen.height)));
        }
        // Aux marks the command variant of the typing layout.
        int aux = fallback == HoloState.LayoutKind.TYPING && own.activity() == Activity.COMMAND ? 1 : 0;
        return new HoloState.Projection(fallback, new byte[0], u, v, localPulseSeq, 0, aux);
    }

    private static HoloState.LayoutKind detectContainerLayout(AbstractContainerMenu menu, PlayerStatus own) {
        // Type checks come first, so the player's status only matters for menus that none of them
        // match.
        if (menu instanceof InventoryMenu) {
            return HoloState.LayoutKind.INVENTORY;
        }
        if (menu instanceof ChestMenu) {
            // The threshold is on the menu's total slot count. For example, a 63-slot chest menu
            // maps to CONTAINER_27 and a 90-slot one maps to CONTAINER_54.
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
        // When the status layout is none, GENERIC_PANEL is returned instead, so any unmatched
        // container still gets a panel layout.
        HoloState.LayoutKind fromStatus = HoloState.LayoutKind.defaultFor(own);
        return fromStatus.isNone() ? HoloState.LayoutKind.GENERIC_PANEL : fromStatus;
    }

    /** True iff the slot at {@code index} exists and holds a non-empty stack. */
    private static boolean hasItem(AbstractContainerMenu menu, int index) {
        if (index < 0 || index >= menu.slots.size()) {
            return false;
        }
        Slot s = menu.slots.get(index);
        return s != null && !s.getItem().isEmpty();
    }

    /**
     * Priority order: empty is 0, enchanted is 3 whatever its count, a full stackable stack is 4,
     * a stackable item that is neither damageable nor damaged is 1, and everything else is 2. For
     * example, 64 stone in a 64-limit slot gives 4, and 10 stone gives 1.
     */
    private static int encodeSlotState(Slot slot, ItemStack stack) {
        if (stack == null || stack.isEmpty()) {
            return 0;
        }
        if (stack.isEnchanted()) {
            return 3;
        }
        // With no slot, the limit falls back to 64.
        int maxStack = slot == null ? 64 : slot.getMaxStackSize(stack);
        // The maxStack > 1 test keeps single-item slots from ever counting as full.
        if (stack.isStackable() && maxStack > 1 && stack.getCount() >= maxStack) {
            return 4;
        }
        if (!stack.isDamageableItem() && !stack.isDamaged() && stack.isStackable()) {
            return 1;
        }
        return 2;
    }

    private static float[] computeContainerCursorUv(
            Minecraft mc,
            AbstractContainerScreen<?> screen,
            AbstractContainerMenu menu,
            int[] bounds,
            int maxInteractive) {
        // Without mouse or window data, the cursor sits at the centre of the area.
        if (mc.mouseHandler == null || mc.getWindow() == null) {
            return new float[]{0.5f, 0.5f};
        }
        double mx = mc.mouseHandler.xpos() * Math.max(1, screen.width) / Math.max(1, mc.getWindow().getScreenWidth());
        double my = mc.mouseHandler.ypos() * Math.max(1, screen.height) / Math.max(1, mc.getWindow().getScreenHeight());

        // The default area is the whole panel, with width and height of at least 1 pixel.
        double x0 = bounds[0];
        double y0 = bounds[1];
        double x1 = x0 + Math.max(1, bounds[2]);
        double y1 = y0 + Math.max(1, bounds[3]);

        // With at least two interactive slots, the area shrinks to the slots' bounding box, each
        // slot counted as a 16 pixel square and padded by 8 on every side. For example, slots
        // spanning x 8 to 152 on a panel at left 100 give x0 = 100 + 8 - 8 = 100 and x1 = 100 +
        // 168 + 8 = 276.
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
                maxSx = Math.max(maxSx, slot.x + 16);
                maxSy = Math.max(maxSy, slot.y + 16);
                count++;
            }
            // A single slot or a degenerate box keeps the whole-panel bounds.
            if (count >= 2 && maxSx > minSx && maxSy > minSy) {
                x0 = bounds[0] + minSx - 8.0;
                y0 = bounds[1] + minSy - 8.0;
                x1 = bounds[0] + maxSx + 8.0;
                y1 = bounds[1] + maxSy + 8.0;
            }
        }
        // A cursor outside the area clamps to 0 or 1 rather than going out of range.
        float u = HoloState.clamp01((float) ((mx - x0) / Math.max(1.0, x1 - x0)));
        float v = HoloState.clamp01((float) ((my - y0) / Math.max(1.0, y1 - y0)));
        return new float[]{u, v};
    }

    /**
     * Screen-space bounding box of the active container GUI panel.
     */
    public static int[] containerBounds(AbstractContainerScreen<?> screen) {
        // With no screen, a fixed default box at the origin is returned.
        if (screen == null) {
            return new int[]{0, 0, 176, 166};
        }
        int width = readIntField(BOUNDS_FIELDS.imageWidth, screen);
        int height = readIntField(BOUNDS_FIELDS.imageHeight, screen);
        // Missing or non-positive sizes are estimated from slot positions, one axis at a time, so
        // a valid reflected width is kept even if the height is not.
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
        // MIN_VALUE is readIntField's marker for an unreadable field; the panel is then assumed to
        // be centred on the screen.
        if (left == Integer.MIN_VALUE) {
            left = (screen.width - width) / 2;
        }
        if (top == Integer.MIN_VALUE) {
            top = (screen.height - height) / 2;
        }
        return new int[]{left, top, width, height};
    }

    /**
     * Screen pixel of the slot at {@code holoSlotIndex}. Null outside the interactive range
     * of the detected layout or when the slot is missing.
     */
    public static int[] slotScreenCoords(AbstractContainerScreen<?> screen, int holoSlotIndex) {
        if (screen == null || holoSlotIndex < 0) {
            return null;
        }
        AbstractContainerMenu menu = screen.getMenu();
        if (menu == null || holoSlotIndex >= menu.slots.size()) {
            return null;
        }
        // The layout here ignores the player's real status, so for menus not matched by type it
        // may differ from the one capture chose.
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
        // The result is the slot's top-left in screen pixels: the panel origin plus the slot's
        // offset within the panel.
        return new int[]{bounds[0] + slot.x, bounds[1] + slot.y};
    }

    /**
     * Banner text for a received hologram event: the knock message for KNOCK_AFK, otherwise
     * the ping banner naming the sender and the pinged item.
     */
    public static Component pingBannerComponent(Minecraft mc, HoloState.Event event) {
        // The sender id is turned into a display name through ClientSide before either text is
        // built.
        String senderName = ClientSide.playerName(mc, event.sender());
        if (event.action() == HoloState.Action.KNOCK_AFK) {
            return StatusText.holoKnockReceived(senderName);
        }
        return StatusText.holoPingBanner(senderName, event.ghostItemDescId());
    }

    /** Screen-space banner box geometry {x, y, w, h}, placed just above the container panel. */
    public static int[] bannerGeometry(AbstractContainerScreen<?> screen, int textWidth) {
        int[] bounds = containerBounds(screen);
        // The box is at least 96 pixels wide and otherwise the text width plus 18; its height is
        // fixed at 16.
        int w = Math.max(96, textWidth + 18);
        int h = 16;
        int centerX = bounds[0] + bounds[2] / 2;
        // The box is centred on the panel, then clamped to keep a 4 pixel margin from both screen
        // edges. For example, a 100 wide box on a 480 wide screen is limited to x from 4 to 376.
        int x = Math.max(4, Math.min(screen.width - w - 4, centerX - w / 2));
        // The box sits 4 pixels above the panel but never higher than y 4.
        int y = Math.max(4, bounds[1] - h - 4);
        return new int[] {x, y, w, h};
    }

    /**
     * Callers fill axis-aligned rectangles in ARGB colour. The helpers treat x1 and y1 as
     * exclusive, so that the span sx + 16 to sx + 18 is 2 pixels wide.
     */
    public interface RectIntSink {
        void fill(int x0, int y0, int x1, int y1, int color);
    }

    /**
     * Target-cell ping highlight: a pulsing translucent fill, a 2px ring around the 16px slot
     * interior and bright corner accents over a 4s envelope that fades out over the last 600 ms.
     * (sx, sy) is the slot's top-left from {@link #slotScreenCoords}.
     */
    public static void drawSlotPingRects(
            RectIntSink sink, int sx, int sy, int accentRgb, long ageMs) {
        // Ages outside 0 to 3999 ms draw nothing.
        if (sink == null || ageMs < 0L || ageMs >= 4000L) {
            return;
        }
        float fade = 1f;
        long remain = 4000L - ageMs;
        if (remain < 600L) {
            // Fade falls linearly over the last 600 ms; for example, 300 ms left gives 0.5.
            fade = Math.max(0f, remain / 600f);
        }
        // The pulse swings between 0.3 and 1.0 with a period of about 571 ms (2π / 0.011).
        float pulse = 0.65f + 0.35f * (float) Math.sin(ageMs * 0.011);
        int tintAlpha = HoloState.clampByte(Math.round(34f * fade * pulse));
        int ringAlpha = HoloState.clampByte(Math.round(230f * fade * pulse));
        // Corner alpha only fades and does not pulse, so the corners stay steady while the tint
        // and ring throb.
        int cornerAlpha = HoloState.clampByte(Math.round(255f * fade));
        // Alpha goes into the top byte, and the accent is masked to 24 bits so any alpha the
        // caller passes is dropped.
        int tint = (tintAlpha << 24) | (accentRgb & 0xFFFFFF);
        int ring = (ringAlpha << 24) | (accentRgb & 0xFFFFFF);
        int bright = (cornerAlpha << 24) | brightenRgb(accentRgb);

        // Card-surface tint, the 2px ring hugging the 16px interior, and a bright corner accent.
        sink.fill(sx, sy, sx + 16, sy + 16, tint);
        // Top and bottom strips span the full 20 pixels, while the side strips cover only the rows
        // between them, so no pixel is filled twice.
        sink.fill(sx - 2, sy - 2, sx + 18, sy, ring);
        sink.fill(sx - 2, sy + 16, sx + 18, sy + 18, ring);
        sink.fill(sx - 2, sy, sx, sy + 16, ring);
        sink.fill(sx + 16, sy, sx + 18, sy + 16, ring);
        // Each corner gets two 1 pixel bars, 5 long, forming an L one pixel outside the ring.
        sink.fill(sx - 3, sy - 3, sx + 2, sy - 2, bright);
        sink.fill(sx - 3, sy - 3, sx - 2, sy + 2, bright);
        sink.fill(sx + 14, sy - 3, sx + 19, sy - 2, bright);
        sink.fill(sx + 18, sy - 3, sx + 19, sy + 2, bright);
        sink.fill(sx - 3, sy + 18, sx + 2, sy + 19, bright);
        sink.fill(sx - 3, sy + 14, sx - 2, sy + 19, bright);
        sink.fill(sx + 14, sy + 18, sx + 19, sy + 19, bright);
        sink.fill(sx + 18, sy + 14, sx + 19, sy + 19, bright);

        // The animated flash: a ring expanding outward over the first 650 ms as it fades.
        if (ageMs < 650L) {
            // t runs from 0 to 1 across the flash. For example, at 325 ms t is 0.5, the ring grows
            // by round(3.5) = 4 pixels and its alpha is 95 at full fade.
            float t = ageMs / 650f;
            int grow = Math.round(t * 7f);
            int rAlpha = HoloState.clampByte(Math.round((1f - t) * 190f * fade));
            int ripple = (rAlpha << 24) | (bright & 0xFFFFFF);
            int x0 = sx - 2 - grow, y0 = sy - 2 - grow;
            int x1 = sx + 18 + grow, y1 = sy + 18 + grow;
            // The ripple is a 1 pixel outline; its side strips skip the top and bottom rows
            // already filled.
            sink.fill(x0, y0, x1, y0 + 1, ripple);
            sink.fill(x0, y1 - 1, x1, y1, ripple);
            sink.fill(x0, y0 + 1, x0 + 1, y1 - 1, ripple);
            sink.fill(x1 - 1, y0 + 1, x1, y1 - 1, ripple);
        }
    }

    /**
     * Banner card surface: near-opaque slate fill, a 2px accent bar across the top, a thin
     * outline, and the whole box fading out over the last 600 ms.
     */
    public static void drawBannerBox(
            RectIntSink sink, int x, int y, int w, int h, int accentRgb, long ageMs) {
        // The lifetime window matches drawSlotPingRects, so the banner and the slot highlight
        // vanish together.
        if (sink == null || ageMs < 0L || ageMs >= 4000L) {
            return;
        }
        float fade = 1f;
        long remain = 4000L - ageMs;
        if (remain < 600L) {
            fade = Math.max(0f, remain / 600f);
        }
        // All three alphas scale with the same fade, keeping the fill, the accent bar and the
        // outline in proportion as the box disappears.
        int bgAlpha = HoloState.clampByte(Math.round(216f * fade));
        int borderAlpha = HoloState.clampByte(Math.round(235f * fade));
        int bg = (bgAlpha << 24) | 0x10141D;
        int accent = (borderAlpha << 24) | (accentRgb & 0xFFFFFF);
        int dimBorder = (HoloState.clampByte(Math.round(130f * fade)) << 24) | (accentRgb & 0xFFFFFF);

        sink.fill(x, y, x + w, y + h, bg);
        sink.fill(x, y, x + w, y + 2, accent); // accent bar
        // The bottom and side outlines use the dimmer alpha, and the sides start below the 2 pixel
        // accent bar.
        sink.fill(x, y + h - 1, x + w, y + h, dimBorder);
        sink.fill(x, y + 2, x + 1, y + h - 1, dimBorder);
        sink.fill(x + w - 1, y + 2, x + w, y + h - 1, dimBorder);
    }

    /** RGB with the banner fade applied to its alpha channel (never below alpha 8). */
    public static int fadeTextColor(int rgb, long ageMs) {
        // There is no range guard: ages of 4000 ms or more give fade 0, and the floor of 8 keeps a
        // faint alpha; negative ages give full opacity.
        long remain = 4000L - ageMs;
        float fade = remain < 600L
                ? Math.max(0f, remain / 600f)
                : 1f;
        int a = Math.max(8, HoloState.clampByte(Math.round(255f * fade)));
        return (a << 24) | (rgb & 0xFFFFFF);
    }

    /** Lift each channel by 55 toward white. */
    private static int brightenRgb(int rgb) {
        // Each channel saturates at 255; for example, a channel of 0xF0 becomes 255 rather than
        // wrapping.
        int r = Math.min(255, ((rgb >>> 16) & 0xFF) + 55);
        int g = Math.min(255, ((rgb >>> 8) & 0xFF) + 55);
        int b = Math.min(255, (rgb & 0xFF) + 55);
        return (r << 16) | (g << 8) | b;
    }

    /**
     * The estimate is the farthest slot origin plus 18 and then 7, never below 176 by 166. For
     * example, a maxX of 152 gives a width of max(176, 177) = 177.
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
     * Integer.MIN_VALUE is the sentinel for a missing field or target and for a failed read;
     * callers compare against it.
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
     * Returns {progress, burn}, each from 0 to 255, or zeros when the data cannot be read.
     */
    private static int[] readFurnaceData(AbstractFurnaceMenu menu) {
        if (FURNACE_DATA_FIELD == null || menu == null) {
            return new int[]{0, 0};
        }
        try {
            Object obj = FURNACE_DATA_FIELD.get(menu);
            if (!(obj instanceof ContainerData data)) {
                return new int[]{0, 0};
            }
            // At least four entries are needed, because indices 0 to 3 are read as lit time, lit
            // duration, cook progress and cook total.
            if (data.getCount() < 4) {
                return new int[]{0, 0};
            }
            int litTime = Math.max(0, data.get(0));
            int litDuration = Math.max(0, data.get(1));
            int cookProgress = Math.max(0, data.get(2));
            int cookTotal = Math.max(0, data.get(3));
            // For example, a cookProgress of 100 out of 200 gives round(127.5) = 128.
            int progress = cookTotal > 0 ? HoloState.clampByte(Math.round(cookProgress * 255f / cookTotal)) : 0;
            // A zero duration while the fire is still lit reports a fixed 180 instead of dividing
            // by zero.
            int burn = litDuration > 0 ? HoloState.clampByte(Math.round(litTime * 255f / litDuration)) : (litTime > 0 ? 180 : 0);
            return new int[]{progress, burn};
        } catch (ReflectiveOperationException ignored) {
            return new int[]{0, 0};
        }
    }

    /**
     * Only fields declared directly on AbstractFurnaceMenu are searched, and the first
     * ContainerData-typed one wins.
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
     * Each field may be null when neither the by-name pass nor the positional pass found it.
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
     * Finds the panel position/size fields by name, falling back to the declaration order of
     * the non-static, non-final, protected or public int fields of AbstractContainerScreen.
     */
    private static BoundsFields resolveBoundsFields() {
        // The by-name pass walks from AbstractContainerScreen up through its superclasses, stops
        // before Screen, and keeps the first non-static int field with each name.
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
        // The positional fallback runs only when a name is missing and fills only the fields still
        // null, keeping any found by name.
        if (left == null || top == null || w == null || h == null) {
            List<Field> ints = new ArrayList<>();
            for (Field f : AbstractContainerScreen.class.getDeclaredFields()) {
                int mod = f.getModifiers();
                if (f.getType() != int.class
                        || Modifier.isStatic(mod)
                        || (!Modifier.isProtected(mod) && !Modifier.isPublic(mod))
                        || Modifier.isFinal(mod)) {
                    continue;
                }
                f.setAccessible(true);
                ints.add(f);
            }
            // With eight or more candidates, the first two become the size and the seventh and
            // eighth the position. With exactly six, only the position comes from the fifth and
            // sixth. Any other count leaves the missing fields null.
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
