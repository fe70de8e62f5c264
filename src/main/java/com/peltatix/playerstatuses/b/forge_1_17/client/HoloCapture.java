/*
 * Captures the local client's open screen into a HoloState.Projection and supplies the geometry
 * and rectangle-drawing helpers used to show pings over container slots. capture picks a layout
 * from the menu type, or from the player's status when no container screen is open, encodes each
 * interactive slot into a small state byte, maps the mouse to normalized u/v over the slot area,
 * and adds furnace or result-slot extras. Screen position and size come from
 * AbstractContainerScreen fields found once by reflection when the class loads, with slot-based
 * estimates when a read fails. The ping drawing helpers share a 4 s lifetime with a 600 ms
 * fade-out and draw only through RectIntSink.
 */
package com.peltatix.playerstatuses.b.forge_1_17.client;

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

/** Reads the local screen and builds a {@link HoloState.Projection}. A menu that can't be read
 *  degrades to an empty projection. */
public final class HoloCapture {
    private HoloCapture() {}

    /** Client-side mouse-press edge tracking. */
    private static boolean lastMouseDown;
    /**
     * Incremented once per press edge in capture and wrapped to 16 bits; it is carried in every
     * projection capture returns, including the non-container fallback.
     */
    private static int localPulseSeq;

    /**
     * After a reset, a button still held at the next capture counts as a fresh edge, taking the
     * sequence to 1.
     */
    public static void resetPulse() { lastMouseDown = false; localPulseSeq = 0; }

    /** Description id of what the local player holds (for ghost-item sampling). May be empty. */
    public static String heldGhostHint(LocalPlayer player) {
        // Returns the empty string rather than null for a missing player or an empty held stack,
        // so callers can test with isEmpty.
        if (player == null) return "";
        ItemStack held = player.m_21205_();
        if (held == null || held.m_41619_()) return "";
        return HoloState.sanitizeDescId(held.m_41720_().m_5524_());
    }

