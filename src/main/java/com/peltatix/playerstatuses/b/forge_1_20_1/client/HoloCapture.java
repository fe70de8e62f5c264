/*
 * Builds a hologram projection of what the local player has open: capture sorts the current
 * container menu, or outside containers the player's status, into a layout kind. It then encodes
 * up to 54 slot states as bytes, maps the cursor to 0..1 UV over the interactive slot area, and
 * adds furnace progress or an output flag. Each new press of the mouse-button check bumps a 16-bit
 * pulse counter held in static state, so resetPulse belongs at session start. Screen bounds come
 * from reflective fields resolved once at class load, and they also place slot highlights and
 * banners. The draw helpers push ARGB rectangles into a caller sink, fading over the last 600 ms
 * of a 4000 ms life.
 */
package com.peltatix.playerstatuses.b.forge_1_20_1.client;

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
 * Forge 1.20.1 client-only capture helpers.
 */
public final class HoloCapture {
    /**
     * Resolved once at class load; when AbstractFurnaceMenu declares no ContainerData field this
     * is null and readFurnaceData reports zeros.
     */
    private static final Field FURNACE_DATA_FIELD = findFurnaceDataField();
    /**
     * Any of the four handles may be null; readIntField then yields Integer.MIN_VALUE, which
     * containerBounds treats as unknown and replaces with an estimate.
     */
    private static final BoundsFields BOUNDS_FIELDS = resolveBoundsFields();

    /**
     * Reading from the previous capture call, so a held button counts once and only a new press
     * raises the pulse.
     */
    private static boolean lastMouseDown;
    /**
     * Kept to 16 bits: 0xffff + 1 masked with 0xffff wraps to 0.
     */
    private static int localPulseSeq;

    private HoloCapture() {
    }

    /** Clears pulse detection state for a fresh client session. */
    public static void resetPulse() {
        lastMouseDown = false;
        localPulseSeq = 0;
    }

    /** Description id of the main-hand item, or "" if the hand is empty. */
    public static String heldGhostHint(LocalPlayer player) {
        if (player == null) return "";
        ItemStack held = player.m_21205_();
        if (held == null || held.m_41619_()) return "";
        // The id is passed through HoloState.sanitizeDescId before it leaves, so callers never see
        // the raw value.
        return HoloState.sanitizeDescId(held.m_41720_().m_5524_());
    }

