/*
 * Builds a compact snapshot of what the local player has open (a layout kind, one byte per shown
 * slot, a normalized cursor position, a click pulse counter and two progress values) and supplies
 * the geometry and fade math for drawing ping highlights and banners over a container screen.
 * capture() is the entry point: it classifies the open menu, encodes the slots, maps the mouse
 * into the container area and reads furnace data through a reflected field. Container bounds come
 * from reflected screen fields resolved once at class load, with estimates when those fields
 * cannot be read. The pulse state is static and shared across calls, so resetPulse() restarts both
 * the counter and the press-edge tracking.
 */
package com.peltatix.playerstatuses.b.neoforge_1_21_10.client;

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
 * 1.21.10 adapter that captures the local player's open screen as a holographic projection.
 */
public final class HoloCapture {

    /**
     * Resolved once at class load and null when no field of the furnace menu holds a
     * ContainerData, in which case readFurnaceData returns zeros.
     */
    private static final Field FURNACE_DATA_FIELD = findFurnaceDataField();
    /**
     * Each field inside may be null on its own; readIntField then yields Integer.MIN_VALUE, and
     * containerBounds falls back to estimating the size or centring the box.
     */
    private static final BoundsFields BOUNDS_FIELDS = resolveBoundsFields();
    /**
     * Mouse state seen by the previous capture, kept so that only press edges are counted.
     */
    private static boolean lastMouseDown;
    /**
     * Bumped once per press edge and wrapped to 16 bits, so 65535 + 1 becomes 0.
     */
    private static int localPulseSeq;

    private HoloCapture() {
    }

    /**
     * Receives one rectangle as two corners plus a packed ARGB colour; the drawing helpers call it
     * once per rectangle and leave the actual drawing to the caller.
     */
    public interface RectIntSink {
        void fill(int x0, int y0, int x1, int y1, int argb);
    }

    /**
     * After this, a button that is still held counts as a new press on the next capture, and the
     * sequence restarts at zero.
     */
    public static void resetPulse() {
        lastMouseDown = false;
        localPulseSeq = 0;
    }

    /**
     * Returns an empty string for no player or an empty main hand; otherwise it returns the held
     * item's description id passed through HoloState.sanitizeDescId.
     */
    public static String heldGhostHint(LocalPlayer lp) {
        if (lp == null) return "";
        ItemStack stack = lp.getMainHandItem();
        if (stack == null || stack.isEmpty()) return "";
        return HoloState.sanitizeDescId(stack.getItem().getDescriptionId());
    }

