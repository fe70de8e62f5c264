/*
 * Builds a compact projection of the local player's open screen: a layout kind, per-slot item
 * states, a normalized cursor position, a click pulse counter and two small extra values. It also
 * draws the ping highlights and banners that go with that projection. capture reads the open
 * screen on every call. For container screens it classifies the menu, encodes its slots, maps the
 * mouse into the slot area and reads furnace or result-slot flags; for any other screen it falls
 * back to a layout derived from the player's status. Container position and size come from
 * AbstractContainerScreen fields found by reflection once at class load, with estimates when they
 * cannot be read. The draw helpers share a 4000 ms lifetime with a 600 ms fade-out and emit every
 * shape as a rectangle through RectIntSink.
 */
package com.peltatix.playerstatuses.b.forge_1_21_1.client;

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
     * Receives one filled rectangle as left, top, right and bottom edges plus an ARGB colour, so
     * the draw methods stay independent of any particular renderer.
     */
    public interface RectIntSink { void fill(int l, int t, int r, int b, int argb); }

    /**
     * Resolved once when the class loads; if AbstractFurnaceMenu declares no ContainerData field
     * this stays null and readFurnaceData always reports zeros.
     */
    private static final Field FURNACE_DATA_FIELD = findFurnaceDataField();
    private static final BoundsFields BOUNDS_FIELDS = resolveBoundsFields();
    /**
     * Edge-detection state shared by every capture call: the sequence advances once per press, on
     * the transition from released to pressed, not on every call while a button is held.
     */
    private static boolean lastMouseDown;
    private static int localPulseSeq;

    private HoloCapture() {}

    /**
     * Clears the edge detector so that a button already held at the next capture counts as a new
     * press, and restarts the sequence at zero.
     */
    public static void resetPulse() { lastMouseDown = false; localPulseSeq = 0; }

    /**
     * Returns the sanitized description id of the main-hand item, or an empty string for a null
     * player or an empty hand.
     */
    public static String heldGhostHint(LocalPlayer player) {
        if (player == null) return "";
        ItemStack held = player.getMainHandItem();
        return held == null || held.isEmpty() ? "" : HoloState.sanitizeDescId(held.getItem().getDescriptionId());
    }

    public static HoloState.Projection capture(Minecraft mc, PlayerStatus own, boolean includeSlots) {
        if (mc == null || mc.player == null || own == null) return HoloState.Projection.EMPTY;
        Screen screen = ClientAccess.screen(mc);
        // A press only counts while some screen is open, so clicks made with no screen open never
        // advance the pulse.
        boolean mouseDown = screen != null && mc.mouseHandler != null && (mc.mouseHandler.isLeftPressed() || mc.mouseHandler.isRightPressed());
        // Masked to 16 bits, so the value after 0xFFFF wraps to 0.
        if (mouseDown && !lastMouseDown) localPulseSeq = (localPulseSeq + 1) & 0xFFFF;
        lastMouseDown = mouseDown;
        if (screen instanceof AbstractContainerScreen<?> acs) {
            AbstractContainerMenu menu = acs.getMenu();
            if (menu == null) return HoloState.Projection.EMPTY;
            HoloState.LayoutKind layout = detectContainerLayout(menu, own);
            if (layout.isNone()) return HoloState.Projection.EMPTY;
            int[] bounds = containerBounds(acs);
            int maxSlot = HoloGeometry.maxInteractiveSlot(layout);
            // Slot count is capped by the layout's interactive range, the menu size and 54. For
            // example, maxSlot 26 on a 63-slot menu gives min(27, min(54, 63)) = 27, and a
            // negative maxSlot gives 0.
            int slotLimit = Math.min(Math.max(0, maxSlot + 1), Math.min(54, menu.slots.size()));
            // When includeSlots is false the array is empty, but layout, cursor, pulse and the
            // extra values are still filled in.
            byte[] slots = includeSlots && maxSlot >= 0 && slotLimit > 0 ? new byte[slotLimit] : new byte[0];
            for (int i = 0; i < slots.length; i++) {
                Slot slot = menu.slots.get(i);
                ItemStack stack = slot == null ? ItemStack.EMPTY : slot.getItem();
                slots[i] = (byte) encodeSlotState(slot, stack);
            }
            float[] uv = computeContainerCursorUv(mc, acs, menu, bounds, maxSlot);
            int progress = 0, aux = 0;
            // Furnace menus report cook progress and burn level, each scaled to 0–255. Crafting
            // flags whether slot 0 holds an item, and anvil and trading flag slot 2.
            if (menu instanceof AbstractFurnaceMenu) {
                int[] furnace = readFurnaceData((AbstractFurnaceMenu) (Object) menu);
                progress = furnace[0];
                aux = furnace[1];
            } else if (layout == HoloState.LayoutKind.CRAFTING) {
                aux = hasItem(menu, 0) ? 1 : 0;
            } else if (layout == HoloState.LayoutKind.ANVIL || layout == HoloState.LayoutKind.TRADING) {
                aux = hasItem(menu, 2) ? 1 : 0;
            }
            return new HoloState.Projection(layout, slots, uv[0], uv[1], localPulseSeq, progress, aux);
        }
        // Reached for any non-container screen or when no screen is open. With no screen the
        // cursor stays at the centre, 0.5 and 0.5.
        HoloState.LayoutKind fallback = HoloState.LayoutKind.defaultFor(own);
        if (fallback.isNone()) return HoloState.Projection.EMPTY;
        float u = 0.5f, v = 0.5f;
        if (screen != null && mc.mouseHandler != null && mc.getWindow() != null) {
            // Window pixels are converted to screen units and then divided by the screen size,
            // giving a fraction of the screen. For example, a mouse at x 960 in a 1920-wide window
            // over a 480-wide screen gives mx 240 and u 0.5. The max(1, …) guards keep a
            // zero-sized window or screen from dividing by zero.
            double mx = mc.mouseHandler.xpos() * Math.max(1, screen.width) / Math.max(1, mc.getWindow().getScreenWidth());
            double my = mc.mouseHandler.ypos() * Math.max(1, screen.height) / Math.max(1, mc.getWindow().getScreenHeight());
            u = HoloState.clamp01((float) (mx / Math.max(1, screen.width)));
            v = HoloState.clamp01((float) (my / Math.max(1, screen.height)));
        }
        // The extra value is 1 only for the typing layout while the player's activity is COMMAND.
        int aux = fallback == HoloState.LayoutKind.TYPING && own.activity() == Activity.COMMAND ? 1 : 0;
        return new HoloState.Projection(fallback, new byte[0], u, v, localPulseSeq, 0, aux);
    }

    /**
     * Checks run in order and the first match wins. Chest menus with 80 or more slots map to the
     * larger chest layout. Unrecognized menus use the status-derived layout, or GENERIC_PANEL when
     * that layout is none.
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

    /**
     * Codes: 0 empty, 3 enchanted (checked before fullness), 4 a stackable stack at its slot's
     * limit, 1 a stackable item that cannot be damaged and is undamaged, 2 anything else. A null
     * slot assumes a limit of 64. For example, 64 of a 64-limit item gives 4, 10 of it gives 1,
     * and a sword gives 2.
     */
    private static int encodeSlotState(Slot slot, ItemStack stack) {
        if (stack == null || stack.isEmpty()) return 0;
        if (stack.isEnchanted()) return 3;
        int maxStack = slot == null ? 64 : slot.getMaxStackSize(stack);
        if (stack.isStackable() && maxStack > 1 && stack.getCount() >= maxStack) return 4;
        return !stack.isDamageableItem() && !stack.isDamaged() && stack.isStackable() ? 1 : 2;
    }

    /**
     * Starts from the container rectangle. When at least two interactive slots exist, it narrows
     * to their bounding box, with each slot 16 px and 8 px padding on every side. For example,
     * with left 100 and slots spanning x 8 to 168, x0 is 100 and x1 is 276, so a mouse at 188
     * gives u = 88 / 176 = 0.5. Out-of-range results are clamped to 0..1.
     */
    private static float[] computeContainerCursorUv(Minecraft mc, AbstractContainerScreen<?> screen, AbstractContainerMenu menu, int[] bounds, int maxInteractive) {
        if (mc.mouseHandler == null || mc.getWindow() == null) return new float[] {0.5f, 0.5f};
        double mx = mc.mouseHandler.xpos() * Math.max(1, screen.width) / Math.max(1, mc.getWindow().getScreenWidth());
        double my = mc.mouseHandler.ypos() * Math.max(1, screen.height) / Math.max(1, mc.getWindow().getScreenHeight());
        double x0 = bounds[0], y0 = bounds[1];
        double x1 = x0 + Math.max(1, bounds[2]), y1 = y0 + Math.max(1, bounds[3]);
        if (maxInteractive >= 1 && !menu.slots.isEmpty()) {
            int limit = Math.min(maxInteractive + 1, menu.slots.size());
            int minSx = Integer.MAX_VALUE, minSy = Integer.MAX_VALUE, maxSx = Integer.MIN_VALUE, maxSy = Integer.MIN_VALUE, count = 0;
            for (int i = 0; i < limit; i++) {
                Slot slot = menu.slots.get(i);
                if (slot == null) continue;
                minSx = Math.min(minSx, slot.x);
                minSy = Math.min(minSy, slot.y);
                maxSx = Math.max(maxSx, slot.x + 16);
                maxSy = Math.max(maxSy, slot.y + 16);
                count++;
            }
            // A single slot, or slots with no spread, keep the full container rectangle instead of
            // a padded one-slot box.
            if (count >= 2 && maxSx > minSx && maxSy > minSy) {
                x0 = bounds[0] + minSx - 8.0;
                y0 = bounds[1] + minSy - 8.0;
                x1 = bounds[0] + maxSx + 8.0;
                y1 = bounds[1] + maxSy + 8.0;
            }
        }
        return new float[] {
            HoloState.clamp01((float) ((mx - x0) / Math.max(1.0, x1 - x0))),
            HoloState.clamp01((float) ((my - y0) / Math.max(1.0, y1 - y0)))
        };
    }

    /**
     * Returns left, top, width and height, with a fixed 176 by 166 at the origin for a null
     * screen. Width or height that is unreadable or not positive is estimated from the slots. Left
     * and top fall back to centring only when unreadable, so a real value of 0 is kept.
     */
    public static int[] containerBounds(AbstractContainerScreen<?> screen) {
        if (screen == null) return new int[] { 0, 0, 176, 166 };
        int width = readIntField(BOUNDS_FIELDS.imageWidth, screen);
        int height = readIntField(BOUNDS_FIELDS.imageHeight, screen);
        if (width <= 0 || height <= 0) {
            int[] slotExtent = estimateSizeFromSlots(screen.getMenu());
            if (width <= 0) width = slotExtent[0];
            if (height <= 0) height = slotExtent[1];
        }
        int left = readIntField(BOUNDS_FIELDS.leftPos, screen);
        int top = readIntField(BOUNDS_FIELDS.topPos, screen);
        if (left == Integer.MIN_VALUE) left = (screen.width - width) / 2;
        if (top == Integer.MIN_VALUE) top = (screen.height - height) / 2;
        return new int[] { left, top, width, height };
    }

    /**
     * Gives the slot's top-left corner in screen coordinates, or null when the index lies outside
     * the menu or beyond the layout's interactive limit. PlayerStatus.NONE is used, so the result
     * depends only on the menu and on what defaultFor returns for NONE.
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
        return new int[] { bounds[0] + slot.x, bounds[1] + slot.y };
    }

    /**
     * A knock uses the knock text with only the sender's name; every other action also names the
     * ghost item's description id.
     */
    public static Component pingBannerComponent(Minecraft mc, HoloState.Event event) {
        String senderName = ClientSide.playerName(mc, event.sender());
        if (event.action() == HoloState.Action.KNOCK_AFK) return StatusText.holoKnockReceived(senderName);
        return StatusText.holoPingBanner(senderName, event.ghostItemDescId());
    }

    /**
     * The banner is at least 96 wide, otherwise text width plus 18, and is centred over the
     * container but kept 4 px inside the screen edges. It sits 4 px above the container, never
     * higher than y 4. For example, text 100 gives w 118, and a container at left 150 and width
     * 176 gives centre 238 and x 179.
     */
    public static int[] bannerGeometry(AbstractContainerScreen<?> screen, int textWidth) {
        int[] bounds = containerBounds(screen);
        int w = Math.max(96, textWidth + 18);
        int h = 16;
        int centerX = bounds[0] + bounds[2] / 2;
        int x = Math.max(4, Math.min(screen.width - w - 4, centerX - w / 2));
        int y = Math.max(4, bounds[1] - h - 4);
        return new int[] { x, y, w, h };
    }

    /**
     * Draws nothing outside ages 0 to 3999 ms. Fade stays 1 until the last 600 ms and then falls
     * linearly; age 3700 leaves 300 ms and gives fade 0.5. The pulse swings between 0.3 and 1.0,
     * dimming the tint and ring but not the corners.
     */
    public static void drawSlotPingRects(RectIntSink sink, int sx, int sy, int accentRgb, long ageMs) {
        if (sink == null || ageMs < 0 || ageMs >= 4_000) return;
        float fade = 1f;
        long remain = 4_000L - ageMs;
        if (remain < 600) fade = Math.max(0f, remain / 600f);
        float pulse = 0.65f + 0.35f * (float) Math.sin(ageMs * 0.011);
        int tintAlpha = HoloState.clampByte(Math.round(34 * fade * pulse));
        int ringAlpha = HoloState.clampByte(Math.round(230 * fade * pulse));
        int cornerAlpha = HoloState.clampByte(Math.round(255 * fade));
        int tint = (tintAlpha << 24) | (accentRgb & 0x00FFFFFF);
        int ring = (ringAlpha << 24) | (accentRgb & 0x00FFFFFF);
        int bright = (cornerAlpha << 24) | brightenRgb(accentRgb);
        // Layers in order: a tint over the 16 by 16 slot, a 2 px ring around it, then brightened
        // corner brackets 5 px long that sit 1 px outside the ring.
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
        // For the first 650 ms a 1 px ripple grows outward by up to 7 px while its alpha falls
        // from 190 to 0. At 325 ms, t is 0.5, expand is round(3.5) = 4 and alpha is 95.
        if (ageMs < 650) {
            float t = ageMs / 650f;
            int expand = Math.round(t * 7);
            int rAlpha = HoloState.clampByte(Math.round((1f - t) * 190 * fade));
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
     * Uses the same lifetime and fade as the slot ping. It draws a dark background, a 2 px top
     * edge in full-strength accent, and the other three sides 1 px wide in a dimmer accent.
     */
    public static void drawBannerBox(RectIntSink sink, int x, int y, int w, int h, int accentRgb, long ageMs) {
        if (sink == null || ageMs < 0 || ageMs >= 4_000) return;
        float fade = 1f;
        long remain = 4_000L - ageMs;
        if (remain < 600) fade = Math.max(0f, remain / 600f);
        int bgAlpha = HoloState.clampByte(Math.round(216 * fade));
        int borderAlpha = HoloState.clampByte(Math.round(235 * fade));
        int bg = (bgAlpha << 24) | 0x0010141D;
        int accent = (borderAlpha << 24) | (accentRgb & 0x00FFFFFF);
        int dimBorder = (HoloState.clampByte(Math.round(130 * fade)) << 24) | (accentRgb & 0x00FFFFFF);
        sink.fill(x, y, x + w, y + h, bg);
        sink.fill(x, y, x + w, y + 2, accent);
        sink.fill(x, y + h - 1, x + w, y + h, dimBorder);
        sink.fill(x, y + 2, x + 1, y + h - 1, dimBorder);
        sink.fill(x + w - 1, y + 2, x + w, y + h - 1, dimBorder);
    }

    /**
     * Uses the same fade curve but checks no lifetime, and alpha never drops below 8. Ages at or
     * past 4000 give fade 0 and alpha 8.
     */
    public static int fadeTextColor(int rgb, long ageMs) {
        long remain = 4_000L - ageMs;
        float fade = remain < 600 ? Math.max(0f, remain / 600f) : 1f;
        int a = Math.max(8, HoloState.clampByte(Math.round(255 * fade)));
        return (a << 24) | (rgb & 0x00FFFFFF);
    }

    /**
     * Adds 55 to each channel, capped at 255, and drops alpha. For example, 0x3080FF becomes
     * 0x67B7FF.
     */
    private static int brightenRgb(int rgb) {
        int r = Math.min(255, ((rgb >>> 16) & 0xFF) + 55);
        int g = Math.min(255, ((rgb >>> 8) & 0xFF) + 55);
        int b = Math.min(255, (rgb & 0xFF) + 55);
        return (r << 16) | (g << 8) | b;
    }

    /**
     * Takes the largest slot x and y plus 18 and 7, never less than 176 by 166. For example, a
     * largest x of 152 gives width 177.
     */
    private static int[] estimateSizeFromSlots(AbstractContainerMenu menu) {
        if (menu == null || menu.slots.isEmpty()) return new int[] { 176, 166 };
        int maxX = 0, maxY = 0;
        for (int i = 0; i < menu.slots.size(); i++) {
            Slot s = menu.slots.get(i);
            if (s == null) continue;
            maxX = Math.max(maxX, s.x);
            maxY = Math.max(maxY, s.y);
        }
        int w = Math.max(176, maxX + 18 + 7);
        int h = Math.max(166, maxY + 18 + 7);
        return new int[] { w, h };
    }

    /**
     * Integer.MIN_VALUE marks an unreadable or missing field, and containerBounds tests for
     * exactly that value.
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
     * Reads four values, named here lit time, lit duration, cook progress and cook total, and
     * scales each pair to 0–255. For example, cook 100 of 200 gives round(127.5) = 128. A burn
     * with zero duration but positive lit time reports 180.
     */
    private static int[] readFurnaceData(AbstractFurnaceMenu menu) {
        if (FURNACE_DATA_FIELD == null || menu == null) return new int[] { 0, 0 };
        try {
            Object obj = FURNACE_DATA_FIELD.get(menu);
            if (!(obj instanceof ContainerData data) || data.getCount() < 4) return new int[] { 0, 0 };
            int litTime = Math.max(0, data.get(0));
            int litDuration = Math.max(0, data.get(1));
            int cookProgress = Math.max(0, data.get(2));
            int cookTotal = Math.max(0, data.get(3));
            int progress = cookTotal > 0 ? HoloState.clampByte(Math.round(cookProgress * 255f / cookTotal)) : 0;
            int burn = litDuration > 0 ? HoloState.clampByte(Math.round(litTime * 255f / litDuration)) : (litTime > 0 ? 180 : 0);
            return new int[] { progress, burn };
        } catch (ReflectiveOperationException ignored) {
            return new int[] { 0, 0 };
        }
    }

    /**
     * Takes the first declared field whose type is ContainerData or a subtype and makes it
     * accessible.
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
     * Any of the four fields may be null, in which case readIntField returns the unreadable marker
     * for it.
     */
    private static final class BoundsFields {
        final Field leftPos, topPos, imageWidth, imageHeight;
        BoundsFields(Field leftPos, Field topPos, Field imageWidth, Field imageHeight) {
            this.leftPos = leftPos;
            this.topPos = topPos;
            this.imageWidth = imageWidth;
            this.imageHeight = imageHeight;
        }
    }

    /**
     * Walks from AbstractContainerScreen up to but not including Screen, keeping the first
     * non-static int field found for each name.
     */
    private static BoundsFields resolveBoundsFields() {
        Field left = null, top = null, w = null, h = null;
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
        // Names not found (e.g. obfuscated runtime): fall back to declaration order of the non-final int fields.
        if (left == null || top == null || w == null || h == null) {
            // Positional fallback: collects the non-static, non-final, protected or public int
            // fields of AbstractContainerScreen in getDeclaredFields order. With 8 or more,
            // indexes 0 and 1 become width and height and 6 and 7 become left and top. With
            // exactly 6, only left and top are filled, from 4 and 5. Any other count leaves the
            // missing fields null.
            List<Field> ints = new ArrayList<>();
            for (Field f : AbstractContainerScreen.class.getDeclaredFields()) {
                int mod = f.getModifiers();
                if (f.getType() != int.class || Modifier.isStatic(mod)) continue;
                if (!(Modifier.isProtected(mod) || Modifier.isPublic(mod)) || Modifier.isFinal(mod)) continue;
                f.setAccessible(true);
                ints.add(f);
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