    /** Capture the local screen into a projection. {@code includeSlots=false} skips the
     *  per-slot scan. */
    public static HoloState.Projection capture(Minecraft mc, PlayerStatus own, boolean includeSlots) {
        // These early returns also skip the edge tracking below, so lastMouseDown keeps its
        // previous value until a full capture runs.
        if (mc == null || mc.f_91074_ == null || own == null) return HoloState.Projection.EMPTY;
        Screen screen = ClientAccess.screen(mc);
        // A press counts only while some screen is open, and either of the two f_91067_ checks is
        // enough.
        boolean mouseDown = screen != null && mc.f_91067_ != null
                && (mc.f_91067_.m_91560_() || mc.f_91067_.m_91584_());
        // Only a false-to-true transition counts: a button held across three captures adds one,
        // and the mask wraps 0xFFFF back to 0.
        if (mouseDown && !lastMouseDown) localPulseSeq = (localPulseSeq + 1) & 0xFFFF;
        lastMouseDown = mouseDown;

        if (screen instanceof AbstractContainerScreen<?>) {
            AbstractContainerMenu menu = ((AbstractContainerScreen<?>) screen).m_6262_();
            if (menu == null) return HoloState.Projection.EMPTY;
            AbstractContainerScreen<?> cs = (AbstractContainerScreen<?>) screen;
            HoloState.LayoutKind layout = detectContainerLayout(menu, own);
            if (layout.isNone()) return HoloState.Projection.EMPTY;
            int[] bounds = containerBounds(cs);
            int maxInteractive = HoloGeometry.maxInteractiveSlot(layout);
            // slotCount is at most maxInteractive + 1, at most the menu's slot count, never above
            // 54, and 0 when maxInteractive is negative; for example maxInteractive 26 on a
            // 63-slot menu gives min(27, min(54, 63)) = 27.
            int slotCount = Math.min(Math.max(0, maxInteractive + 1), Math.min(54, menu.f_38839_.size()));
            byte[] states;
            // With includeSlots false or no interactive slots the projection still carries layout,
            // cursor and extras, just an empty state array.
            if (includeSlots && maxInteractive >= 0 && slotCount > 0) {
                states = new byte[slotCount];
                int i = 0;
                while (i < slotCount) {
                    Slot slot = (Slot) menu.f_38839_.get(i);
                    // A null slot is still encoded; encodeSlotState tolerates it by assuming a 64
                    // limit.
                    ItemStack stack = slot == null ? ItemStack.f_41583_ : slot.m_7993_();
                    states[i] = (byte) encodeSlotState(slot, stack);
                    i = i + 1;
                }
            } else {
                states = new byte[0];
            }
            float[] uv = computeContainerCursorUv(mc, cs, menu, bounds, maxInteractive);
            int progress = 0;
            int aux = 0;
            // The furnace branch tests the menu type, not the layout; the other branches set aux
            // to 1 when the given slot index holds an item.
            if (menu instanceof AbstractFurnaceMenu) {
                int[] fd = readFurnaceData((AbstractFurnaceMenu) menu);
                progress = fd[0];
                aux = fd[1];
            } else if (layout == HoloState.LayoutKind.CRAFTING) {
                aux = hasItem(menu, 0) ? 1 : 0;
            } else if (layout == HoloState.LayoutKind.ANVIL || layout == HoloState.LayoutKind.TRADING) {
                aux = hasItem(menu, 2) ? 1 : 0;
            }
            return new HoloState.Projection(layout, states, uv[0], uv[1], localPulseSeq, progress, aux);
        }

        // Outside container screens the layout comes only from the player's status, and the cursor
        // defaults to the centre (0.5, 0.5) when there is no screen, no f_91067_ or no m_91268_().
        HoloState.LayoutKind fallback = HoloState.LayoutKind.defaultFor(own);
        if (fallback.isNone()) return HoloState.Projection.EMPTY;
        float u = 0.5F;
        float v = 0.5F;
        if (screen != null && mc.f_91067_ != null && mc.m_91268_() != null) {
            // The m_91589_ reading is scaled by screen.f_96543_ over m_91268_().m_85443_(), then
            // divided by f_96543_ again below, so u equals the reading over m_85443_: a reading of
            // 960 with m_85443_ 1920 and f_96543_ 480 gives mx 240 and u 0.5.
            double mx = mc.f_91067_.m_91589_() * Math.max(1, screen.f_96543_)
                    / Math.max(1, mc.m_91268_().m_85443_());
            double my = mc.f_91067_.m_91594_() * Math.max(1, screen.f_96544_)
                    / Math.max(1, mc.m_91268_().m_85444_());
            u = HoloState.clamp01((float) (mx / Math.max(1, screen.f_96543_)));
            v = HoloState.clamp01((float) (my / Math.max(1, screen.f_96544_)));
        }
        // aux2 is 1 only for the TYPING layout while the player's activity is COMMAND.
        int aux2 = (fallback == HoloState.LayoutKind.TYPING && own.activity() == Activity.COMMAND) ? 1 : 0;
        return new HoloState.Projection(fallback, new byte[0], u, v, localPulseSeq, 0, aux2);
    }

    /**
     * Checks run in this order; an unmatched menu takes the status-based layout and, if that is
     * none, GENERIC_PANEL, so that last branch never returns a none kind.
     */
    private static HoloState.LayoutKind detectContainerLayout(AbstractContainerMenu menu, PlayerStatus own) {
        if (menu instanceof InventoryMenu) return HoloState.LayoutKind.INVENTORY;
        if (menu instanceof ChestMenu) {
            // The split is on the whole menu's slot list, e.g. a menu listing 90 slots maps to
            // CONTAINER_54 and one listing 63 to CONTAINER_27.
            return menu.f_38839_.size() >= 80 ? HoloState.LayoutKind.CONTAINER_54 : HoloState.LayoutKind.CONTAINER_27;
        }
        if (menu instanceof ShulkerBoxMenu) return HoloState.LayoutKind.CONTAINER_27;
        if (menu instanceof CraftingMenu) return HoloState.LayoutKind.CRAFTING;
        if (menu instanceof AbstractFurnaceMenu) return HoloState.LayoutKind.FURNACE;
        if (menu instanceof EnchantmentMenu) return HoloState.LayoutKind.ENCHANTING;
        if (menu instanceof AnvilMenu) return HoloState.LayoutKind.ANVIL;
        if (menu instanceof MerchantMenu) return HoloState.LayoutKind.TRADING;
        HoloState.LayoutKind fromStatus = HoloState.LayoutKind.defaultFor(own);
        return fromStatus.isNone() ? HoloState.LayoutKind.GENERIC_PANEL : fromStatus;
    }