    public static HoloState.Projection capture(Minecraft mc, PlayerStatus own, boolean includeSlots) {
        // A missing client, player or status returns EMPTY before the pulse logic runs, so the
        // counter does not advance on such calls.
        if (mc == null || mc.player == null || own == null) return HoloState.Projection.EMPTY;

        Screen screen = ClientAccess.screen(mc);
        // Presses count only while a screen is open; with no screen mouseDown is false, which also
        // re-arms the edge detection.
        boolean mouseDown = screen != null
                && mc.mouseHandler != null
                && (mc.mouseHandler.isLeftPressed() || mc.mouseHandler.isRightPressed());
        // Rising edge only: holding a button across many captures bumps the counter once.
        if (mouseDown && !lastMouseDown) localPulseSeq = (localPulseSeq + 1) & 0xFFFF;
        lastMouseDown = mouseDown;

        if (screen instanceof AbstractContainerScreen<?> cs) {
            AbstractContainerMenu menu = cs.getMenu();
            if (menu == null) return HoloState.Projection.EMPTY;
            HoloState.LayoutKind layout = detectContainerLayout(menu, own);
            if (layout.isNone()) return HoloState.Projection.EMPTY;

            int[] bounds = containerBounds(cs);
            int limit = HoloGeometry.maxInteractiveSlot(layout);
            // Capped by the layout's highest interactive index plus one, by 54 and by the menu's
            // real slot count, and a negative limit gives 0; e.g. limit 26 on a 63-slot menu gives
            // min(27, min(54, 63)) = 27.
            int slotCount = Math.min(Math.max(0, limit + 1), Math.min(54, menu.slots.size()));
            // When slots are not requested an empty array is sent, but the layout, cursor and
            // progress values are still filled in.
            byte[] slots = includeSlots && limit >= 0 && slotCount > 0
                    ? new byte[slotCount]
                    : new byte[0];
            for (int i = 0; i < slots.length; i++) {
                Slot slot = menu.slots.get(i);
                ItemStack stack = slot == null ? ItemStack.EMPTY : slot.getItem();
                slots[i] = (byte) encodeSlotState(slot, stack);
            }

            float[] uv = computeContainerCursorUv(mc, cs, menu, bounds, limit);
            int progress = 0;
            int progressAux = 0;
            // Progress values depend on the menu. A furnace yields cook and burn scaled to 0–255.
            // Crafting flags an item in slot 0, and anvil and trading flag one in slot 2. Every
            // other menu leaves both at 0.
            if (menu instanceof AbstractFurnaceMenu fm) {
                int[] values = readFurnaceData(fm);
                progress = values[0];
                progressAux = values[1];
            } else if (layout == HoloState.LayoutKind.CRAFTING) {
                progressAux = hasItem(menu, 0) ? 1 : 0;
            } else if (layout == HoloState.LayoutKind.ANVIL || layout == HoloState.LayoutKind.TRADING) {
                progressAux = hasItem(menu, 2) ? 1 : 0;
            }
            return new HoloState.Projection(layout, slots, uv[0], uv[1], localPulseSeq, progress, progressAux);
        }

        // Reached for a non-container screen or no screen at all; the layout then comes from the
        // player's status, and a none layout yields EMPTY.
        HoloState.LayoutKind layout = HoloState.LayoutKind.defaultFor(own);
        if (layout.isNone()) return HoloState.Projection.EMPTY;
        float u = 0.5f;
        float v = 0.5f;
        // Scales window-pixel mouse coordinates to GUI coordinates and then divides by the GUI
        // size, so u and v are the cursor's fraction across the screen; e.g. xpos 960 in a
        // 1920-wide window gives 0.5 at any GUI scale, and without a screen the centre is kept.
        if (screen != null && mc.mouseHandler != null && mc.getWindow() != null) {
            double sx = mc.mouseHandler.xpos() * Math.max(1, screen.width)
                    / Math.max(1, mc.getWindow().getScreenWidth());
            double sy = mc.mouseHandler.ypos() * Math.max(1, screen.height)
                    / Math.max(1, mc.getWindow().getScreenHeight());
            u = HoloState.clamp01((float) (sx / Math.max(1, screen.width)));
            v = HoloState.clamp01((float) (sy / Math.max(1, screen.height)));
        }
        // progressAux is 1 only for the TYPING layout while the activity is COMMAND.
        int typing = layout == HoloState.LayoutKind.TYPING && own.activity() == Activity.COMMAND ? 1 : 0;
        return new HoloState.Projection(layout, new byte[0], u, v, localPulseSeq, 0, typing);
    }

