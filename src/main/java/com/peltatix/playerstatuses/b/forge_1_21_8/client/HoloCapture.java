/*
 * Turns the local client's open screen, mouse and held item into a HoloState.Projection, and draws
 * the highlight and banner rectangles used when a ping arrives. capture picks a layout with
 * detectContainerLayout, encodes slot states, maps the mouse to a 0..1 cursor inside the rectangle
 * from containerBounds, and adds furnace or output-slot extras as progress and aux. Two reflected
 * handle sets, resolved once in static initializers, feed containerBounds and readFurnaceData;
 * failed reads become Integer.MIN_VALUE or zeros instead of exceptions. The press flag and pulse
 * counter are shared static state, so capture is meant to run from one thread, and resetPulse
 * restores their start values.
 */
package com.peltatix.playerstatuses.b.forge_1_21_8.client;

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
 * Translates the live Minecraft state into the abstract hologram projection. Reflection is resolved
 * once and reused, and a missing field degrades to a safe default rather than a crash.
 */
public final class HoloCapture {
    /**
     * Resolved when the class loads; if no ContainerData field exists this stays null and
     * readFurnaceData always returns {0,0}.
     */
    private static final Field FURNACE_DATA_FIELD = findFurnaceDataField();
    /**
     * Any of the four handles inside may be null, and readIntField turns a null handle into
     * Integer.MIN_VALUE.
     */
    private static final BoundsFields BOUNDS_FIELDS = resolveBoundsFields();
    // Client-local mouse press edge detection; the counter advances once per fresh click.
    private static boolean lastMouseDown;
    /**
     * Masked to 16 bits in capture, so after 65535 the next press wraps it to 0; anything
     * comparing sequence values must allow for that wrap.
     */
    private static int localPulseSeq;

    private HoloCapture() {
    }

    /** Clear the client pulse detector so capture starts from a known edge state. */
    public static void resetPulse() {
        // With lastMouseDown false, a button already held at the next capture call counts as a
        // fresh press and advances the counter.
        lastMouseDown = false;
        localPulseSeq = 0;
    }

    /**
     * Sanitized description id of the item in the local player's main hand, or an empty string when
     * there is no player or the hand is bare.
     */
    public static String heldGhostHint(LocalPlayer player) {
        if (player == null) {
            return "";
        }
        ItemStack held = player.getMainHandItem();
        if (held == null || held.isEmpty()) {
            return "";
        }
        // Only the sanitized description id is returned; the stack's count and other data are not
        // part of the hint.
        return HoloState.sanitizeDescId(held.getItem().getDescriptionId());
    }