    private static boolean hasItem(AbstractContainerMenu menu, int index) {
        // An out-of-range index reports false instead of throwing, so callers need not check the
        // menu size first.
        if (index < 0 || index >= menu.f_38839_.size()) return false;
        Slot s = (Slot) menu.f_38839_.get(index);
        return s != null && !s.m_7993_().m_41619_();
    }

    /** 0 empty, 1 plain stackable item, 2 other item, 3 enchanted, 4 full stack. */
    private static int encodeSlotState(Slot slot, ItemStack stack) {
        // Order sets precedence: an empty stack is 0, and an item passing m_41793_ is 3 even when
        // its stack is also full.
        if (stack == null || stack.m_41619_()) return 0;
        if (stack.m_41793_()) return 3;
        // With no slot to ask, the per-slot limit is taken as 64.
        int maxStack = slot == null ? 64 : slot.m_5866_(stack);
        // Full means count at least the slot limit for a stack passing m_41753_ with a limit above
        // 1: 64 of 64 gives 4, while 63 falls through to the next test.
        if (stack.m_41753_() && maxStack > 1 && stack.m_41613_() >= maxStack) return 4;
        if (!stack.m_41763_() && !stack.m_41768_() && stack.m_41753_()) return 1;
        return 2;
    }

    /** @return {@code {u, v}} mapped onto the rendered slot area when derivable, the container
     *  bounds otherwise. */
    private static float[] computeContainerCursorUv(Minecraft mc, AbstractContainerScreen<?> screen,
                                                    AbstractContainerMenu menu, int[] bounds,
                                                    int maxInteractive) {
        // Without f_91067_ or m_91268_() the cursor sits at the centre of the panel.
        if (mc.f_91067_ == null || mc.m_91268_() == null) return new float[]{0.5F, 0.5F};
        double mx = mc.f_91067_.m_91589_() * Math.max(1, screen.f_96543_)
                / Math.max(1, mc.m_91268_().m_85443_());
        double my = mc.f_91067_.m_91594_() * Math.max(1, screen.f_96544_)
                / Math.max(1, mc.m_91268_().m_85444_());
        double x0 = bounds[0];
        double y0 = bounds[1];
        double x1 = x0 + Math.max(1, bounds[2]);
        double y1 = y0 + Math.max(1, bounds[3]);
        // Tightening needs at least two interactive indices; with only one the whole container
        // bounds are used.
        if (maxInteractive >= 1 && !menu.f_38839_.isEmpty()) {
            // Tight bounds: min/max over the present menu slots' rendered positions, padded by
            // one half-slot each side.
            int limit = Math.min(maxInteractive + 1, menu.f_38839_.size());
            int minSx = Integer.MAX_VALUE;
            int minSy = Integer.MAX_VALUE;
            int maxSx = Integer.MIN_VALUE;
            int maxSy = Integer.MIN_VALUE;
            int count = 0;
            for (int i = 0; i < limit; i++) {
                Slot slot = (Slot) menu.f_38839_.get(i);
                if (slot == null) continue;
                minSx = Math.min(minSx, slot.f_40220_);
                minSy = Math.min(minSy, slot.f_40221_);
                // Each slot is treated as a 16-pixel square from its origin.
                maxSx = Math.max(maxSx, slot.f_40220_ + 16);
                maxSy = Math.max(maxSy, slot.f_40221_ + 16);
                count++;
            }
            // For example slot origins from x 8 to 152 give maxSx 168; with left 100 the span
            // becomes 100 + 8 - 8 = 100 to 100 + 168 + 8 = 276.
            if (count >= 2 && maxSx > minSx && maxSy > minSy) {
                x0 = bounds[0] + minSx - 8.0;
                y0 = bounds[1] + minSy - 8.0;
                x1 = bounds[0] + maxSx + 8.0;
                y1 = bounds[1] + maxSy + 8.0;
            }
        }
        // The divisor is at least 1, and a pointer outside the span clamps to 0 or 1 instead of
        // leaving the range.
        float u = HoloState.clamp01((float) ((mx - x0) / Math.max(1.0, x1 - x0)));
        float v = HoloState.clamp01((float) ((my - y0) / Math.max(1.0, y1 - y0)));
        return new float[]{u, v};
    }

