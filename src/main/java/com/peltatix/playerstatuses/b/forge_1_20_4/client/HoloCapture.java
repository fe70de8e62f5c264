/*
 * Turns the open client screen into a HoloState.Projection and draws the matching highlights.
 * capture is the entry point. It counts rising edges of a pressed state into a shared counter and
 * picks a layout from the menu type or the player's status. It then encodes up to 54 slot states,
 * converts the cursor to a clamped 0..1 position over the container or slot area, and adds furnace
 * or output-slot details. Container position and size come from AbstractContainerScreen int fields
 * found once by reflection, with fallbacks when they cannot be read. The draw helpers only compute
 * rectangles and ARGB colors for a RectIntSink, fading over the last 600 ms of a 4000 ms lifetime.
 */
package com.peltatix.playerstatuses.b.forge_1_20_4.client;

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
 * Builds a {@link HoloState.Projection} from the open GUI: detects the container layout,
 * maps the screen-space cursor to menu-local UV (using the slot bounding box when available),
 * encodes slot states, and provides draw geometry for slot pings and the banner via a
 * {@link RectIntSink}. Container bounds fields are resolved by reflection once.
 */
public final class HoloCapture {

    /**
     * Resolved once at class load; null when AbstractFurnaceMenu declares no ContainerData field,
     * and then readFurnaceData always reports 0, 0.
     */
    private static final Field FURNACE_DATA_FIELD = findFurnaceDataField();
    /**
     * Resolved once at class load; any of its four fields may be null, which readIntField turns
     * into Integer.MIN_VALUE so containerBounds falls back.
     */
    private static final BoundsFields BOUNDS_FIELDS = resolveBoundsFields();

    private HoloCapture() {}

    /**
     * Shared between calls to capture: the pressed state from the previous call, compared against
     * to find a fresh press.
     */
    private static boolean lastMouseDown;
    /**
     * Count of rising edges, sent in every Projection and kept in 0..65535.
     */
    private static int localPulseSeq;

    /**
     * Because lastMouseDown is cleared, a press still held at reset is counted as a new edge on
     * the next capture.
     */
    public static void resetPulse() {
        lastMouseDown = false;
        localPulseSeq = 0;
    }

    /**
     * Empty string for a null player, a null stack or a stack whose m_41619_ is true; otherwise
     * the sanitized description id of its item.
     */
    public static String heldGhostHint(LocalPlayer player) {
        if (player == null) return "";
        ItemStack held = player.m_21205_();
        if (held == null || held.m_41619_()) return "";
        return HoloState.sanitizeDescId(held.m_41720_().m_5524_());
    }