    /**
     * Checks the menu class in order and returns the first match; unrecognized menus take the
     * player's default layout, or GENERIC_PANEL when that default is none.
     */
    private static HoloState.LayoutKind detectContainerLayout(AbstractContainerMenu menu, PlayerStatus own) {
        if (menu instanceof InventoryMenu) {
            return HoloState.LayoutKind.INVENTORY;
        }
        if (menu instanceof ChestMenu) {
            // The count includes the player's inventory slots: 5 or 6 chest rows give 81 or 90
            // slots and map to CONTAINER_54, while 1 to 4 rows give 72 or fewer and map to
            // CONTAINER_27.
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
        HoloState.LayoutKind fallback = HoloState.LayoutKind.defaultFor(own);
        return fallback.isNone() ? HoloState.LayoutKind.GENERIC_PANEL : fallback;
    }

    /**
     * Returns false for an out-of-range index, a null slot or an empty stack.
     */
    private static boolean hasItem(AbstractContainerMenu menu, int index) {
        if (index < 0 || index >= menu.slots.size()) return false;
        Slot slot = menu.slots.get(index);
        return slot != null && !slot.getItem().isEmpty();
    }

    /**
     * Codes are 0 for empty and 3 for enchanted, which is checked before fullness so a full
     * enchanted stack is still 3. Code 4 is a full stackable stack, 1 is a plain stackable
     * undamageable item, and 2 is everything else. For example, 64 stone in a 64-limit slot gives
     * 4, 10 stone gives 1 and a sword gives 2.
     */
    private static int encodeSlotState(Slot slot, ItemStack stack) {
        if (stack == null || stack.isEmpty()) return 0;
        if (stack.isEnchanted()) return 3;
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
     * Starts from the whole background box; when at least two interactive slots exist it narrows
     * to the slot area padded by 8 px, treating slots as 16 px squares placed relative to the
     * background's top-left corner.
     */
    private static float[] computeContainerCursorUv(Minecraft mc, AbstractContainerScreen<?> cs,
                                                    AbstractContainerMenu menu, int[] bounds, int maxInteractive) {
        if (mc.mouseHandler == null || mc.getWindow() == null) return new float[]{0.5f, 0.5f};
        double sx = mc.mouseHandler.xpos() * Math.max(1, cs.width)
                / Math.max(1, mc.getWindow().getScreenWidth());
        double sy = mc.mouseHandler.ypos() * Math.max(1, cs.height)
                / Math.max(1, mc.getWindow().getScreenHeight());

        double minX = bounds[0];
        double minY = bounds[1];
        double maxX = minX + Math.max(1, bounds[2]);
        double maxY = minY + Math.max(1, bounds[3]);
        // Trace: with left 100 and slot x from 8 to 152 + 16 = 168, the horizontal span is 100 to
        // 276, so a cursor at 188 gives u = 88 / 176 = 0.5.
        if (maxInteractive >= 1 && !menu.slots.isEmpty()) {
            int limit = Math.min(maxInteractive + 1, menu.slots.size());
            int minSlotX = Integer.MAX_VALUE;
            int minSlotY = Integer.MAX_VALUE;
            int maxSlotX = Integer.MIN_VALUE;
            int maxSlotY = Integer.MIN_VALUE;
            int inspected = 0;
            for (int i = 0; i < limit; i++) {
                Slot slot = menu.slots.get(i);
                if (slot == null) continue;
                inspected++;
                minSlotX = Math.min(minSlotX, slot.x);
                minSlotY = Math.min(minSlotY, slot.y);
                maxSlotX = Math.max(maxSlotX, slot.x + 16);
                maxSlotY = Math.max(maxSlotY, slot.y + 16);
            }
            // Needs two slots and a positive extent on both axes; otherwise the background box
            // stays in use.
            if (inspected >= 2 && maxSlotX > minSlotX && maxSlotY > minSlotY) {
                minX = bounds[0] + (double) minSlotX - 8.0;
                minY = bounds[1] + (double) minSlotY - 8.0;
                maxX = bounds[0] + (double) maxSlotX + 8.0;
                maxY = bounds[1] + (double) maxSlotY + 8.0;
            }
        }
        // The divisor is at least 1 and the result is clamped, so a cursor outside the box pins to
        // 0 or 1.
        float u = HoloState.clamp01((float) ((sx - minX) / Math.max(1.0, maxX - minX)));
        float v = HoloState.clamp01((float) ((sy - minY) / Math.max(1.0, maxY - minY)));
        return new float[]{u, v};
    }

    /** Screen-space bounds (left, top, width, height) of the container background. */
    public static int[] containerBounds(AbstractContainerScreen<?> cs) {
        // A null screen gives a 176x166 box at the origin.
        if (cs == null) return new int[]{0, 0, 176, 166};
        int imageWidth = readIntField(BOUNDS_FIELDS.imageWidth, cs);
        int imageHeight = readIntField(BOUNDS_FIELDS.imageHeight, cs);
        // A size field that is unreadable or not positive is replaced by the estimate from slot
        // positions.
        if (imageWidth <= 0 || imageHeight <= 0) {
            int[] estimated = estimateSizeFromSlots(cs.getMenu());
            if (imageWidth <= 0) imageWidth = estimated[0];
            if (imageHeight <= 0) imageHeight = estimated[1];
        }
        int leftPos = readIntField(BOUNDS_FIELDS.leftPos, cs);
        int topPos = readIntField(BOUNDS_FIELDS.topPos, cs);
        // MIN_VALUE marks an unreadable position, which is then centred; e.g. a screen 480 wide
        // with imageWidth 176 gives left 152.
        if (leftPos == Integer.MIN_VALUE) leftPos = (cs.width - imageWidth) / 2;
        if (topPos == Integer.MIN_VALUE) topPos = (cs.height - imageHeight) / 2;
        return new int[]{leftPos, topPos, imageWidth, imageHeight};
    }

    /**
     * Returns a slot's top-left corner in screen coordinates, or null for an index out of range,
     * past the layout's interactive limit or on a null slot; PlayerStatus.NONE decides the
     * fallback layout for unrecognized menus.
     */
    public static int[] slotScreenCoords(AbstractContainerScreen<?> cs, int holoSlotIndex) {
        if (cs == null || holoSlotIndex < 0) return null;
        AbstractContainerMenu menu = cs.getMenu();
        if (menu == null || holoSlotIndex >= menu.slots.size()) return null;
        HoloState.LayoutKind layout = detectContainerLayout(menu, PlayerStatus.NONE);
        int maxInteractive = HoloGeometry.maxInteractiveSlot(layout);
        if (maxInteractive < 0 || holoSlotIndex > maxInteractive) return null;
        Slot slot = menu.slots.get(holoSlotIndex);
        if (slot == null) return null;
        int[] bounds = containerBounds(cs);
        return new int[]{bounds[0] + slot.x, bounds[1] + slot.y};
    }

    /**
     * Knock events get the knock text; every other action gets the ping banner carrying the ghost
     * item id.
     */
    public static Component pingBannerComponent(Minecraft mc, HoloState.Event event) {
        String name = ClientSide.playerName(mc, event.sender());
        if (event.action() == HoloState.Action.KNOCK_AFK) {
            return StatusText.holoKnockReceived(name);
        }
        return StatusText.holoPingBanner(name, event.ghostItemDescId());
    }

    /**
     * Width is at least 96 px or the text width plus 18, centred over the container and kept 4 px
     * from the screen's right edge, with the left margin of 4 winning on narrow screens. The box
     * sits 4 px above the container but never above y = 4. E.g. text 100 px wide over a box at
     * left 152 and 176 wide gives width 118 and x 181.
     */
    public static int[] bannerGeometry(AbstractContainerScreen<?> cs, int textWidth) {
        int[] bounds = containerBounds(cs);
        int bannerWidth = Math.max(96, textWidth + 18);
        int bannerHeight = 16;
        int centerX = bounds[0] + bounds[2] / 2;
        int bannerX = Math.max(4, Math.min(cs.width - bannerWidth - 4, centerX - bannerWidth / 2));
        int bannerY = Math.max(4, bounds[1] - bannerHeight - 4);
        return new int[]{bannerX, bannerY, bannerWidth, bannerHeight};
    }

    /**
     * Full alpha until the last 600 ms of the 4000 ms window, then a linear fade floored at alpha
     * 8 so the text never fully disappears. For example, elapsed 3700 leaves 300, giving fade 0.5
     * and alpha 128. Elapsed past 4000 gives alpha 8.
     */
    public static int fadeTextColor(int rgb, long elapsed) {
        long remaining = 4000L - elapsed;
        float fade = remaining < 600L ? Math.max(0f, remaining / 600f) : 1f;
        int alpha = Math.max(8, HoloState.clampByte(Math.round(255f * fade)));
        return (alpha << 24) | (rgb & 0x00FFFFFF);
    }

    /**
     * Nothing is drawn for negative elapsed values or from 4000 ms onward.
     */
    public static void drawSlotPingRects(RectIntSink sink, int sx, int sy, int rgb, long elapsed) {
        if (sink == null || elapsed < 0L || elapsed >= 4000L) return;
        float fade = 1f;
        long remaining = 4000L - elapsed;
        if (remaining < 600L) fade = Math.max(0f, remaining / 600f);
        // Swings between 0.3 and 1.0 and scales the tint and ring alphas but not the corners.
        float pulse = 0.65f + 0.35f * (float) Math.sin(elapsed * 0.011);

        int tintAlpha = HoloState.clampByte(Math.round(34f * fade * pulse));
        int ringAlpha = HoloState.clampByte(Math.round(230f * fade * pulse));
        int cornerAlpha = HoloState.clampByte(Math.round(255f * fade));
        int tint = (tintAlpha << 24) | (rgb & 0x00FFFFFF);
        int ring = (ringAlpha << 24) | (rgb & 0x00FFFFFF);
        int corner = (cornerAlpha << 24) | brightenRgb(rgb);

        // The tint covers the 16x16 slot, and the four strips that follow form a 2 px frame from
        // sx-2 to sx+18.
        sink.fill(sx, sy, sx + 16, sy + 16, tint);
        sink.fill(sx - 2, sy - 2, sx + 18, sy, ring);
        sink.fill(sx - 2, sy + 16, sx + 18, sy + 18, ring);
        sink.fill(sx - 2, sy, sx, sy + 16, ring);
        sink.fill(sx + 16, sy, sx + 18, sy + 16, ring);

        // Eight 1 px strips form L-shaped brackets at the four corners, one pixel outside the
        // ring, in the brightened colour at unpulsed alpha.
        sink.fill(sx - 3, sy - 3, sx + 2, sy - 2, corner);
        sink.fill(sx - 3, sy - 3, sx - 2, sy + 2, corner);
        sink.fill(sx + 14, sy - 3, sx + 19, sy - 2, corner);
        sink.fill(sx + 18, sy - 3, sx + 19, sy + 2, corner);
        sink.fill(sx - 3, sy + 18, sx + 2, sy + 19, corner);
        sink.fill(sx - 3, sy + 14, sx - 2, sy + 19, corner);
        sink.fill(sx + 14, sy + 18, sx + 19, sy + 19, corner);
        sink.fill(sx + 18, sy + 14, sx + 19, sy + 19, corner);

        // For the first 650 ms a 1 px outline grows up to 7 px outward while fading; at 325 ms, t
        // is 0.5, grow rounds 3.5 to 4 and alpha is 95 before the late fade.
        if (elapsed < 650L) {
            float t = elapsed / 650f;
            int grow = Math.round(t * 7f);
            int a = HoloState.clampByte(Math.round((1f - t) * 190f * fade));
            int ripple = (a << 24) | (corner & 0x00FFFFFF);
            int left = sx - 2 - grow;
            int top = sy - 2 - grow;
            int right = sx + 18 + grow;
            int bottom = sy + 18 + grow;
            sink.fill(left, top, right, top + 1, ripple);
            sink.fill(left, bottom - 1, right, bottom, ripple);
            sink.fill(left, top + 1, left + 1, bottom - 1, ripple);
            sink.fill(right - 1, top + 1, right, bottom - 1, ripple);
        }
    }

    /**
     * Uses the same 4000/600 ms fade as the slot highlight: a dark fixed-colour background, a 2 px
     * top border in the ping colour, and softer 1 px bottom and side edges.
     */
    public static void drawBannerBox(RectIntSink sink, int x, int y, int w, int h, int rgb, long elapsed) {
        if (sink == null || elapsed < 0L || elapsed >= 4000L) return;
        float fade = 1f;
        long remaining = 4000L - elapsed;
        if (remaining < 600L) fade = Math.max(0f, remaining / 600f);
        int bgAlpha = HoloState.clampByte(Math.round(216f * fade));
        int borderAlpha = HoloState.clampByte(Math.round(235f * fade));
        int bg = (bgAlpha << 24) | 0x0010141D;
        int border = (borderAlpha << 24) | (rgb & 0x00FFFFFF);
        int softBorder = (HoloState.clampByte(Math.round(130f * fade)) << 24) | (rgb & 0x00FFFFFF);
        sink.fill(x, y, x + w, y + h, bg);
        sink.fill(x, y, x + w, y + 2, border);
        sink.fill(x, y + h - 1, x + w, y + h, softBorder);
        sink.fill(x, y + 2, x + 1, y + h - 1, softBorder);
        sink.fill(x + w - 1, y + 2, x + w, y + h - 1, softBorder);
    }

    /**
     * Adds 55 to each channel, caps it at 255 and drops alpha; e.g. 0x20C0F0 becomes 0x57F7FF.
     */
    private static int brightenRgb(int rgb) {
        int r = Math.min(255, ((rgb >>> 16) & 0xFF) + 55);
        int g = Math.min(255, ((rgb >>> 8) & 0xFF) + 55);
        int b = Math.min(255, (rgb & 0xFF) + 55);
        return (r << 16) | (g << 8) | b;
    }

    /**
     * Uses the furthest slot x and y plus 18 and 7, never going below 176x166; e.g. a largest slot
     * x of 152 gives width 177.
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
        int estimatedWidth = Math.max(176, maxX + 18 + 7);
        int estimatedHeight = Math.max(166, maxY + 18 + 7);
        return new int[]{estimatedWidth, estimatedHeight};
    }

    /**
     * MIN_VALUE signals a missing field or a failed read, and containerBounds tests for exactly
     * that value.
     */
    private static int readIntField(Field field, Object owner) {
        if (field == null || owner == null) return Integer.MIN_VALUE;
        try {
            return field.getInt(owner);
        } catch (ReflectiveOperationException ignored) {
            return Integer.MIN_VALUE;
        }
    }

    /**
     * Needs at least four data entries, and negative values are clamped to 0. cook is progress
     * over total scaled to 0–255, so 100 of 200 rounds to 128. burn is litTime over litDuration
     * scaled the same way, or 180 while burning with a zero duration.
     */
    private static int[] readFurnaceData(AbstractFurnaceMenu menu) {
        if (FURNACE_DATA_FIELD == null || menu == null) return new int[]{0, 0};
        try {
            Object value = FURNACE_DATA_FIELD.get(menu);
            if (!(value instanceof ContainerData data)) return new int[]{0, 0};
            if (data.getCount() < 4) return new int[]{0, 0};
            int litTime = Math.max(0, data.get(0));
            int litDuration = Math.max(0, data.get(1));
            int cookingProgress = Math.max(0, data.get(2));
            int cookingTotal = Math.max(0, data.get(3));
            int cook = cookingTotal > 0 ? HoloState.clampByte(Math.round((cookingProgress * 255f) / cookingTotal)) : 0;
            int burn = litDuration > 0 ? HoloState.clampByte(Math.round((litTime * 255f) / litDuration)) : (litTime > 0 ? 180 : 0);
            return new int[]{cook, burn};
        } catch (ReflectiveOperationException ignored) {
            return new int[]{0, 0};
        }
    }

    /**
     * Takes the first declared field whose type is ContainerData or a subtype and makes it
     * accessible.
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

    /**
     * Holds the four reflected screen fields, any of which may be null.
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
     * Walks from AbstractContainerScreen up to but excluding Screen, taking for each expected name
     * the first non-static int field found.
     */
    private static BoundsFields resolveBoundsFields() {
        Field left = null;
        Field top = null;
        Field width = null;
        Field height = null;

        for (Class<?> cls = AbstractContainerScreen.class; cls != null && cls != Screen.class; cls = cls.getSuperclass()) {
            for (Field field : cls.getDeclaredFields()) {
                if (field.getType() != int.class || Modifier.isStatic(field.getModifiers())) continue;
                String name = field.getName();
                if ("leftPos".equals(name) && left == null) {
                    field.setAccessible(true);
                    left = field;
                } else if ("topPos".equals(name) && top == null) {
                    field.setAccessible(true);
                    top = field;
                } else if ("imageWidth".equals(name) && width == null) {
                    field.setAccessible(true);
                    width = field;
                } else if ("imageHeight".equals(name) && height == null) {
                    field.setAccessible(true);
                    height = field;
                }
            }
        }

        // Field names are unavailable (e.g. obfuscated runtime): fall back to declaration order of mutable int fields.
        if (left == null || top == null || width == null || height == null) {
            // Candidates are non-static, non-final, protected or public int fields declared on
            // AbstractContainerScreen itself, kept in the order getDeclaredFields returns them.
            List<Field> intFields = new ArrayList<>();
            for (Field field : AbstractContainerScreen.class.getDeclaredFields()) {
                int mods = field.getModifiers();
                if (field.getType() != int.class || Modifier.isStatic(mods)
                        || !(Modifier.isProtected(mods) || Modifier.isPublic(mods)) || Modifier.isFinal(mods)) continue;
                field.setAccessible(true);
                intFields.add(field);
            }
            // With eight or more candidates, indices 0, 1, 6 and 7 fill any missing width, height,
            // left and top; with exactly six, only left and top come from 4 and 5; any other count
            // leaves the missing fields null.
            if (intFields.size() >= 8) {
                if (width == null) width = intFields.get(0);
                if (height == null) height = intFields.get(1);
                if (left == null) left = intFields.get(6);
                if (top == null) top = intFields.get(7);
            } else if (intFields.size() == 6) {
                if (left == null) left = intFields.get(4);
                if (top == null) top = intFields.get(5);
            }
        }

        return new BoundsFields(left, top, width, height);
    }
}