    // --- Geometry helpers (AbstractContainerScreen internals read by reflection; bounds are
    //     {left, top, imageWidth, imageHeight}). ----

    private static final class BoundsFields {
        final Field leftPos;
        final Field topPos;
        final Field imageWidth;
        final Field imageHeight;
        BoundsFields(Field l, Field t, Field w, Field h) {
            this.leftPos = l; this.topPos = t; this.imageWidth = w; this.imageHeight = h;
        }
    }

    /**
     * Resolved once when the class loads; a field that cannot be found stays null, and reading it
     * yields the Integer.MIN_VALUE sentinel.
     */
    private static final BoundsFields BOUNDS_FIELDS = resolveBoundsFields();

    public static int[] containerBounds(AbstractContainerScreen<?> screen) {
        // A null screen yields a default 176 by 166 box at the origin.
        if (screen == null) return new int[]{0, 0, 176, 166};
        int width = readIntField(BOUNDS_FIELDS.imageWidth, screen);
        int height = readIntField(BOUNDS_FIELDS.imageHeight, screen);
        // A sentinel or non-positive size is replaced from the slot-based estimate, one dimension
        // at a time.
        if (width <= 0 || height <= 0) {
            int[] slotExtent = estimateSizeFromSlots(screen.m_6262_());
            if (width <= 0) width = slotExtent[0];
            if (height <= 0) height = slotExtent[1];
        }
        int left = readIntField(BOUNDS_FIELDS.leftPos, screen);
        int top = readIntField(BOUNDS_FIELDS.topPos, screen);
        // A missing position centres the box: f_96543_ 480 and width 176 give left 152.
        if (left == Integer.MIN_VALUE) left = (screen.f_96543_ - width) / 2;
        if (top == Integer.MIN_VALUE) top = (screen.f_96544_ - height) / 2;
        return new int[]{left, top, width, height};
    }

    /** Rendered (screen-space) origin of a holo slot index, or null when not rendered. */
    public static int[] slotScreenCoords(AbstractContainerScreen<?> screen, int holoSlotIndex) {
        if (screen == null || holoSlotIndex < 0) return null;
        AbstractContainerMenu menu = screen.m_6262_();
        if (menu == null || holoSlotIndex >= menu.f_38839_.size()) return null;
        // Detection here uses PlayerStatus.NONE, so for menu types outside the listed ones the
        // layout, and so the slot limit, can differ from capture's.
        HoloState.LayoutKind layout = detectContainerLayout(menu, PlayerStatus.NONE);
        int limit = HoloGeometry.maxInteractiveSlot(layout);
        if (limit < 0 || holoSlotIndex > limit) return null;
        Slot slot = (Slot) menu.f_38839_.get(holoSlotIndex);
        if (slot == null) return null;
        int[] bounds = containerBounds(screen);
        // The result is the slot's top-left corner in screen space: container origin plus the
        // slot's own offset.
        return new int[]{bounds[0] + slot.f_40220_, bounds[1] + slot.f_40221_};
    }

    private static int[] estimateSizeFromSlots(AbstractContainerMenu menu) {
        if (menu == null || menu.f_38839_.isEmpty()) return new int[]{176, 166};
        int maxX = 0;
        int maxY = 0;
        int i = 0;
        while (i < menu.f_38839_.size()) {
            Slot s = (Slot) menu.f_38839_.get(i);
            if (s != null) {
                maxX = Math.max(maxX, s.f_40220_);
                maxY = Math.max(maxY, s.f_40221_);
            }
            i = i + 1;
        }
        // The estimate is the farthest slot origin plus an 18-pixel cell and a 7-pixel margin,
        // never below 176 by 166; maxX 152 gives 177.
        int w = Math.max(176, maxX + 18 + 7);
        int h = Math.max(166, maxY + 18 + 7);
        return new int[]{w, h};
    }