    /**
     * Detect the layout the local player has open and compute the cursor UV and, when
     * {@code includeSlots} is set, the per-slot states. Returns {@link HoloState.Projection#EMPTY}
     * when there is no player or no layout applies to the current status or menu.
     */
    public static HoloState.Projection capture(Minecraft mc, PlayerStatus own, boolean includeSlots) {
        if (mc == null || mc.f_91074_ == null || own == null) return HoloState.Projection.EMPTY;
        Screen screen = ClientAccess.screen(mc);
        // A press only counts while some screen is open; with no screen lastMouseDown drops to
        // false, so a press right after a screen opens still counts as new.
        boolean mouseDown = screen != null
                && mc.f_91067_ != null
                && (mc.f_91067_.m_91560_() || mc.f_91067_.m_91584_());
        // Rising edge only: false then true increments the counter, and true then true leaves it.
        if (mouseDown && !lastMouseDown) {
            localPulseSeq = (localPulseSeq + 1) & 0xffff;
        }
        lastMouseDown = mouseDown;

        if (screen instanceof AbstractContainerScreen<?> ctScreen) {
            AbstractContainerMenu menu = ctScreen.m_6262_();
            if (menu == null) return HoloState.Projection.EMPTY;
            HoloState.LayoutKind layout = detectContainerLayout(menu, own);
            if (layout.isNone()) return HoloState.Projection.EMPTY;

            int[] bounds = containerBounds(ctScreen);
            int maxSlot = HoloGeometry.maxInteractiveSlot(layout);
            // Caps the slot array at the layout's interactive range, the menu size and 54. For
            // example, maxSlot 26 in a menu of 63 slots gives min(27, min(54, 63)) = 27 bytes;
            // maxSlot -1 gives 0, so no slots are sent.
            int slotLimit = Math.min(Math.max(0, maxSlot + 1), Math.min(54, menu.f_38839_.size()));
            byte[] slots;
            // With includeSlots false an empty array is still sent, so layout, UV, pulse and aux
            // travel without the per-slot cost.
            if (includeSlots && maxSlot >= 0 && slotLimit > 0) {
                slots = new byte[slotLimit];
                for (int i = 0; i < slotLimit; i++) {
                    Slot slot = menu.f_38839_.get(i);
                    ItemStack stack = slot == null ? ItemStack.f_41583_ : slot.m_7993_();
                    slots[i] = (byte) encodeSlotState(slot, stack);
                }
            } else {
                slots = new byte[0];
            }

            float[] uv = computeContainerCursorUv(mc, ctScreen, menu, bounds, maxSlot);
            int progress = 0;
            int aux = 0;
            // Tested on the menu type rather than the layout; progress and aux then carry the
            // 0..255 cook and burn fractions from readFurnaceData.
            if (menu instanceof AbstractFurnaceMenu) {
                int[] furnace = readFurnaceData((AbstractFurnaceMenu) menu);
                progress = furnace[0];
                aux = furnace[1];
            } else if (layout == HoloState.LayoutKind.CRAFTING) {
                aux = hasItem(menu, 0) ? 1 : 0; // output preview
            } else if (layout == HoloState.LayoutKind.ANVIL || layout == HoloState.LayoutKind.TRADING) {
                aux = hasItem(menu, 2) ? 1 : 0; // output slot
            }
            return new HoloState.Projection(layout, slots, uv[0], uv[1], localPulseSeq, progress, aux);
        }

        // Not a container screen: fall back to the layout matching the player's activity.
        HoloState.LayoutKind fallback = HoloState.LayoutKind.defaultFor(own);
        if (fallback.isNone()) return HoloState.Projection.EMPTY;
        float u = 0.5f;
        float v = 0.5f;
        // Outside containers the cursor maps over the whole screen rather than a panel; it stays
        // at the 0.5 centre when no screen, mouse handler or window exists.
        if (screen != null && mc.f_91067_ != null && mc.m_91268_() != null) {
            // Converts window pixels to GUI units: a mouse at 960 in a 1920-pixel window with GUI
            // width 480 gives mx 240 and u 0.5. Math.max(1, …) keeps a zero-sized window from
            // dividing by zero.
            double mx = mc.f_91067_.m_91589_() * Math.max(1, screen.f_96543_) / Math.max(1, mc.m_91268_().m_85443_());
            double my = mc.f_91067_.m_91594_() * Math.max(1, screen.f_96544_) / Math.max(1, mc.m_91268_().m_85444_());
            u = HoloState.clamp01((float) (mx / Math.max(1, screen.f_96543_)));
            v = HoloState.clamp01((float) (my / Math.max(1, screen.f_96544_)));
        }
        // aux 1 marks command typing as opposed to ordinary chat typing under the shared TYPING
        // layout.
        int aux = fallback == HoloState.LayoutKind.TYPING && own.activity() == Activity.COMMAND
                ? 1
                : 0;
        return new HoloState.Projection(fallback, new byte[0], u, v, localPulseSeq, 0, aux);
    }