    /**
     * Build the projection for the local player. Safe to call when there is no player or no open
     * container; both yield {@link HoloState.Projection#EMPTY} or a fallback panel.
     */
    public static HoloState.Projection capture(Minecraft mc, PlayerStatus own, boolean includeSlots) {
        // A missing own status also yields EMPTY, even when a container is open.
        if (mc == null || mc.player == null || own == null) {
            return HoloState.Projection.EMPTY;
        }
        // A null screen both disables the press detector below and routes to the non-container
        // branch.
        Screen screen = ClientAccess.screen(mc);
        // Client-local press edge, evaluated on every call so the pulse counter ticks only on a
        // fresh click rather than for every frame the button is held.
        boolean mouseDown = screen != null
                && mc.mouseHandler != null
                && (mc.mouseHandler.isLeftPressed() || mc.mouseHandler.isRightPressed());
        // Example: if the button is held across three calls, the first call moves the counter from
        // 7 to 8, and the next two see lastMouseDown true and leave it at 8.
        if (mouseDown && !lastMouseDown) {
            localPulseSeq = (localPulseSeq + 1) & 0xFFFF;
        }
        // Updated on every path past the null check, including those that later return EMPTY, so
        // the edge state follows the real button.
        lastMouseDown = mouseDown;

        if (!(screen instanceof AbstractContainerScreen<?> acs)) {
            // No container screen: project the status's fallback panel, if it has one.
            HoloState.LayoutKind fallback = HoloState.LayoutKind.defaultFor(own);
            if (fallback.isNone()) {
                return HoloState.Projection.EMPTY;
            }
            // No slots here: only the command-typing flag and the cursor point are projected.
            float u = 0.5f;
            float v = 0.5f;
            // Window pixels are scaled to GUI units and then divided by the GUI size; e.g. xpos
            // 960 on a 1920-pixel window with screen.width 480 gives mx 240 and u 0.5. Math.max(1,
            // ...) keeps a zero size from dividing by zero.
            if (screen != null && mc.mouseHandler != null && mc.getWindow() != null) {
                double mx = mc.mouseHandler.xpos() * Math.max(1, screen.width)
                        / Math.max(1, mc.getWindow().getScreenWidth());
                double my = mc.mouseHandler.ypos() * Math.max(1, screen.height)
                        / Math.max(1, mc.getWindow().getScreenHeight());
                u = HoloState.clamp01((float) (mx / Math.max(1, screen.width)));
                v = HoloState.clamp01((float) (my / Math.max(1, screen.height)));
            }
            // aux is 1 only when the TYPING panel is shown for a COMMAND activity; every other
            // fallback panel sends 0.
            int aux = (fallback == HoloState.LayoutKind.TYPING
                    && own.activity() == Activity.COMMAND) ? 1 : 0;
            // Progress is always 0 on this path and the slot array is empty.
            return new HoloState.Projection(fallback, new byte[0], u, v, localPulseSeq, 0, aux);
        }

        AbstractContainerMenu menu = acs.getMenu();
        if (menu == null) {
            return HoloState.Projection.EMPTY;
        }

        // Unrecognised menu types get their layout from the status, or GENERIC_PANEL.
        HoloState.LayoutKind layout = detectContainerLayout(menu, own);
        if (layout.isNone()) {
            return HoloState.Projection.EMPTY;
        }

        int[] bounds = containerBounds(acs);
        int maxSlot = HoloGeometry.maxInteractiveSlot(layout);
        // The byte count is the smallest of the layout's interactive slot count, WIRE_SLOTS_MAX
        // and the menu's real slot count; e.g. maxSlot 45 on a 63-slot menu gives min(46, min(54,
        // 63)) = 46. A negative maxSlot gives 0.
        int slotLimit = Math.min(Math.max(0, maxSlot + 1), Math.min(WIRE_SLOTS_MAX, menu.slots.size()));

        byte[] slots;
        if (includeSlots && maxSlot >= 0 && slotLimit > 0) {
            slots = new byte[slotLimit];
            for (int i = 0; i < slotLimit; i++) {
                Slot slot = menu.slots.get(i);
                ItemStack stack = slot == null ? ItemStack.EMPTY : slot.getItem();
                // The cast cannot lose information because encodeSlotState only returns 0 to 4.
                slots[i] = (byte) encodeSlotState(slot, stack);
            }
        } else {
            slots = new byte[0]; // no slot states requested or available
        }

        float[] uv = computeContainerCursorUv(mc, acs, menu, bounds, maxSlot);
        int progress = 0;
        int aux = 0;
        // Checked by menu type before the layout checks, so only furnace-family menus ever send a
        // non-zero progress.
        if (menu instanceof AbstractFurnaceMenu) {
            int[] furnace = readFurnaceData((AbstractFurnaceMenu) menu);
            progress = furnace[0];
            aux = furnace[1];
        } else if (layout == HoloState.LayoutKind.CRAFTING) {
            aux = hasItem(menu, 0) ? 1 : 0; // result slot occupied
        } else if (layout == HoloState.LayoutKind.ANVIL || layout == HoloState.LayoutKind.TRADING) {
            aux = hasItem(menu, 2) ? 1 : 0; // output slot occupied
        }
        return new HoloState.Projection(layout, slots, uv[0], uv[1], localPulseSeq, progress, aux);
    }