    private static int readIntField(Field field, Object target) {
        // Integer.MIN_VALUE marks a missing value; containerBounds treats it as missing for
        // position and, being non-positive, for size as well.
        if (field == null || target == null) return Integer.MIN_VALUE;
        try {
            return field.getInt(target);
        } catch (ReflectiveOperationException ignored) {
            return Integer.MIN_VALUE;
        }
    }

    // --- Ping banner. -------------------------------------

    /** Component for one ping banner: the knock line for an AFK knock, otherwise the ping
     *  line with the sender's ghost item. */
    public static Component pingBannerComponent(Minecraft mc, HoloState.Event event) {
        String senderName = ClientSide.playerName(mc, event.sender());
        // A KNOCK_AFK event gets the knock line without any ghost item; every other action uses
        // the ping line.
        if (event.action() == HoloState.Action.KNOCK_AFK) {
            return StatusText.holoKnockReceived(senderName);
        }
        return StatusText.holoPingBanner(senderName, event.ghostItemDescId());
    }

    /** Geometry the renderer needs to draw a banner box for one screen: {x, y, w, h}. */
    public static int[] bannerGeometry(AbstractContainerScreen<?> screen, int textWidth) {
        int[] bounds = containerBounds(screen);
        // The box is at least 96 wide and otherwise the text width plus 18, so text 100 wide gives
        // 118.
        int w = Math.max(96, textWidth + 18);
        int h = 16;
        int cx = bounds[0] + bounds[2] / 2;
        // Centred over the container and kept 4 pixels inside the screen edges; the outer Math.max
        // wins on a narrow screen, pinning the box to x = 4.
        int x = Math.max(4, Math.min(screen.f_96543_ - w - 4, cx - w / 2));
        // Placed 4 pixels above the container top, but never above y = 4.
        int y = Math.max(4, bounds[1] - h - 4);
        return new int[]{x, y, w, h};
    }

    /** Minimal rectangle fill sink used by the ping drawing helpers. */
    public interface RectIntSink {
        void fill(int x0, int y0, int x1, int y1, int argb);
    }

    /** Text color with the ping fade: full alpha until the final 600 ms of the 4 s lifetime,
     *  then a linear ramp (floor alpha 8). */
    public static int fadeTextColor(int rgb, long ageMs) {
        // At age 3700 the remaining 300 ms gives fade 0.5 and alpha 128; past 4000 ms the fade is
        // 0, so alpha rests at the floor of 8.
        long remain = 4000L - ageMs;
        float fade = remain < 600L
                ? Math.max(0.0F, remain / 600.0F) : 1.0F;
        int a = Math.max(8, HoloState.clampByte(Math.round(255.0F * fade)));
        return (a << 24) | (rgb & 0x00FFFFFF);
    }

    /** Marker hue → brighter ping border (+55 per channel, clamped). */
    private static int brightenRgb(int rgb) {
        // Each channel is raised separately and capped, so 200 becomes 255 and 240 is clamped to
        // 255.
        int r = Math.min(255, ((rgb >>> 16) & 0xFF) + 55);
        int g = Math.min(255, ((rgb >>> 8) & 0xFF) + 55);
        int b = Math.min(255, (rgb & 0xFF) + 55);
        return (r << 16) | (g << 8) | b;
    }