    /**
     * Checks run in order and the first instanceof match wins. Unrecognised menus take the
     * status-based layout and fall back to GENERIC_PANEL when that one is none.
     */
    private static HoloState.LayoutKind detectContainerLayout(AbstractContainerMenu menu, PlayerStatus own) {
        if (menu instanceof InventoryMenu) return HoloState.LayoutKind.INVENTORY;
        if (menu instanceof ChestMenu) {
            // The chest menu's slot list also holds the 36 player-inventory slots, so a 3-row
            // chest has 63 slots and a 6-row chest has 90; 80 separates the two.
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
        // Out-of-range indexes, such as an output index on a small menu, read as empty instead of
        // throwing.
        if (index < 0 || index >= menu.f_38839_.size()) return false;
        Slot slot = menu.f_38839_.get(index);
        return slot != null && !slot.m_7993_().m_41619_();
    }

    private static int encodeSlotState(Slot slot, ItemStack stack) {
        if (stack == null || stack.m_41619_()) return 0;
        if (stack.m_41793_()) return 3;
        // Without a slot the limit defaults to 64. The maxStack > 1 test keeps slots that hold one
        // item from all reading as full.
        int maxStack = slot == null ? 64 : slot.m_5866_(stack);
        if (stack.m_41753_() && maxStack > 1 && stack.m_41613_() >= maxStack) {
            return 4;
        }
        if (!stack.m_41763_() && !stack.m_41768_() && stack.m_41753_()) {
            return 1;
        }
        return 2;
    }

    /**
     * Returns {u, v} in 0..1 relative to either the container image or the padded union of
     * interactive slots, with the cursor converted to GUI units the same way as the fallback path.
     */
    private static float[] computeContainerCursorUv(Minecraft mc, AbstractContainerScreen<?> screen,
            AbstractContainerMenu menu, int[] bounds, int maxInteractive) {
        if (mc.f_91067_ == null || mc.m_91268_() == null) {
            return new float[]{0.5f, 0.5f};
        }
        double mx = mc.f_91067_.m_91589_() * Math.max(1, screen.f_96543_) / Math.max(1, mc.m_91268_().m_85443_());
        double my = mc.f_91067_.m_91594_() * Math.max(1, screen.f_96544_) / Math.max(1, mc.m_91268_().m_85444_());

        // When at least two interactive slots exist, map the cursor over their union
        // (padded by 8px) instead of the whole container image.
        double x0 = bounds[0];
        double y0 = bounds[1];
        double x1 = x0 + Math.max(1, bounds[2]);
        double y1 = y0 + Math.max(1, bounds[3]);
        // maxInteractive >= 1 means at least two candidate slots; with fewer, the whole container
        // image is the target area.
        if (maxInteractive >= 1 && !menu.f_38839_.isEmpty()) {
            int limit = Math.min(maxInteractive + 1, menu.f_38839_.size());
            int minSx = Integer.MAX_VALUE;
            int minSy = Integer.MAX_VALUE;
            int maxSx = Integer.MIN_VALUE;
            int maxSy = Integer.MIN_VALUE;
            int count = 0;
            for (int i = 0; i < limit; i++) {
                Slot slot = menu.f_38839_.get(i);
                if (slot == null) continue;
                minSx = Math.min(minSx, slot.f_40220_);
                minSy = Math.min(minSy, slot.f_40221_);
                // Slots are treated as 16 units square from their top-left offset inside the
                // container image.
                maxSx = Math.max(maxSx, slot.f_40220_ + 16);
                maxSy = Math.max(maxSy, slot.f_40221_ + 16);
                count++;
            }
            // Example: slots at x 8 and 26 in an image with left 100 give x0 = 100 + 8 - 8 = 100
            // and x1 = 100 + 42 + 8 = 150, so a cursor at 125 has u 0.5.
            if (count >= 2 && maxSx > minSx && maxSy > minSy) {
                x0 = bounds[0] + minSx - 8.0;
                y0 = bounds[1] + minSy - 8.0;
                x1 = bounds[0] + maxSx + 8.0;
                y1 = bounds[1] + maxSy + 8.0;
            }
        }
        // Clamping pins a cursor outside the area to the nearest edge rather than producing values
        // beyond 0..1.
        float u = HoloState.clamp01((float) ((mx - x0) / Math.max(1.0, x1 - x0)));
        float v = HoloState.clamp01((float) ((my - y0) / Math.max(1.0, y1 - y0)));
        return new float[]{u, v};
    }

    // ---- AbstractContainerScreen geometry / strings ----

    public static int[] containerBounds(AbstractContainerScreen<?> screen) {
        // With no screen, a 176×166 panel at the origin is assumed.
        if (screen == null) return new int[]{0, 0, 176, 166};
        int width = readIntField(BOUNDS_FIELDS.imageWidth, screen);
        int height = readIntField(BOUNDS_FIELDS.imageHeight, screen);
        // A missing field reads as Integer.MIN_VALUE, and this test also catches zero, so either
        // falls back to the size estimated from slot positions.
        if (width <= 0 || height <= 0) {
            int[] slotExtent = estimateSizeFromSlots(screen.m_6262_());
            if (width <= 0) width = slotExtent[0];
            if (height <= 0) height = slotExtent[1];
        }
        int left = readIntField(BOUNDS_FIELDS.leftPos, screen);
        int top = readIntField(BOUNDS_FIELDS.topPos, screen);
        // Unknown position falls back to centring: screen width 480 and image width 176 give left
        // (480 - 176) / 2 = 152.
        if (left == Integer.MIN_VALUE) left = (screen.f_96543_ - width) / 2;
        if (top == Integer.MIN_VALUE) top = (screen.f_96544_ - height) / 2;
        return new int[]{left, top, width, height};
    }

    /**
     * Returns the slot's top-left in screen coordinates, or null when the index lies outside the
     * menu, the layout's interactive range or a null slot. PlayerStatus.NONE is passed, so an
     * unrecognised menu's layout depends only on what defaultFor gives for NONE.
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

    public static Component pingBannerComponent(Minecraft mc, HoloState.Event event) {
        // A KNOCK_AFK event gets the knock text without an item; every other action gets the ping
        // banner, which names the ghost item.
        String senderName = ClientSide.playerName(mc, event.sender());
        if (event.action() == HoloState.Action.KNOCK_AFK) {
            return StatusText.holoKnockReceived(senderName);
        }
        return StatusText.holoPingBanner(senderName, event.ghostItemDescId());
    }

    /** Banner geometry centered above the container; returns x,y,w,h for the toast. */
    public static int[] bannerGeometry(AbstractContainerScreen<?> screen, int textWidth) {
        int[] bounds = containerBounds(screen);
        // The width covers the text plus 18 units and is never under 96: text 60 gives 96, and
        // text 100 gives 118.
        int w = Math.max(96, textWidth + 18);
        int h = 16;
        int centerX = bounds[0] + bounds[2] / 2;
        // Centred on the container, then kept 4 units inside both screen edges; if the screen is
        // narrower than w + 8, the outer max wins and x is 4.
        int x = Math.max(4, Math.min(screen.f_96543_ - w - 4, centerX - w / 2));
        // Sits 4 units above the container top, but never less than 4 from the screen top.
        int y = Math.max(4, bounds[1] - h - 4);
        return new int[]{x, y, w, h};
    }

    // ---- client-only render math ----

    public interface RectIntSink {
        /**
         * Receives absolute left, top, right, bottom corners and a packed ARGB colour with alpha
         * in the top byte.
         */
        void fill(int left, int top, int right, int bottom, int color);
    }

    /**
     * Highlight box drawn around a pinged slot: translucent fill + 2px border + corner
     * brackets + an expanding ripple ring at birth.
     * Alpha/pulse scale down over the last 600ms so entries don't pop out.
     */
    public static void drawSlotPingRects(RectIntSink sink, int sx, int sy, int accentRgb, long ageMs) {
        // Entries live 4000 ms; negative or expired ages draw nothing.
        if (sink == null || ageMs < 0L || ageMs >= 4000L) return;
        float fade = 1f;
        long remain = 4000L - ageMs;
        // Fade runs from 1 down to 0 over the last 600 ms: ageMs 3700 leaves remain 300 and gives
        // fade 0.5.
        if (remain < 600L) fade = Math.max(0f, remain / 600f);
        // The pulse swings between 0.3 and 1.0 and repeats about every 571 ms (2π / 0.011).
        float pulse = 0.65f + 0.35f * (float) Math.sin(ageMs * 0.011);
        int tintA = HoloState.clampByte(Math.round(34f * fade * pulse));
        int ringA = HoloState.clampByte(Math.round(230f * fade * pulse));
        int brightA = HoloState.clampByte(Math.round(255f * fade));
        int tint = (tintA << 24) | (accentRgb & 0xffffff);
        int ring = (ringA << 24) | (accentRgb & 0xffffff);
        int bright = (brightA << 24) | brightenRgb(accentRgb);
        // Order: tint over the 16×16 slot, then a 2-unit ring just outside it, then the corner
        // brackets on top.
        sink.fill(sx, sy, sx + 16, sy + 16, tint);
        sink.fill(sx - 2, sy - 2, sx + 18, sy, ring);
        sink.fill(sx - 2, sy + 16, sx + 18, sy + 18, ring);
        sink.fill(sx - 2, sy, sx, sy + 16, ring);
        sink.fill(sx + 16, sy, sx + 18, sy + 16, ring);
        // Eight strips make four L-shaped brackets 5 units long, one unit outside the ring at each
        // corner, drawn at full brightness apart from fade.
        sink.fill(sx - 3, sy - 3, sx + 2, sy - 2, bright);
        sink.fill(sx - 3, sy - 3, sx - 2, sy + 2, bright);
        sink.fill(sx + 14, sy - 3, sx + 19, sy - 2, bright);
        sink.fill(sx + 18, sy - 3, sx + 19, sy + 2, bright);
        sink.fill(sx - 3, sy + 18, sx + 2, sy + 19, bright);
        sink.fill(sx - 3, sy + 14, sx - 2, sy + 19, bright);
        sink.fill(sx + 14, sy + 18, sx + 19, sy + 19, bright);
        sink.fill(sx + 18, sy + 14, sx + 19, sy + 19, bright);
        // For the first 650 ms a 1-unit ripple grows outward from the ring and fades out.
        if (ageMs < 650L) {
            float t = ageMs / 650f;
            // At ageMs 325, t is 0.5, the ripple sits 4 units beyond the ring (3.5 rounds up) and
            // its alpha is round(0.5 × 190) = 95 before fade.
            int expand = Math.round(t * 7f);
            int rAlpha = HoloState.clampByte(Math.round((1f - t) * 190f * fade));
            int ripple = (rAlpha << 24) | (bright & 0xffffff);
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

    public static void drawBannerBox(RectIntSink sink, int x, int y, int w, int h, int accentRgb, long ageMs) {
        // Uses the same 4000 ms life and 600 ms fade as the slot highlight, so a banner and its
        // slot vanish together when given the same age.
        if (sink == null || ageMs < 0L || ageMs >= 4000L) return;
        float fade = 1f;
        long remain = 4000L - ageMs;
        if (remain < 600L) fade = Math.max(0f, remain / 600f);
        int bgA = HoloState.clampByte(Math.round(216f * fade));
        int borderA = HoloState.clampByte(Math.round(235f * fade));
        int bg = (bgA << 24) | 0x10141d;
        int accent = (borderA << 24) | (accentRgb & 0xffffff);
        int dimBorder = (HoloState.clampByte(Math.round(130f * fade)) << 24) | (accentRgb & 0xffffff);
        // A dark translucent background, then a 2-unit accent strip on top and dimmer 1-unit lines
        // on the other three sides.
        sink.fill(x, y, x + w, y + h, bg);
        sink.fill(x, y, x + w, y + 2, accent);
        sink.fill(x, y + h - 1, x + w, y + h, dimBorder);
        sink.fill(x, y + 2, x + 1, y + h - 1, dimBorder);
        sink.fill(x + w - 1, y + 2, x + w, y + h - 1, dimBorder);
    }

    /** Text color with the last 600ms fading alpha. */
    public static int fadeTextColor(int rgb, long ageMs) {
        // Unlike the draw methods there is no age guard: ageMs 4000 or more gives fade 0, and
        // alpha then drops to the floor of 8.
        float fade = 1f;
        long remain = 4000L - ageMs;
        if (remain < 600L) fade = Math.max(0f, remain / 600f);
        int a = Math.max(8, HoloState.clampByte(Math.round(255f * fade)));
        return (a << 24) | (rgb & 0xffffff);
    }

    private static int brightenRgb(int rgb) {
        // Each channel gains 55, capped at 255: 0x20E0FF becomes 0x57FFFF.
        int r = Math.min(255, ((rgb >>> 16) & 0xff) + 55);
        int g = Math.min(255, ((rgb >>> 8) & 0xff) + 55);
        int b = Math.min(255, (rgb & 0xff) + 55);
        return (r << 16) | (g << 8) | b;
    }

    /**
     * Estimate used when the image size can't be read: the farthest slot offset plus 18 + 7 on
     * each axis, never under 176×166.
     */
    private static int[] estimateSizeFromSlots(AbstractContainerMenu menu) {
        if (menu == null || menu.f_38839_.isEmpty()) return new int[]{176, 166};
        int maxX = 0;
        int maxY = 0;
        for (int i = 0; i < menu.f_38839_.size(); i++) {
            Slot s = menu.f_38839_.get(i);
            if (s == null) continue;
            maxX = Math.max(maxX, s.f_40220_);
            maxY = Math.max(maxY, s.f_40221_);
        }
        int w = Math.max(176, maxX + 18 + 7);
        int h = Math.max(166, maxY + 18 + 7);
        return new int[]{w, h};
    }

    private static int readIntField(Field field, Object target) {
        // Integer.MIN_VALUE marks an unreadable value, so a real reading of that number would also
        // count as unknown.
        if (field == null || target == null) return Integer.MIN_VALUE;
        try {
            return field.getInt(target);
        } catch (ReflectiveOperationException ignored) {
            return Integer.MIN_VALUE;
        }
    }

    /**
     * Handles resolved once for the container screen's position and image size; any of them may be
     * null.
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

    /** Resolve the four bound ints on AbstractContainerScreen by name, falling back to field order. */
    private static BoundsFields resolveBoundsFields() {
        // First pass matches the four fields by name, walking from AbstractContainerScreen up to
        // but excluding Screen, and keeps the first match for each.
        Field leftField = null;
        Field topField = null;
        Field widthField = null;
        Field heightField = null;
        for (Class<?> cls = AbstractContainerScreen.class; cls != null && cls != Screen.class; cls = cls.getSuperclass()) {
            for (Field field : cls.getDeclaredFields()) {
                if (field.getType() != int.class) continue;
                if (Modifier.isStatic(field.getModifiers())) continue;
                String name = field.getName();
                if ("leftPos".equals(name) && leftField == null) {
                    field.setAccessible(true);
                    leftField = field;
                } else if ("topPos".equals(name) && topField == null) {
                    field.setAccessible(true);
                    topField = field;
                } else if ("imageWidth".equals(name) && widthField == null) {
                    field.setAccessible(true);
                    widthField = field;
                } else if ("imageHeight".equals(name) && heightField == null) {
                    field.setAccessible(true);
                    heightField = field;
                }
            }
        }
        // Fallback by position among non-static, non-final, protected or public int fields that
        // AbstractContainerScreen itself declares. With eight or more, entries 0 and 1 become
        // width and height and entries 6 and 7 become left and top; with exactly six, only entries
        // 4 and 5 fill left and top. Any other count leaves the missing handles null.
        if (leftField == null || topField == null || widthField == null || heightField == null) {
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
                if (widthField == null) widthField = ints.get(0);
                if (heightField == null) heightField = ints.get(1);
                if (leftField == null) leftField = ints.get(6);
                if (topField == null) topField = ints.get(7);
            } else if (ints.size() == 6) {
                if (leftField == null) leftField = ints.get(4);
                if (topField == null) topField = ints.get(5);
            }
        }
        return new BoundsFields(leftField, topField, widthField, heightField);
    }

    private static int[] readFurnaceData(AbstractFurnaceMenu menu) {
        // Returns {cook progress, burn level}, each scaled to 0..255, or zeros when the data is
        // missing or has fewer than four values.
        if (FURNACE_DATA_FIELD == null || menu == null) return new int[]{0, 0};
        try {
            Object obj = FURNACE_DATA_FIELD.get(menu);
            if (!(obj instanceof ContainerData data)) return new int[]{0, 0};
            if (data.m_6499_() < 4) return new int[]{0, 0};
            int litTime = Math.max(0, data.m_6413_(0));
            int litDuration = Math.max(0, data.m_6413_(1));
            int cookProgress = Math.max(0, data.m_6413_(2));
            int cookTotal = Math.max(0, data.m_6413_(3));
            // Example: cook progress 100 of 200 gives round(127.5) = 128.
            int progress = cookTotal > 0
                    ? HoloState.clampByte(Math.round((cookProgress * 255f) / cookTotal)) : 0;
            // When the lit duration is unknown but the lit time is positive, burn is reported as a
            // fixed 180 rather than 0.
            int burn = litDuration > 0
                    ? HoloState.clampByte(Math.round((litTime * 255f) / litDuration))
                    : (litTime > 0 ? 180 : 0);
            return new int[]{progress, burn};
        } catch (ReflectiveOperationException ignored) {
            return new int[]{0, 0};
        }
    }

    private static Field findFurnaceDataField() {
        // Takes the first declared field whose type is assignable to ContainerData and makes it
        // accessible for reads on any furnace menu.
        for (Field field : AbstractFurnaceMenu.class.getDeclaredFields()) {
            if (ContainerData.class.isAssignableFrom(field.getType())) {
                field.setAccessible(true);
                return field;
            }
        }
        return null;
    }
}
