/*
 * Turns the local player's open screen into a compact HoloState.Projection and draws the ping
 * overlay that goes with it. capture reads the open container menu, classifies its layout, encodes
 * each interactive slot as one byte and maps the cursor to 0..1 coordinates. It also counts
 * mouse-press pulses in static state that persists between calls. Container bounds come from
 * AbstractContainerScreen int fields that are resolved once by reflection, with estimates used
 * when they are missing. The drawing helpers emit only filled rectangles through RectIntSink and
 * fade everything out over a fixed 4000 ms lifetime.
 */
package com.peltatix.playerstatuses.b.forge_1_19_4.client;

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
 * Static-only utility with a private constructor; the pulse fields are shared by every caller, so
 * capture is expected to run from one thread.
 */
public final class HoloCapture {
    /**
     * Resolved once at class load; a null value makes readFurnaceData report zeros instead of
     * failing.
     */
    private static final Field FURNACE_DATA_FIELD = findFurnaceDataField();
    /**
     * Resolved once at class load; any of its four fields may be null, and containerBounds falls
     * back per field.
     */
    private static final BoundsFields BOUNDS_FIELDS = resolveBoundsFields();

    /**
     * Button state from the previous capture, kept so that only a rising edge (up then down)
     * counts as a new pulse.
     */
    private static boolean lastMouseDown;
    /**
     * Counts press edges in the range 0..0xFFFF and is sent in every Projection; resetPulse zeroes
     * it together with lastMouseDown.
     */
    private static int localPulseSeq;

    private HoloCapture() {
    }

    public static void resetPulse() {
        lastMouseDown = false;
        localPulseSeq = 0;
    }

    /**
     * Returns "" when there is no player or the held stack is null or m_41619_ is true; otherwise
     * returns the item's m_5524_ id after HoloState.sanitizeDescId.
     */
    public static String heldGhostHint(LocalPlayer player) {
        if (player == null) return "";
        ItemStack held = player.m_21205_();
        if (held == null || held.m_41619_()) return "";
        return HoloState.sanitizeDescId(held.m_41720_().m_5524_());
    }