    /**
     * Draws one ping marker at a slot: a tinted cell, a pulsing border ring, bright corner
     * brackets and an expanding ripple during the first 650 ms. Everything fades out over the
     * final 600 ms of the 4 s lifetime.
     */
    public static void drawSlotPingRects(RectIntSink sink, int sx, int sy,
                                         int accentRgb, long ageMs) {
        // Nothing is drawn for ages outside [0, 4000).
        if (sink == null || ageMs < 0L || ageMs >= 4000L) return;
        float fade = 1.0F;
        long remain = 4000L - ageMs;
        if (remain < 600L) {
            fade = Math.max(0.0F, remain / 600.0F);
        }
        // Alpha pulse between 30% and 100%.
        float pulse = 0.65F + 0.35F * (float) Math.sin(ageMs * 0.011);
        int tintAlpha = HoloState.clampByte(Math.round(34.0F * fade * pulse));
        int ringAlpha = HoloState.clampByte(Math.round(230.0F * fade * pulse));
        // The corner brackets only fade; they take no part in the pulse.
        int cornerAlpha = HoloState.clampByte(Math.round(255.0F * fade));
        int tint = (tintAlpha << 24) | (accentRgb & 0x00FFFFFF);
        int ring = (ringAlpha << 24) | (accentRgb & 0x00FFFFFF);
        int bright = (cornerAlpha << 24) | brightenRgb(accentRgb);
        sink.fill(sx, sy, sx + 16, sy + 16, tint);
        // The ring is 2 pixels thick around the 16-pixel cell; the top and bottom bars span the
        // full width and the side bars only the cell height, so the fills never overlap.
        sink.fill(sx - 2, sy - 2, sx + 18, sy, ring);
        sink.fill(sx - 2, sy + 16, sx + 18, sy + 18, ring);
        sink.fill(sx - 2, sy, sx, sy + 16, ring);
        sink.fill(sx + 16, sy, sx + 18, sy + 16, ring);
        // Each of the four corners gets a 5-pixel horizontal and a 5-pixel vertical 1-pixel bar,
        // one pixel outside the ring.
        sink.fill(sx - 3, sy - 3, sx + 2, sy - 2, bright);
        sink.fill(sx - 3, sy - 3, sx - 2, sy + 2, bright);
        sink.fill(sx + 14, sy - 3, sx + 19, sy - 2, bright);
        sink.fill(sx + 18, sy - 3, sx + 19, sy + 2, bright);
        sink.fill(sx - 3, sy + 18, sx + 2, sy + 19, bright);
        sink.fill(sx - 3, sy + 14, sx - 2, sy + 19, bright);
        sink.fill(sx + 14, sy + 18, sx + 19, sy + 19, bright);
        sink.fill(sx + 18, sy + 14, sx + 19, sy + 19, bright);
        // Ripple ring: expands up to 7 px outside the border and fades over the first ~650 ms.
        if (ageMs < 650L) {
            // At age 325, t is 0.5, expand rounds 3.5 to 4, and the ripple alpha is 95 before the
            // end fade.
            float t = ageMs / 650.0F;
            int expand = Math.round(t * 7.0F);
            int rAlpha = HoloState.clampByte(Math.round((1.0F - t) * 190.0F * fade));
            int ripple = (rAlpha << 24) | (bright & 0x00FFFFFF);
            int x0 = sx - 2 - expand;
            int y0 = sy - 2 - expand;
            int x1 = sx + 18 + expand;
            int y1 = sy + 18 + expand;
            // A 1-pixel outline: the top and bottom rows cover the corners, so the sides span only
            // the rows between them.
            sink.fill(x0, y0, x1, y0 + 1, ripple);
            sink.fill(x0, y1 - 1, x1, y1, ripple);
            sink.fill(x0, y0 + 1, x0 + 1, y1 - 1, ripple);
            sink.fill(x1 - 1, y0 + 1, x1, y1 - 1, ripple);
        }
    }