    /**
     * Calls must come in sequence, since the pulse counter compares against the previous call's
     * state. Returns EMPTY when the client, its f_91074_ or own is null, when a container screen
     * has no menu, or when no layout applies; includeSlots false still yields layout, position and
     * extras but an empty slot array.
     */
    public static HoloState.Projection capture(Minecraft mc, PlayerStatus own, boolean includeSlots) {
        if (mc == null || mc.f_91074_ == null || own == null) return HoloState.Projection.EMPTY;
        Screen screen = ClientAccess.screen(mc);
        // Pressed needs an open screen plus either the m_91560_ or m_91584_ check on f_91067_;
        // with no screen the state is false, so closing a screen ends a press.
        boolean mouseDown = screen != null && mc.f_91067_ != null && (mc.f_91067_.m_91560_() || mc.f_91067_.m_91584_());
        // Only the rising edge increments; masking with 0xFFFF wraps 65535 + 1 to 0.
        if (mouseDown && !lastMouseDown) localPulseSeq = (localPulseSeq + 1) & 0xFFFF;
        lastMouseDown = mouseDown;

        if (screen instanceof AbstractContainerScreen<?> acs) {
            AbstractContainerMenu menu = acs.m_6262_();
            if (menu == null) return HoloState.Projection.EMPTY;
            HoloState.LayoutKind layout = detectContainerLayout(menu, own);
            if (layout.isNone()) return HoloState.Projection.EMPTY;

            int[] bounds = containerBounds(acs);
            int maxSlot = HoloGeometry.maxInteractiveSlot(layout);
            // Slot count is the smaller of maxSlot + 1 and the slot list size, capped at 54; e.g.
            // maxSlot 44 with 90 slots gives 45, and maxSlot -1 gives 0.
            int slotLimit = Math.min(Math.max(0, maxSlot + 1), Math.min(54, menu.f_38839_.size()));
            byte[] slots;
            if (!includeSlots || maxSlot < 0 || slotLimit <= 0) {
                slots = new byte[0];
            } else {
                slots = new byte[slotLimit];
                for (int i = 0; i < slots.length; i++) {
                    Slot slot = menu.f_38839_.get(i);
                    // A null slot is encoded from the ItemStack.f_41583_ constant in place of its
                    // contents.
                    ItemStack stack = slot == null ? ItemStack.f_41583_ : slot.m_7993_();
                    slots[i] = (byte) encodeSlotState(slot, stack);
                }
            }
            float[] uv = computeContainerCursorUv(mc, acs, menu, bounds, maxSlot);
            int progress = 0;
            int aux = 0;
            // Furnace menus report progress and burn level from their ContainerData; crafting sets
            // aux to 1 when slot 0 holds an item, anvil and trading when slot 2 does.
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

        // Without a container screen the layout comes only from the player's status, and the
        // position defaults to 0.5, 0.5.
        HoloState.LayoutKind fallback = HoloState.LayoutKind.defaultFor(own);
        if (fallback.isNone()) return HoloState.Projection.EMPTY;
        float u = 0.5F;
        float v = 0.5F;
        if (screen != null && mc.f_91067_ != null && mc.m_91268_() != null) {
            // Scales the raw position by screen width over m_85443_, then divides by screen width
            // again; e.g. raw x 960, m_85443_ 1920 and width 480 give mx 240 and u 0.5. Every
            // divisor is at least 1, so a zero size cannot divide by zero.
            double mx = (mc.f_91067_.m_91589_() * Math.max(1, screen.f_96543_)) / Math.max(1, mc.m_91268_().m_85443_());
            double my = (mc.f_91067_.m_91594_() * Math.max(1, screen.f_96544_)) / Math.max(1, mc.m_91268_().m_85444_());
            u = HoloState.clamp01((float) (mx / Math.max(1, screen.f_96543_)));
            v = HoloState.clamp01((float) (my / Math.max(1, screen.f_96544_)));
        }
        // aux is 1 only for the TYPING layout while the activity is COMMAND.
        int aux = (fallback == HoloState.LayoutKind.TYPING && own.activity() == Activity.COMMAND) ? 1 : 0;
        return new HoloState.Projection(fallback, new byte[0], u, v, localPulseSeq, 0, aux);
    }

    /**
     * Checks menu classes in fixed order, first match wins; chest menus with at least 80 slots map
     * to CONTAINER_54, fewer to CONTAINER_27. Other menus use the status default, or GENERIC_PANEL
     * when that is none, so this never returns a none layout.
     */
    private static HoloState.LayoutKind detectContainerLayout(AbstractContainerMenu menu, PlayerStatus own) {
        if (menu instanceof InventoryMenu) return HoloState.LayoutKind.INVENTORY;
        if (menu instanceof ChestMenu) return menu.f_38839_.size() >= 80 ? HoloState.LayoutKind.CONTAINER_54 : HoloState.LayoutKind.CONTAINER_27;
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
     * False for an out-of-range index or a null slot, so callers can pass fixed indexes without
     * checking the menu size.
     */
    private static boolean hasItem(AbstractContainerMenu menu, int index) {
        if (index < 0 || index >= menu.f_38839_.size()) return false;
        Slot slot = menu.f_38839_.get(index);
        return slot != null && !slot.m_7993_().m_41619_();
    }

    /**
     * Codes run 0..4 and the first test that matches wins. 0 when null or m_41619_ is true, 3 when
     * m_41793_ is true. 4 when m_41753_ holds, the limit from slot.m_5866_ (64 with no slot)
     * exceeds 1 and m_41613_ reaches it. 1 when m_41753_ holds and neither m_41763_ nor m_41768_
     * does, otherwise 2.
     */
    private static int encodeSlotState(Slot slot, ItemStack stack) {
        if (stack == null || stack.m_41619_()) return 0;
        if (stack.m_41793_()) return 3;
        int maxStack = slot == null ? 64 : slot.m_5866_(stack);
        if (stack.m_41753_() && maxStack > 1 && stack.m_41613_() >= maxStack) return 4;
        if (!stack.m_41763_() && !stack.m_41768_() && stack.m_41753_()) return 1;
        return 2;
    }

    /**
     * The rectangle starts as the container bounds. When two or more slots up to maxInteractive
     * exist, it narrows to their box, each slot 16 wide, padded by 8. E.g. left 100 and slots at x
     * 8 through 152 give x0 100 and x1 276, so mx 188 maps to u 0.5.
     */
    private static float[] computeContainerCursorUv(Minecraft mc, AbstractContainerScreen<?> screen, AbstractContainerMenu menu, int[] bounds, int maxInteractive) {
        if (mc.f_91067_ == null || mc.m_91268_() == null) return new float[]{0.5F, 0.5F};
        double mx = (mc.f_91067_.m_91589_() * Math.max(1, screen.f_96543_)) / Math.max(1, mc.m_91268_().m_85443_());
        double my = (mc.f_91067_.m_91594_() * Math.max(1, screen.f_96544_)) / Math.max(1, mc.m_91268_().m_85444_());
        double x0 = bounds[0];
        double y0 = bounds[1];
        double x1 = x0 + Math.max(1, bounds[2]);
        double y1 = y0 + Math.max(1, bounds[3]);
        if (maxInteractive >= 1 && !menu.f_38839_.isEmpty()) {
            int limit = Math.min(maxInteractive + 1, menu.f_38839_.size());
            int minSx = Integer.MAX_VALUE, minSy = Integer.MAX_VALUE, maxSx = Integer.MIN_VALUE, maxSy = Integer.MIN_VALUE;
            int count = 0;
            for (int i = 0; i < limit; i++) {
                Slot slot = menu.f_38839_.get(i);
                if (slot == null) continue;
                minSx = Math.min(minSx, slot.f_40220_);
                minSy = Math.min(minSy, slot.f_40221_);
                maxSx = Math.max(maxSx, slot.f_40220_ + 16);
                maxSy = Math.max(maxSy, slot.f_40221_ + 16);
                count++;
            }
            // A single slot or a zero-size span leaves the container bounds in place.
            if (count >= 2 && maxSx > minSx && maxSy > minSy) {
                x0 = bounds[0] + minSx - 8.0;
                y0 = bounds[1] + minSy - 8.0;
                x1 = bounds[0] + maxSx + 8.0;
                y1 = bounds[1] + maxSy + 8.0;
            }
        }
        // Dividing by at least 1.0 guards a degenerate span; clamp01 pins positions outside the
        // rectangle to its edges.
        float u = HoloState.clamp01((float) ((mx - x0) / Math.max(1.0, (x1 - x0))));
        float v = HoloState.clamp01((float) ((my - y0) / Math.max(1.0, (y1 - y0))));
        return new float[]{u, v};
    }

    /**
     * Returns left, top, width, height. A width or height that is unreadable or not positive comes
     * from estimateSizeFromSlots. An unreadable position is centered, e.g. screen width 480 and
     * width 176 give left 152; a null screen yields 0, 0, 176, 166.
     */
    public static int[] containerBounds(AbstractContainerScreen<?> screen) {
        if (screen == null) return new int[]{0, 0, 176, 166};
        int width = readIntField(BOUNDS_FIELDS.imageWidth, screen);
        int height = readIntField(BOUNDS_FIELDS.imageHeight, screen);
        if (width <= 0 || height <= 0) {
            int[] slotExtent = estimateSizeFromSlots(screen.m_6262_());
            if (width <= 0) width = slotExtent[0];
            if (height <= 0) height = slotExtent[1];
        }
        int left = readIntField(BOUNDS_FIELDS.leftPos, screen);
        int top = readIntField(BOUNDS_FIELDS.topPos, screen);
        if (left == Integer.MIN_VALUE) left = (screen.f_96543_ - width) / 2;
        if (top == Integer.MIN_VALUE) top = (screen.f_96544_ - height) / 2;
        return new int[]{left, top, width, height};
    }

    /**
     * Returns a slot's top-left in screen units, or null when the index is negative, past the slot
     * list or the layout's interactive limit, or the slot is null. Layout is detected with
     * PlayerStatus.NONE, so only the menu type and that status's default decide the limit.
     */
    public static int[] slotScreenCoords(AbstractContainerScreen<?> screen, int holoSlotIndex) {
        if (screen == null || holoSlotIndex < 0) return null;
        AbstractContainerMenu menu = screen.m_6262_();
        if (menu == null || holoSlotIndex >= menu.f_38839_.size()) return null;
        HoloState.LayoutKind layout = detectContainerLayout(menu, PlayerStatus.NONE);
        int limit = HoloGeometry.maxInteractiveSlot(layout);
        if (limit < 0 || holoSlotIndex > limit) return null;
        Slot slot = menu.f_38839_.get(holoSlotIndex);
        if (slot == null) return null;
        int[] bounds = containerBounds(screen);
        return new int[]{bounds[0] + slot.f_40220_, bounds[1] + slot.f_40221_};
    }

    /**
     * KNOCK_AFK events get the knock message; every other action gets the ping banner with the
     * ghost item id.
     */
    public static Component pingBannerComponent(Minecraft mc, HoloState.Event event) {
        String senderName = ClientSide.playerName(mc, event.sender());
        if (event.action() == HoloState.Action.KNOCK_AFK) return StatusText.holoKnockReceived(senderName);
        return StatusText.holoPingBanner(senderName, event.ghostItemDescId());
    }

    /**
     * Centers the banner over the container, 4 above its top and at least 4 from the top and side
     * screen edges; width is text plus 18, at least 96. E.g. left 152, width 176, text 100 give w
     * 118, centerX 240 and x 181.
     */
    public static int[] bannerGeometry(AbstractContainerScreen<?> screen, int textWidth) {
        int[] bounds = containerBounds(screen);
        int w = Math.max(96, textWidth + 18);
        int h = 16;
        int centerX = bounds[0] + bounds[2] / 2;
        int x = Math.max(4, Math.min(screen.f_96543_ - w - 4, centerX - w / 2));
        int y = Math.max(4, bounds[1] - h - 4);
        return new int[]{x, y, w, h};
    }

    /**
     * Sink the renderer uses to fill rectangles given as int corners and an ARGB color,
     * keeping the drawing code independent of the GUI graphics API.
     */
    public interface RectIntSink {
        /**
         * Callers pass x1 and y1 one past the last pixel, as in the 1-pixel lines from y0 to y0 +
         * 1, and color as ARGB with alpha in the top byte.
         */
        void fill(int x0, int y0, int x1, int y1, int color);
    }

    /**
     * Draws a faint wash over the 16x16 slot, a 2-pixel ring, bright corner brackets, and an
     * expanding outline during the first 650 ms. Nothing draws for a null sink or an age outside
     * 0..3999. Alpha fades linearly over the last 600 ms; e.g. age 3700 leaves 300 ms and fade
     * 0.5.
     */
    public static void drawSlotPingRects(RectIntSink sink, int sx, int sy, int accentRgb, long ageMs) {
        if (sink == null || ageMs < 0L || ageMs >= 4000L) return;
        float fade = 1.0F;
        long remain = 4000L - ageMs;
        if (remain < 600L) fade = Math.max(0.0F, remain / 600.0F);
        // Soft inner wash + crisp corner brackets.
        float pulse = 0.65F + 0.35F * (float) Math.sin(ageMs * 0.011);
        int tintAlpha = HoloState.clampByte(Math.round(34.0F * fade * pulse));
        int ringAlpha = HoloState.clampByte(Math.round(230.0F * fade * pulse));
        int cornerAlpha = HoloState.clampByte(Math.round(255.0F * fade));
        // Masking the accent to 24 bits drops any alpha it carried before the computed alpha is
        // placed in the top byte.
        int tint = (tintAlpha << 24) | (accentRgb & 0xFFFFFF);
        int ring = (ringAlpha << 24) | (accentRgb & 0xFFFFFF);
        int bright = (cornerAlpha << 24) | brightenRgb(accentRgb);
        int thickness = 2;
        // Subtle solid wash covering the slot
        sink.fill(sx, sy, sx + 16, sy + 16, tint);
        // 2px frame ring around the slot (four edges)
        sink.fill(sx - thickness, sy - thickness, sx + 16 + thickness, sy, ring);
        sink.fill(sx - thickness, sy + 16, sx + 16 + thickness, sy + 16 + thickness, ring);
        sink.fill(sx - thickness, sy, sx, sy + 16, ring);
        sink.fill(sx + 16, sy, sx + 16 + thickness, sy + 16, ring);
        // Corner L-brackets just outside the frame ring
        int notch = 5;
        // Band 3 puts the brackets one pixel outside the ring, at sx - 3, each arm 5 long and 1
        // thick.
        int band = thickness + 1;
        // top-left
        sink.fill(sx - band, sy - band, sx - band + notch, sy - band + 1, bright);
        sink.fill(sx - band, sy - band, sx - band + 1, sy - band + notch, bright);
        // top-right
        sink.fill(sx + 16 + band - notch, sy - band, sx + 16 + band, sy - band + 1, bright);
        sink.fill(sx + 16 + band - 1, sy - band, sx + 16 + band, sy - band + notch, bright);
        // bottom-left
        sink.fill(sx - band, sy + 16 + band - 1, sx - band + notch, sy + 16 + band, bright);
        sink.fill(sx - band, sy + 16 + band - notch, sx - band + 1, sy + 16 + band, bright);
        // bottom-right
        sink.fill(sx + 16 + band - notch, sy + 16 + band - 1, sx + 16 + band, sy + 16 + band, bright);
        sink.fill(sx + 16 + band - 1, sy + 16 + band - notch, sx + 16 + band, sy + 16 + band, bright);
        // Single soft outward ripple during the first 650 ms
        if (ageMs < 650L) {
            // The outline grows from 0 to 7 pixels past the ring as it fades; e.g. age 325 gives t
            // 0.5, expand 4 (3.5 rounded) and alpha 95 at full fade.
            float t = ageMs / 650.0F;
            int expand = Math.round(t * 7.0F);
            int rAlpha = HoloState.clampByte(Math.round((1.0F - t) * 190.0F * fade));
            int ripple = (rAlpha << 24) | (bright & 0xFFFFFF);
            int x0 = sx - thickness - expand;
            int y0 = sy - thickness - expand;
            int x1 = sx + 16 + thickness + expand;
            int y1 = sy + 16 + thickness + expand;
            // The left and right sides stop one short of each end, so the four 1-pixel sides never
            // overlap at the corners.
            sink.fill(x0, y0, x1, y0 + 1, ripple);
            sink.fill(x0, y1 - 1, x1, y1, ripple);
            sink.fill(x0, y0 + 1, x0 + 1, y1 - 1, ripple);
            sink.fill(x1 - 1, y0 + 1, x1, y1 - 1, ripple);
        }
    }

    /**
     * Draws a fixed-color fill, a 2-pixel accent top edge, and dimmer 1-pixel sides and bottom. It
     * uses the slot ping's lifetime, fade and null-sink rule.
     */
    public static void drawBannerBox(RectIntSink sink, int x, int y, int w, int h, int accentRgb, long ageMs) {
        if (sink == null || ageMs < 0L || ageMs >= 4000L) return;
        float fade = 1.0F;
        long remain = 4000L - ageMs;
        if (remain < 600L) fade = Math.max(0.0F, remain / 600.0F);
        int bgAlpha = HoloState.clampByte(Math.round(216.0F * fade));
        int borderAlpha = HoloState.clampByte(Math.round(235.0F * fade));
        int bg = (bgAlpha << 24) | 0x10141D;
        int accent = (borderAlpha << 24) | (accentRgb & 0xFFFFFF);
        int dimBorder = (HoloState.clampByte(Math.round(130.0F * fade)) << 24) | (accentRgb & 0xFFFFFF);
        sink.fill(x, y, x + w, y + h, bg);
        sink.fill(x, y, x + w, y + 2, accent);            // accent top edge
        sink.fill(x, y + h - 1, x + w, y + h, dimBorder);
        // Sides start at y + 2, below the accent edge, and stop above the bottom line, so no pixel
        // is filled twice.
        sink.fill(x, y + 2, x + 1, y + h - 1, dimBorder);
        sink.fill(x + w - 1, y + 2, x + w, y + h - 1, dimBorder);
    }

    /**
     * ageMs is not bounded here: below 3400 alpha is 255, and the floor of 8 means ages of 4000 or
     * more give alpha 8, not 0.
     */
    public static int fadeTextColor(int rgb, long ageMs) {
        long remain = 4000L - ageMs;
        float fade = remain < 600L ? Math.max(0.0F, remain / 600.0F) : 1.0F;
        int alpha = Math.max(8, HoloState.clampByte(Math.round(255.0F * fade)));
        return (alpha << 24) | (rgb & 0xFFFFFF);
    }

    /**
     * Adds 55 to each channel, capped at 255, and drops the alpha byte; e.g. 0x3366CC becomes
     * 0x6A9DFF.
     */
    private static int brightenRgb(int rgb) {
        int r = Math.min(255, ((rgb >>> 16) & 0xFF) + 55);
        int g = Math.min(255, ((rgb >>> 8) & 0xFF) + 55);
        int b = Math.min(255, (rgb & 0xFF) + 55);
        return (r << 16) | (g << 8) | b;
    }

    /**
     * Width and height are the largest slot x or y plus 25, never below 176 by 166; e.g. a largest
     * slot x of 170 gives width 195. A null or empty menu gives exactly the minimum.
     */
    private static int[] estimateSizeFromSlots(AbstractContainerMenu menu) {
        if (menu == null || menu.f_38839_.isEmpty()) return new int[]{176, 166};
        int maxX = 0, maxY = 0;
        for (int i = 0; i < menu.f_38839_.size(); i++) {
            Slot slot = menu.f_38839_.get(i);
            if (slot == null) continue;
            maxX = Math.max(maxX, slot.f_40220_);
            maxY = Math.max(maxY, slot.f_40221_);
        }
        int w = Math.max(176, maxX + 18 + 7);
        int h = Math.max(166, maxY + 18 + 7);
        return new int[]{w, h};
    }

    /**
     * The four reflected int fields read by containerBounds; any may be null.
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
     * Scans AbstractContainerScreen and its superclasses below Screen for non-static int fields by
     * name, keeping the first of each. If any is missing, it collects the non-final, protected or
     * public instance int fields of AbstractContainerScreen in getDeclaredFields order. With 8 or
     * more, indexes 0, 1, 6 and 7 fill width, height, left and top; with exactly 6, only left and
     * top, from 4 and 5. Otherwise missing fields stay null.
     */
    private static BoundsFields resolveBoundsFields() {
        Field left = null, top = null, imageWidthField = null, imageHeightField = null;
        for (Class<?> cls = AbstractContainerScreen.class; cls != null && cls != Screen.class; cls = cls.getSuperclass()) {
            for (Field field : cls.getDeclaredFields()) {
                if (field.getType() != int.class) continue;
                if (Modifier.isStatic(field.getModifiers())) continue;
                String name = field.getName();
                if ("leftPos".equals(name) && left == null) { field.setAccessible(true); left = field; }
                else if ("topPos".equals(name) && top == null) { field.setAccessible(true); top = field; }
                else if ("imageWidth".equals(name) && imageWidthField == null) { field.setAccessible(true); imageWidthField = field; }
                else if ("imageHeight".equals(name) && imageHeightField == null) { field.setAccessible(true); imageHeightField = field; }
            }
        }
        // Fallback when names are obfuscated: pick by position among mutable instance int fields
        if (left == null || top == null || imageWidthField == null || imageHeightField == null) {
            List<Field> ints = new ArrayList<>();
            for (Field field : AbstractContainerScreen.class.getDeclaredFields()) {
                int mod = field.getModifiers();
                if (field.getType() != int.class) continue;
                if (Modifier.isStatic(mod)) continue;
                if (!Modifier.isProtected(mod) && !Modifier.isPublic(mod)) continue;
                if (Modifier.isFinal(mod)) continue;
                field.setAccessible(true);
                ints.add(field);
            }
            if (ints.size() >= 8) {
                if (imageWidthField == null) imageWidthField = ints.get(0);
                if (imageHeightField == null) imageHeightField = ints.get(1);
                if (left == null) left = ints.get(6);
                if (top == null) top = ints.get(7);
            } else if (ints.size() == 6) {
                if (left == null) left = ints.get(4);
                if (top == null) top = ints.get(5);
            }
        }
        return new BoundsFields(left, top, imageWidthField, imageHeightField);
    }

    /**
     * Integer.MIN_VALUE marks a missing or unreadable field; containerBounds treats it as absent
     * for position and as not positive for size.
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
     * Needs at least four data values, read as lit time, lit duration, cook progress and cook
     * total, negatives raised to 0. Progress scales cook progress over total to 255, e.g. 100 of
     * 200 gives 128. Burn scales lit time over duration the same way, is 180 when time is set
     * without a duration, and is 0 otherwise. Any failure gives 0, 0.
     */
    private static int[] readFurnaceData(AbstractFurnaceMenu menu) {
        if (FURNACE_DATA_FIELD == null || menu == null) return new int[]{0, 0};
        try {
            Object obj = FURNACE_DATA_FIELD.get(menu);
            if (!(obj instanceof ContainerData data)) return new int[]{0, 0};
            if (data.m_6499_() < 4) return new int[]{0, 0};
            int litTime = Math.max(0, data.m_6413_(0));
            int litDuration = Math.max(0, data.m_6413_(1));
            int cookProgress = Math.max(0, data.m_6413_(2));
            int cookTotal = Math.max(0, data.m_6413_(3));
            int progress = cookTotal > 0 ? HoloState.clampByte(Math.round(cookProgress * 255.0F / cookTotal)) : 0;
            int burn;
            if (litDuration > 0) burn = HoloState.clampByte(Math.round(litTime * 255.0F / litDuration));
            else if (litTime > 0) burn = 180;
            else burn = 0;
            return new int[]{progress, burn};
        } catch (ReflectiveOperationException ignored) {
            return new int[]{0, 0};
        }
    }

    /**
     * Takes the first declared field whose type is ContainerData or a subtype, made accessible for
     * readFurnaceData.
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
}