    /**
     * Returns EMPTY when there is no player or status; a container screen with a known layout
     * yields slot bytes plus an in-panel cursor, and any other case yields the status-based
     * fallback layout with a whole-screen cursor.
     */
    public static HoloState.Projection capture(Minecraft mc, PlayerStatus own, boolean includeSlots) {
        if (mc == null || mc.f_91074_ == null || own == null) return HoloState.Projection.EMPTY;
        Screen screen = ClientAccess.screen(mc);
        // A press only counts while some screen is open, so closing the screen reads as a release
        // and the next press counts again.
        boolean mouseDown = screen != null && mc.f_91067_ != null && (mc.f_91067_.m_91560_() || mc.f_91067_.m_91584_());
        // Sequence wraps at 16 bits.
        if (mouseDown && !lastMouseDown) localPulseSeq = (localPulseSeq + 1) & 0xFFFF;
        // Stored after the edge test; storing it first would make every press look already held,
        // and no pulse would ever count.
        lastMouseDown = mouseDown;

        if (screen instanceof AbstractContainerScreen<?> acs) {
            AbstractContainerMenu menu = acs.m_6262_();
            if (menu == null) return HoloState.Projection.EMPTY;
            HoloState.LayoutKind layout = detectContainerLayout(menu, own);
            if (layout.isNone()) return HoloState.Projection.EMPTY;
            int[] bounds = containerBounds(acs);
            int maxSlot = HoloGeometry.maxInteractiveSlot(layout);
            // Caps the slot array at both the layout's interactive range and 54, e.g. maxSlot 26
            // on a 63-slot menu gives 27 bytes; a negative maxSlot gives 0.
            int slotLimit = Math.min(Math.max(0, maxSlot + 1), Math.min(54, menu.f_38839_.size()));
            byte[] slots;
            if (includeSlots && maxSlot >= 0 && slotLimit > 0) {
                slots = new byte[slotLimit];
                for (int i = 0; i < slotLimit; i++) {
                    Slot slot = menu.f_38839_.get(i);
                    ItemStack stack = slot == null ? ItemStack.f_41583_ : slot.m_7993_();
                    slots[i] = (byte) encodeSlotState(slot, stack);
                }
            } else {
                // Callers that skip slots, or layouts with no interactive slots, still get a
                // non-null empty array.
                slots = new byte[0];
            }

            float[] uv = computeContainerCursorUv(mc, acs, menu, bounds, maxSlot);
            int progress = 0;
            int aux = 0;
            // Furnaces report cook progress and burn level scaled to 0..255; in the other layouts
            // aux is a 0/1 flag for whether slot 0 (crafting) or slot 2 (anvil, trading) holds an
            // item.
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

        HoloState.LayoutKind fallback = HoloState.LayoutKind.defaultFor(own);
        if (fallback.isNone()) return HoloState.Projection.EMPTY;
        float u = 0.5F;
        float v = 0.5F;
        // With no screen the cursor stays centred at 0.5/0.5.
        if (screen != null && mc.f_91067_ != null && mc.m_91268_() != null) {
            // The raw cursor is rescaled by the screen's f_96543_ over the window's m_85443_ and
            // then divided by f_96543_ again, so u is effectively the raw position over the window
            // size, clamped to 0..1.
            double mx = mc.f_91067_.m_91589_() * Math.max(1, screen.f_96543_) / Math.max(1, mc.m_91268_().m_85443_());
            double my = mc.f_91067_.m_91594_() * Math.max(1, screen.f_96544_) / Math.max(1, mc.m_91268_().m_85444_());
            u = HoloState.clamp01((float) (mx / Math.max(1, screen.f_96543_)));
            v = HoloState.clamp01((float) (my / Math.max(1, screen.f_96544_)));
        }
        // aux is 1 only for the TYPING layout while the activity is COMMAND.
        int aux = fallback == HoloState.LayoutKind.TYPING && own.activity() == Activity.COMMAND ? 1 : 0;
        return new HoloState.Projection(fallback, new byte[0], u, v, localPulseSeq, 0, aux);
    }

    /**
     * Menu classes are tested first, so status only decides for unrecognised menus, and
     * GENERIC_PANEL is used when status gives none.
     */
    private static HoloState.LayoutKind detectContainerLayout(AbstractContainerMenu menu, PlayerStatus own) {
        if (menu instanceof InventoryMenu) return HoloState.LayoutKind.INVENTORY;
        // The threshold 80 splits the two chest sizes by total slot count, e.g. a 63-slot menu
        // gives CONTAINER_27 and a 90-slot menu gives CONTAINER_54.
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
     * Bounds-checked, so an index past the slot list, or a null slot, reads as empty instead of
     * throwing.
     */
    private static boolean hasItem(AbstractContainerMenu menu, int index) {
        if (index < 0 || index >= menu.f_38839_.size()) return false;
        Slot s = menu.f_38839_.get(index);
        return s != null && !s.m_7993_().m_41619_();
    }

    /**
     * Byte codes are 0 for empty, 3 when m_41793_ holds, 4 for an m_41753_ stack at or above the
     * slot's max, 2 when m_41763_ or m_41768_ holds, 1 for other m_41753_ stacks and 2 otherwise;
     * the order of the checks decides ties.
     */
    private static int encodeSlotState(Slot slot, ItemStack stack) {
        if (stack == null || stack.m_41619_()) return 0;
        if (stack.m_41793_()) return 3;
        // A null slot assumes a limit of 64, and a limit of 1 never counts as full, so single
        // items never get code 4.
        int maxStack = slot == null ? 64 : slot.m_5866_(stack);
        if (stack.m_41753_() && maxStack > 1 && stack.m_41613_() >= maxStack) return 4;
        if (stack.m_41763_() || stack.m_41768_()) return 2;
        if (stack.m_41753_()) return 1;
        return 2;
    }

    private static float[] computeContainerCursorUv(Minecraft mc, AbstractContainerScreen<?> screen, AbstractContainerMenu menu, int[] bounds, int maxInteractive) {
        // Without cursor or window data the cursor is reported centred.
        if (mc.f_91067_ == null || mc.m_91268_() == null) return new float[] { 0.5F, 0.5F };
        double mx = mc.f_91067_.m_91589_() * Math.max(1, screen.f_96543_) / Math.max(1, mc.m_91268_().m_85443_());
        double my = mc.f_91067_.m_91594_() * Math.max(1, screen.f_96544_) / Math.max(1, mc.m_91268_().m_85444_());
        // The default frame is the whole container panel; widths below 1 are raised to 1 to avoid
        // dividing by zero.
        double x0 = bounds[0], y0 = bounds[1], x1 = bounds[0] + Math.max(1, bounds[2]), y1 = bounds[1] + Math.max(1, bounds[3]);
        // Tighten to the interactive slot bounds plus an 8px margin.
        if (maxInteractive >= 1 && !menu.f_38839_.isEmpty()) {
            // Only slots 0..maxInteractive are measured, so the player-inventory slots listed
            // after them do not widen the frame.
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
            // At least two slots must span a non-empty area; otherwise the panel bounds remain the
            // frame.
            if (count >= 2 && maxSx > minSx && maxSy > minSy) {
                x0 = bounds[0] + minSx - 8;
                y0 = bounds[1] + minSy - 8;
                x1 = bounds[0] + maxSx + 8;
                y1 = bounds[1] + maxSy + 8;
            }
        }
        // Example: left 100 and interactive slots spanning x 8..170 give a frame 100..278, so a
        // cursor at x 150 maps to u = 50/178, about 0.28.
        float u = HoloState.clamp01((float) ((mx - x0) / Math.max(1.0, x1 - x0)));
        float v = HoloState.clamp01((float) ((my - y0) / Math.max(1.0, y1 - y0)));
        return new float[] { u, v };
    }

    /**
     * Returns {left, top, width, height} in screen coordinates; a null screen gets a default
     * 176x166 box at the origin.
     */
    public static int[] containerBounds(AbstractContainerScreen<?> screen) {
        if (screen == null) return new int[] { 0, 0, 176, 166 };
        int width = readIntField(BOUNDS_FIELDS.imageWidth, screen);
        int height = readIntField(BOUNDS_FIELDS.imageHeight, screen);
        // Fallback: estimate from slot layout when image fields are unavailable.
        if (width <= 0 || height <= 0) {
            // Integer.MIN_VALUE from a failed read also counts as <= 0, so either dimension can be
            // estimated on its own.
            int[] est = estimateSizeFromSlots(screen.m_6262_());
            if (width <= 0) width = est[0];
            if (height <= 0) height = est[1];
        }
        int left = readIntField(BOUNDS_FIELDS.leftPos, screen);
        int top = readIntField(BOUNDS_FIELDS.topPos, screen);
        // Missing positions are centred, e.g. a 427-wide screen and a 176-wide panel give left =
        // 125.
        if (left == Integer.MIN_VALUE) left = (screen.f_96543_ - width) / 2;
        if (top == Integer.MIN_VALUE) top = (screen.f_96544_ - height) / 2;
        return new int[] { left, top, width, height };
    }

    /** Approximate container GUI size from slot extents plus padding. */
    private static int[] estimateSizeFromSlots(AbstractContainerMenu menu) {
        // An empty or missing menu falls back to 176x166.
        if (menu == null || menu.f_38839_.isEmpty()) return new int[] { 176, 166 };
        int maxX = 0, maxY = 0;
        for (int i = 0; i < menu.f_38839_.size(); i++) {
            Slot s = menu.f_38839_.get(i);
            if (s == null) continue;
            maxX = Math.max(maxX, s.f_40220_);
            maxY = Math.max(maxY, s.f_40221_);
        }
        // Slot origins are top-left; +18 for the slot, +7 padding.
        int w = Math.max(176, maxX + 18 + 7);
        int h = Math.max(166, maxY + 18 + 7);
        return new int[] { w, h };
    }

    /**
     * Returns the slot's top-left corner in screen pixels, or null when the index is negative,
     * outside the slot list or past the layout's interactive range.
     */
    public static int[] slotScreenCoords(AbstractContainerScreen<?> screen, int holoSlotIndex) {
        if (screen == null || holoSlotIndex < 0) return null;
        AbstractContainerMenu menu = screen.m_6262_();
        if (menu == null || holoSlotIndex >= menu.f_38839_.size()) return null;
        // PlayerStatus.NONE is passed so that only the menu class, not the viewer's activity,
        // decides which layout is used.
        HoloState.LayoutKind layout = detectContainerLayout(menu, PlayerStatus.NONE);
        int limit = HoloGeometry.maxInteractiveSlot(layout);
        if (limit < 0 || holoSlotIndex > limit) return null;
        Slot slot = menu.f_38839_.get(holoSlotIndex);
        if (slot == null) return null;
        int[] bounds = containerBounds(screen);
        return new int[] { bounds[0] + slot.f_40220_, bounds[1] + slot.f_40221_ };
    }

    // ── Client overlay geometry ─────────────────────────────────────────────

    public static Component pingBannerComponent(Minecraft mc, HoloState.Event event) {
        // Knock events get their own text; every other action is shown as a ping naming the sender
        // and the ghost item.
        String senderName = ClientSide.playerName(mc, event.sender());
        if (event.action() == HoloState.Action.KNOCK_AFK) return StatusText.holoKnockReceived(senderName);
        return StatusText.holoPingBanner(senderName, event.ghostItemDescId());
    }

    /**
     * Returns {x, y, w, h}; for example text 120 wide gives w 138, centred over the panel and
     * clamped to a 4px screen margin, and placed 4px above the panel top but never above y 4.
     */
    public static int[] bannerGeometry(AbstractContainerScreen<?> screen, int textWidth) {
        int[] bounds = containerBounds(screen);
        int w = Math.max(96, textWidth + 18);
        int h = 16;
        int centerX = bounds[0] + bounds[2] / 2;
        // On a screen narrower than w + 8 the upper limit drops below 4, and the outer max keeps x
        // at 4.
        int x = Math.max(4, Math.min(screen.f_96543_ - w - 4, centerX - w / 2));
        int y = Math.max(4, bounds[1] - h - 4);
        return new int[] { x, y, w, h };
    }

    /**
     * Adds 55 to each channel, capped at 255, and drops alpha, e.g. 0x3366CC becomes 0x6A9DFF.
     */
    private static int brightenRgb(int rgb) {
        int r = Math.min(255, ((rgb >>> 16) & 0xFF) + 55);
        int g = Math.min(255, ((rgb >>> 8) & 0xFF) + 55);
        int b = Math.min(255, (rgb & 0xFF) + 55);
        return (r << 16) | (g << 8) | b;
    }

    /**
     * Receives corner-to-corner rectangles with x1 and y1 exclusive and a packed ARGB color, so
     * the drawing code stays independent of any renderer.
     */
    public interface RectIntSink { void fill(int x0, int y0, int x1, int y1, int color); }

    /** Draws a fading, pulsing outline with bright corners and an expanding ripple around a pinged slot. */
    public static void drawSlotPingRects(RectIntSink sink, int sx, int sy, int accentRgb, long ageMs) {
        // Ages outside 0..3999 ms draw nothing.
        if (sink == null || ageMs < 0 || ageMs >= 4000L) return;
        float fade = 1.0F;
        long remain = 4000L - ageMs;
        // Opacity ramps linearly to 0 over the last 600 ms, e.g. at age 3700 the remaining 300 ms
        // give fade 0.5.
        if (remain < 600L) fade = Math.max(0.0F, remain / 600.0F);
        // The pulse swings between 0.3 and 1.0, with a period of about 571 ms from the 0.011
        // rad/ms rate.
        float pulse = 0.65F + 0.35F * (float) Math.sin(ageMs * 0.011D);
        // Fill and ring pulse with the sine, while the corner brackets fade but do not pulse.
        int tintAlpha = HoloState.clampByte(Math.round(34.0F * fade * pulse));
        int ringAlpha = HoloState.clampByte(Math.round(230.0F * fade * pulse));
        int cornerAlpha = HoloState.clampByte(Math.round(255.0F * fade));
        int tint = (tintAlpha << 24) | (accentRgb & 0x00FFFFFF);
        int ring = (ringAlpha << 24) | (accentRgb & 0x00FFFFFF);
        int bright = (cornerAlpha << 24) | brightenRgb(accentRgb);
        // A 16x16 tint over the slot, a 2px ring around it, then eight 1px strips forming L-shaped
        // brackets just outside each corner of the ring.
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
        // During the first 650 ms a 1px ripple grows from the ring edge out to 7px while its alpha
        // falls from 190 to 0, e.g. at 325 ms it sits 4px out at alpha 95 times fade.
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
     * Uses the same 4000 ms life and 600 ms fade as the slot ping: a dark fixed-color background,
     * a 2px accent strip at the top and 1px dimmer sides and bottom.
     */
    public static void drawBannerBox(RectIntSink sink, int x, int y, int w, int h, int accentRgb, long ageMs) {
        if (sink == null || ageMs < 0 || ageMs >= 4000L) return;
        float fade = 1.0F;
        long remain = 4000L - ageMs;
        if (remain < 600L) fade = Math.max(0.0F, remain / 600.0F);
        int bgAlpha = HoloState.clampByte(Math.round(216.0F * fade));
        int borderAlpha = HoloState.clampByte(Math.round(235.0F * fade));
        int bg = (bgAlpha << 24) | 0x10141D;
        int accent = (borderAlpha << 24) | (accentRgb & 0x00FFFFFF);
        int dimBorder = (HoloState.clampByte(Math.round(130.0F * fade)) << 24) | (accentRgb & 0x00FFFFFF);
        sink.fill(x, y, x + w, y + h, bg);
        sink.fill(x, y, x + w, y + 2, accent);
        sink.fill(x, y + h - 1, x + w, y + h, dimBorder);
        sink.fill(x, y + 2, x + 1, y + h - 1, dimBorder);
        sink.fill(x + w - 1, y + 2, x + w, y + h - 1, dimBorder);
    }

    /**
     * Ages are not range-checked; past 4000 ms the fade is 0, so alpha reaches its floor of 8 and
     * never drops to 0.
     */
    public static int fadeTextColor(int rgb, long ageMs) {
        long remain = 4000L - ageMs;
        float fade = remain < 600L ? Math.max(0.0F, remain / 600.0F) : 1.0F;
        int a = Math.max(8, HoloState.clampByte(Math.round(255.0F * fade)));
        return (a << 24) | (rgb & 0x00FFFFFF);
    }

    // ── Furnace / menu field access ─────────────────────────────────────────

    private static int[] readFurnaceData(AbstractFurnaceMenu menu) {
        // Without a resolved field, or with a null menu, both values read as 0.
        if (FURNACE_DATA_FIELD == null || menu == null) return new int[] { 0, 0 };
        try {
            Object obj = FURNACE_DATA_FIELD.get(menu);
            if (!(obj instanceof ContainerData data)) return new int[] { 0, 0 };
            // Fewer than four data values cannot hold indices 0..3, so zeros are returned.
            if (data.m_6499_() < 4) return new int[] { 0, 0 };
            int litTime = Math.max(0, data.m_6413_(0));
            int litDuration = Math.max(0, data.m_6413_(1));
            int cookProgress = Math.max(0, data.m_6413_(2));
            int cookTotal = Math.max(0, data.m_6413_(3));
            // Both values scale to 0..255, e.g. cook progress 100 of 200 gives 128; a burn time
            // with no known duration reads as 180.
            int progress = cookTotal > 0 ? HoloState.clampByte(Math.round(cookProgress * 255.0F / cookTotal)) : 0;
            int burn = litDuration > 0 ? HoloState.clampByte(Math.round(litTime * 255.0F / litDuration)) : (litTime > 0 ? 180 : 0);
            return new int[] { progress, burn };
        } catch (ReflectiveOperationException ignored) {
            return new int[] { 0, 0 };
        }
    }

    /**
     * Takes the first declared field whose type is ContainerData and makes it accessible; null
     * when there is none.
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
     * Integer.MIN_VALUE marks a missing field, a missing target or a failed read, and
     * containerBounds tests for exactly that value.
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
     * Plain holder for the four resolved fields; any of them may be null.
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

    /** Resolve AbstractContainerScreen bounds by name, then by int-field position fallback. */
    private static BoundsFields resolveBoundsFields() {
        Field left = null, top = null, w = null, h = null;
        // Walks from AbstractContainerScreen up toward Screen, excluding Screen itself, and keeps
        // the first non-static int field with each exact name.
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
        // The positional fallback only fills fields that name lookup left null.
        if (left == null || top == null || w == null || h == null) {
            // Position fallback: non-static, non-final protected/public int fields in declaration order.
            List<Field> ints = new ArrayList<>();
            // Only AbstractContainerScreen's own fields are scanned here, in the order
            // getDeclaredFields returns them.
            for (Field f : AbstractContainerScreen.class.getDeclaredFields()) {
                int mod = f.getModifiers();
                if (f.getType() != int.class || Modifier.isStatic(mod)) continue;
                if (!(Modifier.isProtected(mod) || Modifier.isPublic(mod))) continue;
                if (Modifier.isFinal(mod)) continue;
                f.setAccessible(true);
                ints.add(f);
            }
            // With eight or more candidates, indices 0 and 1 become width and height and 6 and 7
            // become left and top; with exactly six, only left and top are taken from 4 and 5, so
            // the size comes from estimateSizeFromSlots.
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
        // Any other count leaves the remaining fields null, and containerBounds then estimates or
        // centres the panel.
        return new BoundsFields(left, top, w, h);
    }
}