    /**
     * Draws the ping banner background: a faded dark box with a 2 px accent top line and a
     * dimmer accent border on the other sides. Geometry comes from {@link #bannerGeometry}.
     */
    public static void drawBannerBox(RectIntSink sink, int x, int y, int w, int h,
                                     int accentRgb, long ageMs) {
        if (sink == null || ageMs < 0L || ageMs >= 4000L) return;
        float fade = 1.0F;
        long remain = 4000L - ageMs;
        if (remain < 600L) {
            fade = Math.max(0.0F, remain / 600.0F);
        }
        // The background base colour is fixed; only the borders take the accent colour.
        int bgAlpha = HoloState.clampByte(Math.round(216.0F * fade));
        int borderAlpha = HoloState.clampByte(Math.round(235.0F * fade));
        int bg = (bgAlpha << 24) | 0x10141D;
        int accent = (borderAlpha << 24) | (accentRgb & 0x00FFFFFF);
        int dimBorder = (HoloState.clampByte(Math.round(130.0F * fade)) << 24)
                | (accentRgb & 0x00FFFFFF);
        sink.fill(x, y, x + w, y + h, bg);
        // The accent covers the top 2 rows; the dim sides start below it at y + 2 and stop above
        // the 1-pixel bottom line.
        sink.fill(x, y, x + w, y + 2, accent);
        sink.fill(x, y + h - 1, x + w, y + h, dimBorder);
        sink.fill(x, y + 2, x + 1, y + h - 1, dimBorder);
        sink.fill(x + w - 1, y + 2, x + w, y + h - 1, dimBorder);
    }

    /**
     * Found by type once when the class loads; when no such field exists readFurnaceData always
     * returns zeros.
     */
    private static final Field FURNACE_DATA_FIELD = findFurnaceDataField();

    /** @return {@code {cookProgress, burn}} scaled to 0..255. */
    private static int[] readFurnaceData(AbstractFurnaceMenu menu) {
        if (FURNACE_DATA_FIELD == null || menu == null) return new int[]{0, 0};
        try {
            Object obj = FURNACE_DATA_FIELD.get(menu);
            if (!(obj instanceof ContainerData)) return new int[]{0, 0};
            ContainerData data = (ContainerData) obj;
            // Four values are required; fewer give zeros rather than an index error.
            if (data.m_6499_() < 4) return new int[]{0, 0};
            int litTime = Math.max(0, data.m_6413_(0));
            int litDuration = Math.max(0, data.m_6413_(1));
            int cookProgress = Math.max(0, data.m_6413_(2));
            int cookTotal = Math.max(0, data.m_6413_(3));
            // Negative values were already clamped to 0, and a cookTotal of 0 yields 0; progress
            // 100 of 200 gives round(127.5) = 128.
            int progress = cookTotal > 0 ? HoloState.clampByte(Math.round(cookProgress * 255.0F / cookTotal)) : 0;
            int burn = litDuration > 0
                    ? HoloState.clampByte(Math.round(litTime * 255.0F / litDuration))
                    : (litTime > 0 ? 180 : 0);
            return new int[]{progress, burn};
        } catch (ReflectiveOperationException ignored) {
            return new int[]{0, 0};
        }
    }

    /**
     * Only fields declared directly on AbstractFurnaceMenu are searched, and the first
     * ContainerData-typed one is used.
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

    /** Finds the screen's position/size fields by name, falling back to declaration order. */
    private static BoundsFields resolveBoundsFields() {
        // The named search walks from AbstractContainerScreen up to, but not including, Screen,
        // considering only non-static int fields; the first match for each name wins.
        Field left = null;
        Field top = null;
        Field w = null;
        Field h = null;
        Class<?> cls = AbstractContainerScreen.class;
        while (cls != null && cls != Screen.class) {
            for (Field f : cls.getDeclaredFields()) {
                if (f.getType() != int.class || Modifier.isStatic(f.getModifiers())) continue;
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
            cls = cls.getSuperclass();
        }
        // The fallback looks only at AbstractContainerScreen's own non-static, non-final,
        // protected or public int fields, in declaration order; with 8 or more, indices 0 and 1
        // are taken as size and 6 and 7 as position, with exactly 6 only the position comes from 4
        // and 5, and any other count leaves the missing fields null.
        if (left == null || top == null || w == null || h == null) {
            List<Field> ints = new ArrayList<>();
            for (Field f : AbstractContainerScreen.class.getDeclaredFields()) {
                int mod = f.getModifiers();
                if (f.getType() != int.class || Modifier.isStatic(mod)) continue;
                if (!(Modifier.isProtected(mod) || Modifier.isPublic(mod))) continue;
                if (Modifier.isFinal(mod)) continue;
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