    /**
     * Upper bound on the number of slot-state bytes in one projection, applied in capture.
     */
    private static final int WIRE_SLOTS_MAX = 54;

    /**
     * Maps a menu to a layout by type, checking in order, so a menu matching an earlier type never
     * reaches a later check.
     */
    private static HoloState.LayoutKind detectContainerLayout(AbstractContainerMenu menu, PlayerStatus own) {
        if (menu instanceof InventoryMenu) {
            return HoloState.LayoutKind.INVENTORY;
        }
        if (menu instanceof ChestMenu) {
            // The split depends only on the total slot count, which includes the player's own
            // slots; 80 or more maps to CONTAINER_54.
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
        // Any other menu: fall back to the status's panel.
        HoloState.LayoutKind fromStatus = HoloState.LayoutKind.defaultFor(own);
        if (fromStatus.isNone()) {
            // No mapped status: still project the generic panel.
            return HoloState.LayoutKind.GENERIC_PANEL;
        }
        return fromStatus;
    }

    /**
     * Bounds-checked lookup: an out-of-range index or a null slot counts as empty instead of
     * throwing.
     */
    private static boolean hasItem(AbstractContainerMenu menu, int index) {
        if (index < 0 || index >= menu.slots.size()) {
            return false;
        }
        Slot s = menu.slots.get(index);
        return s != null && !s.getItem().isEmpty();
    }

    /**
     * Encode a slot's projected state (0 empty, 1 plain stackable, 2 damageable or unstackable,
     * 3 enchanted, 4 full stack).
     */
    private static int encodeSlotState(Slot slot, ItemStack stack) {
        if (stack == null || stack.isEmpty()) {
            return 0;
        }
        // Checks run in priority order, so an enchanted full stack returns 3, not 4.
        if (stack.isEnchanted()) {
            return 3;
        }
        // Without a slot the cap falls back to 64.
        int maxStack = slot == null ? 64 : slot.getMaxStackSize(stack);
        // maxStack > 1 keeps single-item slots from reporting full; e.g. 64 of 64 gives 4, while
        // 63 of 64 of a plain item gives 1.
        if (stack.isStackable() && maxStack > 1 && stack.getCount() >= maxStack) {
            return 4;
        }
        // A stack that is damageable, damaged or unstackable falls through to 2.
        if (!stack.isDamageableItem() && !stack.isDamaged() && stack.isStackable()) {
            return 1;
        }
        return 2;
    }

    /**
     * Returns {u, v} in 0..1 for the mouse relative to the container; without a mouse handler or
     * window it returns the centre.
     */
    private static float[] computeContainerCursorUv(Minecraft mc, AbstractContainerScreen<?> screen,
                                                    AbstractContainerMenu menu, int[] bounds, int maxInteractive) {
        if (mc.mouseHandler == null || mc.getWindow() == null) {
            return new float[]{0.5f, 0.5f};
        }
        double mx = mc.mouseHandler.xpos() * Math.max(1, screen.width) / Math.max(1, mc.getWindow().getScreenWidth());
        double my = mc.mouseHandler.ypos() * Math.max(1, screen.height) / Math.max(1, mc.getWindow().getScreenHeight());

        // The default frame is the whole container image from containerBounds, with a zero width
        // or height widened to 1.
        double x0 = bounds[0];
        double y0 = bounds[1];
        double x1 = x0 + Math.max(1, bounds[2]);
        double y1 = y0 + Math.max(1, bounds[3]);

        // Prefer the interactive slot rectangle over the full texture so the cursor maps onto
        // the slot grid.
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
                // Slot x and y are the top-left in container space, and a slot is 16 units square,
                // so +16 gives the far edge.
                maxSx = Math.max(maxSx, slot.x + 16);
                maxSy = Math.max(maxSy, slot.y + 16);
                count++;
            }
            // Example: slot x values from 8 to 152 give minSx 8 and maxSx 168, so the frame runs
            // from left+0 to left+176.
            if (count >= 2 && maxSx > minSx && maxSy > minSy) {
                // Pad by half a slot so edge slots aren't clipped to UV 0/1.
                x0 = bounds[0] + minSx - 8.0;
                y0 = bounds[1] + minSy - 8.0;
                x1 = bounds[0] + maxSx + 8.0;
                y1 = bounds[1] + maxSy + 8.0;
            }
        }
        // Points outside the rectangle clamp to 0 or 1; e.g. a mouse 20 units left of x0 gives u
        // 0.
        float u = HoloState.clamp01((float) ((mx - x0) / Math.max(1.0, x1 - x0)));
        float v = HoloState.clamp01((float) ((my - y0) / Math.max(1.0, y1 - y0)));
        return new float[]{u, v};
    }

    /**
     * Resolve container GUI bounds as {@code {left, top, width, height}}. Reads the reflected
     * {@code leftPos}/{@code topPos}/{@code imageWidth}/{@code imageHeight} fields of
     * {@link AbstractContainerScreen}; a missing size is estimated from the menu's slot layout and a
     * missing position is centered on the screen.
     */
    public static int[] containerBounds(AbstractContainerScreen<?> screen) {
        if (screen == null) {
            // With no screen the default is a 176x166 image at the origin.
            return new int[]{0, 0, 176, 166};
        }
        int width = readIntField(BOUNDS_FIELDS.imageWidth, screen);
        int height = readIntField(BOUNDS_FIELDS.imageHeight, screen);
        if (width <= 0 || height <= 0) {
            // Only the missing dimension is replaced; a width read by reflection is kept even if
            // the height has to be estimated.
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
        // Integer.MIN_VALUE is the unread sentinel; a real position of 0 or below is kept as read.
        if (left == Integer.MIN_VALUE) {
            // Centred: e.g. screen width 480 and image width 176 give left 152.
            left = (screen.width - width) / 2;
        }
        if (top == Integer.MIN_VALUE) {
            top = (screen.height - height) / 2;
        }
        return new int[]{left, top, width, height};
    }

    /**
     * Screen-space top-left of a projected slot: {@link #containerBounds} origin plus the live
     * {@link Slot#x}/{@link Slot#y}. Returns {@code {screenX, screenY}}, or {@code null} when the
     * menu/slot is unavailable or the index lies beyond the layout's interactive slots.
     */
    public static int[] slotScreenCoords(AbstractContainerScreen<?> screen, int holoSlotIndex) {
        if (screen == null || holoSlotIndex < 0) {
            return null;
        }
        AbstractContainerMenu menu = screen.getMenu();
        if (menu == null || holoSlotIndex >= menu.slots.size()) {
            return null;
        }
        // Reject anything beyond the layout's interactive ceiling.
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
        // The result is the slot's top-left in screen space, the sx and sy that drawSlotPingRects
        // expects.
        return new int[]{bounds[0] + slot.x, bounds[1] + slot.y};
    }

    /** Banner text for an inbound event: a knock notice or a ping naming the ghost item. */
    public static Component pingBannerComponent(Minecraft mc, HoloState.Event event) {
        // The sender is turned into a name by ClientSide.playerName; any action other than
        // KNOCK_AFK gets the ping banner naming the ghost item.
        String senderName = ClientSide.playerName(mc, event.sender());
        if (event.action() == HoloState.Action.KNOCK_AFK) {
            return StatusText.holoKnockReceived(senderName);
        }
        return StatusText.holoPingBanner(senderName, event.ghostItemDescId());
    }

    /** Lift each channel by a fixed amount, clamped to 255. */
    private static int brightenRgb(int accentRgb) {
        // Example: a channel of 0xF0 becomes 240 + 55 = 295, clamped to 255, while 0x20 becomes
        // 0x57. The result carries no alpha byte.
        int r = Math.min(255, (accentRgb >>> 16 & 0xFF) + 55);
        int g = Math.min(255, (accentRgb >>> 8 & 0xFF) + 55);
        int b = Math.min(255, (accentRgb & 0xFF) + 55);
        return (r << 16) | (g << 8) | b;
    }

    /** Sink for filled GUI rectangles. */
    public interface RectIntSink {
        /**
         * The drawers pass end coordinates one past the last unit, e.g. sx to sx + 16 for a
         * 16-unit slot, plus an ARGB color.
         */
        void fill(int x0, int y0, int x1, int y1, int color);
    }

    /**
     * Highlight around a pinged slot: a face wash, a square ring, bright corner ticks and an early
     * expanding echo ring, fading out over the last 600 ms of its 4 s life.
     */
    public static void drawSlotPingRects(RectIntSink sink, int sx, int sy, int accentRgb, long ageMs) {
        // Ages outside 0 up to 4000 ms draw nothing.
        if (sink == null || ageMs < 0L || ageMs >= 4000L) {
            return;
        }
        float fade = 1.0f;
        // Example: age 3700 leaves 300 ms, so fade is 0.5.
        long remain = 4000L - ageMs;
        if (remain < 600L) {
            fade = Math.max(0f, remain / 600f);
        }
        // pulse swings between 0.3 and 1.0 and scales only the wash and ring alpha; the corner
        // ticks fade but do not pulse.
        float pulse = 0.65f + 0.35f * (float) Math.sin(ageMs * 0.011d);
        int tintA = HoloState.clampByte(Math.round(34f * fade * pulse));
        int ringA = HoloState.clampByte(Math.round(230f * fade * pulse));
        int cornerA = HoloState.clampByte(Math.round(255f * fade));
        // Alpha goes in the top byte and the accent's own top byte is masked off.
        int tint = (tintA << 24) | (accentRgb & 0x00FFFFFF);
        int ring = (ringA << 24) | (accentRgb & 0x00FFFFFF);
        int bright = (cornerA << 24) | (brightenRgb(accentRgb) & 0x00FFFFFF);
        // Face wash over the slot interior.
        sink.fill(sx, sy, sx + 16, sy + 16, tint);
        // 2px square ring just outside the slot.
        sink.fill(sx - 2, sy - 2, sx + 18, sy, ring);
        sink.fill(sx - 2, sy + 16, sx + 18, sy + 18, ring);
        sink.fill(sx - 2, sy, sx, sy + 16, ring);
        sink.fill(sx + 16, sy, sx + 18, sy + 16, ring);
        // Bright corner ticks.
        sink.fill(sx - 3, sy - 3, sx + 2, sy - 2, bright);
        sink.fill(sx - 3, sy - 3, sx - 2, sy + 2, bright);
        sink.fill(sx + 14, sy - 3, sx + 19, sy - 2, bright);
        sink.fill(sx + 18, sy - 3, sx + 19, sy + 2, bright);
        sink.fill(sx - 3, sy + 18, sx + 2, sy + 19, bright);
        sink.fill(sx - 3, sy + 14, sx - 2, sy + 19, bright);
        sink.fill(sx + 14, sy + 18, sx + 19, sy + 19, bright);
        sink.fill(sx + 18, sy + 14, sx + 19, sy + 19, bright);
        // Expanding echo ring in the first 650 ms.
        if (ageMs < 650L) {
            float t = ageMs / 650f;
            // expand grows from 0 to 7 units; at 325 ms t is 0.5, so expand is Math.round(3.5) = 4
            // and the ripple alpha is round(95 * fade).
            int expand = Math.round(t * 7f);
            int rAlpha = HoloState.clampByte(Math.round((1f - t) * 190f * fade));
            int ripple = (rAlpha << 24) | (bright & 0x00FFFFFF);
            int x0 = sx - 2 - expand;
            int y0 = sy - 2 - expand;
            int x1 = sx + 18 + expand;
            int y1 = sy + 18 + expand;
            // Four 1-unit edges outline the grown rectangle without filling it.
            sink.fill(x0, y0, x1, y0 + 1, ripple);
            sink.fill(x0, y1 - 1, x1, y1, ripple);
            sink.fill(x0, y0 + 1, x0 + 1, y1 - 1, ripple);
            sink.fill(x1 - 1, y0 + 1, x1, y1 - 1, ripple);
        }
    }

    /** Framed panel behind the ping banner text, with an accent top edge, fading like the slot ring. */
    public static void drawBannerBox(RectIntSink sink, int x, int y, int w, int h, int accentRgb, long ageMs) {
        if (sink == null || ageMs < 0L || ageMs >= 4000L) {
            return;
        }
        float fade = 1.0f;
        long remain = 4000L - ageMs;
        if (remain < 600L) {
            fade = Math.max(0f, remain / 600f);
        }
        // Background and border share the same fade, so the whole box vanishes together with the
        // slot ring.
        int bgA = HoloState.clampByte(Math.round(216f * fade));
        int borderA = HoloState.clampByte(Math.round(235f * fade));
        int bg = (bgA << 24) | 0x10141D;
        int accent = (borderA << 24) | (accentRgb & 0x00FFFFFF);
        int dimOutline = (HoloState.clampByte(Math.round(130f * fade)) << 24) | (accentRgb & 0x00FFFFFF);
        sink.fill(x, y, x + w, y + h, bg);
        // The top two rows use the accent at full border alpha; the side edges start at y + 2 so
        // they do not overlap that band.
        sink.fill(x, y, x + w, y + 2, accent);
        sink.fill(x, y + h - 1, x + w, y + h, dimOutline);
        sink.fill(x, y + 2, x + 1, y + h - 1, dimOutline);
        sink.fill(x + w - 1, y + 2, x + w, y + h - 1, dimOutline);
    }

    /** ARGB text color whose alpha fades over the last 600 ms (never below 8); RGB is unchanged. */
    public static int fadeTextColor(int rgb, long ageMs) {
        // There is no age guard here: any age of 4000 ms or more gives fade 0 and the floor alpha
        // 8; e.g. age 3850 gives fade 0.25 and alpha 64.
        long remain = 4000L - ageMs;
        float fade = remain < 600L ? Math.max(0f, remain / 600f) : 1.0f;
        int a = Math.max(8, HoloState.clampByte(Math.round(255f * fade)));
        return (a << 24) | (rgb & 0x00FFFFFF);
    }

    /** Banner rectangle {@code {x, y, w, h}} centered above the container and kept on screen. */
    public static int[] bannerGeometry(AbstractContainerScreen<?> screen, int textWidth) {
        int[] bounds = containerBounds(screen);
        // Width is the text plus 18 units of padding, at least 96; height is fixed at 16.
        int w = Math.max(96, textWidth + 18);
        int h = 16;
        int centerX = bounds[0] + bounds[2] / 2;
        // Kept 4 units inside both screen edges; if the banner is wider than the screen, Math.max
        // applies last, so the left margin wins.
        int x = Math.max(4, Math.min(screen.width - w - 4, centerX - w / 2));
        // Placed 4 units above the container top, but never above y 4.
        int y = Math.max(4, bounds[1] - h - 4);
        return new int[]{x, y, w, h};
    }

    /** Estimate the GUI size from the furthest slot positions, never smaller than 176x166. */
    private static int[] estimateSizeFromSlots(AbstractContainerMenu menu) {
        if (menu == null || menu.slots.isEmpty()) {
            return new int[]{176, 166};
        }
        // Example: the furthest slot at x 152 and y 142 gives width max(176, 177) = 177 and height
        // max(166, 167) = 167.
        int maxX = 0;
        int maxY = 0;
        for (int i = 0; i < menu.slots.size(); i++) {
            Slot s = menu.slots.get(i);
            if (s != null) {
                maxX = Math.max(maxX, s.x);
                maxY = Math.max(maxY, s.y);
            }
        }
        int w = Math.max(176, maxX + 18 + 7);
        int h = Math.max(166, maxY + 18 + 7);
        return new int[]{w, h};
    }

    /**
     * Immutable bundle of the reflected position and size handles, built once by
     * resolveBoundsFields.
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
     * Looks up the fields by name first, walking from AbstractContainerScreen up to but not
     * including Screen, and keeps the first non-static int match for each name.
     */
    private static BoundsFields resolveBoundsFields() {
        Field left = null;
        Field top = null;
        Field w = null;
        Field h = null;
        for (Class<?> cls = AbstractContainerScreen.class;
             cls != null && cls != Screen.class;
             cls = cls.getSuperclass()) {
            for (Field f : cls.getDeclaredFields()) {
                if (f.getType() != int.class || Modifier.isStatic(f.getModifiers())) {
                    continue;
                }
                String name = f.getName();
                if ("leftPos".equals(name) && left == null) {
                    // Made accessible here, once, so later reads in readIntField need no further
                    // setup.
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
            // Positional fallback when names don't resolve: the non-static, non-final,
            // protected/public int fields are assumed in declaration order (imageWidth, imageHeight,
            // title/inventory label offsets, then leftPos and topPos).
            List<Field> ints = new ArrayList<>();
            for (Field f : AbstractContainerScreen.class.getDeclaredFields()) {
                int mod = f.getModifiers();
                if (f.getType() == int.class && !Modifier.isStatic(mod)
                        && (Modifier.isProtected(mod) || Modifier.isPublic(mod))
                        && !Modifier.isFinal(mod)) {
                    f.setAccessible(true);
                    ints.add(f);
                }
            }
            // With eight or more candidates, positions 0, 1, 6 and 7 fill whichever handles are
            // still missing; with exactly six, only positions 4 and 5 are used; any other count
            // leaves the missing handles null.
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

    /**
     * Integer.MIN_VALUE doubles as the failure value that containerBounds checks for.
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
     * Read the four {@link ContainerData} ints of a furnace-family menu: [litTime, litDuration,
     * cookProgress, cookTotal]. Output = [cookProgress 0..255, fuel-remaining 0..255]; when the
     * burn duration is unknown but fuel is lit, the fuel value is 180. Never throws; a missing field
     * yields {0,0}.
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
            // Fewer than four values cannot be decoded, so the result is zeros.
            if (data.getCount() < 4) {
                return new int[]{0, 0};
            }
            // Negative values are raised to 0 before scaling, so both outputs stay within 0..255.
            int litTime = Math.max(0, data.get(0));
            int litDuration = Math.max(0, data.get(1));
            int cookProgress = Math.max(0, data.get(2));
            int cookTotal = Math.max(0, data.get(3));
            // Example: cookProgress 100 of cookTotal 200 gives round(127.5) = 128; litTime 800 of
            // litDuration 1600 also gives 128.
            int progress = cookTotal > 0 ? HoloState.clampByte(Math.round(cookProgress * 255f / cookTotal)) : 0;
            int burn = litDuration > 0 ? HoloState.clampByte(Math.round(litTime * 255f / litDuration))
                    : (litTime > 0 ? 180 : 0);
            return new int[]{progress, burn};
        } catch (ReflectiveOperationException ignored) {
            return new int[]{0, 0};
        }
    }

    /** First declared {@link AbstractFurnaceMenu} field whose type is a {@link ContainerData}, or null. */
    private static Field findFurnaceDataField() {
        for (Field f : AbstractFurnaceMenu.class.getDeclaredFields()) {
            if (ContainerData.class.isAssignableFrom(f.getType())) {
                // Made accessible once here, so readFurnaceData can read the field on every
                // capture without further setup.
                f.setAccessible(true);
                return f;
            }
        }
        return null;
    }
}
