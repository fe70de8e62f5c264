/*
 * Captures what the local player's open screen shows into a HoloState.Projection: a layout kind,
 * per-slot state codes, a cursor position normalised to 0..1, a click pulse counter and two small
 * progress or flag values. The bounds and furnace-data fields are resolved by reflection once at
 * class initialisation and shared by every call. capture keeps static mouse state between calls,
 * so its click counting relies on being called again and again, and resetPulse clears that state.
 * containerBounds feeds the cursor mapping, slot coordinates and banner placement. The drawing
 * helpers are pure and emit rectangles only through RectIntSink, all on a 4000ms toast life whose
 * last 600ms fade out.
 */
package com.peltatix.playerstatuses.b.forge_1_19.client;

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
 * Client-side capture of the local player's current screen into a
 * {@link HoloState.Projection}, plus the screen geometry and ping-flash
 * drawing helpers built on it.
 */
public final class HoloCapture {

    /**
     * Reflected {@link AbstractContainerScreen} int fields giving the open
     * container's position and size.
     */
    private static final class BoundsFields {
        /**
         * Any of the four may stay null when resolveBoundsFields finds no match; readIntField then
         * yields Integer.MIN_VALUE, which containerBounds treats as unreadable.
         */
        final Field left;
        final Field top;
        final Field width;
        final Field height;
        BoundsFields(Field left, Field top, Field width, Field height) {
            this.left = left;
            this.top = top;
            this.width = width;
            this.height = height;
        }
    }

    /**
     * Resolved once when the class initialises and reused by every containerBounds call.
     */
    private static final BoundsFields BOUNDS_FIELDS = resolveBoundsFields();

    /** Reflected {@link ContainerData} field of furnace menus, read for cook and burn progress. */
    private static final Field FURNACE_DATA_FIELD = findFurnaceDataField();

    /** Last observed mouse-button pressed flag for rising-edge click detection. */
    private static boolean lastMouseDown;

    /** Click pulse counter for the local screen, wrapping at 16 bits. */
    private static int localPulseSeq;

    /**
     * Static helpers only; never instantiated.
     */
    private HoloCapture() {
    }

    /** Reset per-screen capture state. */
    public static void resetPulse() {
        // With lastMouseDown cleared, a button still held at the next capture counts as a new
        // press and moves the counter from 0 to 1.
        lastMouseDown = false;
        localPulseSeq = 0;
    }

    /** Description id of the player's main-hand item, or empty. */
    public static String heldGhostHint(LocalPlayer player) {
        // A null player or an empty stack both give the empty string rather than null.
        if (player == null) {
            return "";
        }
        ItemStack stack = player.m_21205_();
        if (stack == null || stack.m_41619_()) {
            return "";
        }
        // The raw id is passed through HoloState.sanitizeDescId before it is returned.
        return HoloState.sanitizeDescId(stack.m_41720_().m_5524_());
    }

    /**
     * Capture the player's current scene. With {@code includeSlots=false}
     * the projection carries no slot states.
     */
    public static HoloState.Projection capture(Minecraft mc, PlayerStatus own, boolean includeSlots) {
        // These early returns come before the mouse tracking, so calls rejected here leave the
        // pulse state untouched.
        if (mc == null || mc.f_91074_ == null || own == null) {
            return HoloState.Projection.EMPTY;
        }

        Screen screen = ClientAccess.screen(mc);
        // Pressed only while a screen is open and either of the two mouse flags is set.
        boolean mouseDown = screen != null && mc.f_91067_ != null
                && (mc.f_91067_.m_91560_() || mc.f_91067_.m_91584_());
        // Counts rising edges, so a held button advances the counter once rather than every call.
        // The 0xFFFF mask wraps 65535 back to 0. This runs before the layout checks, so presses
        // still count when an EMPTY projection is returned.
        if (mouseDown && !lastMouseDown) {
            localPulseSeq = (localPulseSeq + 1) & 0xFFFF;
        }
        // Stored for the edge test on the next call.
        lastMouseDown = mouseDown;

        if (screen instanceof AbstractContainerScreen<?> container) {
            AbstractContainerMenu menu = container.m_6262_();
            if (menu == null) {
                return HoloState.Projection.EMPTY;
            }
            // Unknown menus still resolve to something here, falling back to the player's default
            // or GENERIC_PANEL. Only a NONE result ends the capture.
            HoloState.LayoutKind kind = detectContainerLayout(menu, own);
            if (kind.isNone()) {
                return HoloState.Projection.EMPTY;
            }
            int[] bounds = containerBounds(container);
            int maxIdx = HoloGeometry.maxInteractiveSlot(kind);

            byte[] slots;
            // The slot count is capped by the layout's last interactive index, by 54 and by the
            // menu's slot count. For example, maxIdx 8 in a 46-slot menu gives min(9, 46) = 9. A
            // negative maxIdx gives 0.
            int slotLimit = Math.min(Math.max(0, maxIdx + 1), Math.min(54, menu.f_38839_.size()));
            // Leaving slots out yields an empty array, never null.
            if (!includeSlots || maxIdx < 0 || slotLimit <= 0) {
                slots = new byte[0];
            } else {
                slots = new byte[slotLimit];
                for (int i = 0; i < slotLimit; i++) {
                    Slot slot = menu.f_38839_.get(i);
                    // A null slot is encoded as an empty stack, code 0.
                    ItemStack stack = slot == null ? ItemStack.f_41583_ : slot.m_7993_();
                    // Codes are 0..4, so the byte cast never truncates.
                    slots[i] = (byte) encodeSlotState(slot, stack);
                }
            }

            // The cursor is mapped even when slot states are left out.
            float[] uv = computeContainerCursorUv(mc, container, menu, bounds, maxIdx);

            // For furnaces p0 and f0 carry cook and burn progress in 0..255. Otherwise p0 stays 0
            // and f0 is a 0/1 flag for whether slot 0 (crafting) or slot 2 (anvil, trading) holds
            // an item.
            int p0 = 0;
            int f0 = 0;
            if (menu instanceof AbstractFurnaceMenu) {
                int[] fd = readFurnaceData((AbstractFurnaceMenu) menu);
                p0 = fd[0];
                f0 = fd[1];
            } else if (kind == HoloState.LayoutKind.CRAFTING) {
                f0 = hasItem(menu, 0) ? 1 : 0;
            } else if (kind == HoloState.LayoutKind.ANVIL || kind == HoloState.LayoutKind.TRADING) {
                f0 = hasItem(menu, 2) ? 1 : 0;
            }
            return new HoloState.Projection(kind, slots, uv[0], uv[1], localPulseSeq, p0, f0);
        }

        // Reached with no screen or with a non-container screen; the layout then comes only from
        // the player's status.
        HoloState.LayoutKind kind = HoloState.LayoutKind.defaultFor(own);
        if (kind.isNone()) {
            return HoloState.Projection.EMPTY;
        }
        // The cursor stays centred when there is no screen or window to measure against.
        float u = 0.5f;
        float v = 0.5f;
        if (screen != null && mc.f_91067_ != null && mc.m_91268_() != null) {
            // Here the gui width is multiplied in and then divided out again on the next lines, so
            // u is just raw mouse x over window width. For example, x = 960 in a 1920-pixel window
            // gives 0.5. Math.max(1, …) guards against dividing by zero.
            double mx = mc.f_91067_.m_91589_() * Math.max(1, screen.f_96543_) / Math.max(1, mc.m_91268_().m_85443_());
            double my = mc.f_91067_.m_91594_() * Math.max(1, screen.f_96544_) / Math.max(1, mc.m_91268_().m_85444_());
            u = HoloState.clamp01((float) (mx / Math.max(1, screen.f_96543_)));
            v = HoloState.clamp01((float) (my / Math.max(1, screen.f_96544_)));
        }
        // Bit 0 marks a TYPING layout whose activity is COMMAND; no other bits are set.
        int flags = 0;
        if (kind == HoloState.LayoutKind.TYPING && own.activity() == Activity.COMMAND) {
            flags |= 1;
        }
        return new HoloState.Projection(kind, new byte[0], u, v, localPulseSeq, 0, flags);
    }

    /**
     * The first matching menu type wins. Each menu class listed maps to exactly one layout.
     */
    private static HoloState.LayoutKind detectContainerLayout(AbstractContainerMenu menu, PlayerStatus own) {
        if (menu instanceof InventoryMenu) {
            return HoloState.LayoutKind.INVENTORY;
        }
        if (menu instanceof ChestMenu) {
            // Counts every slot in the menu, so 80 or more slots means CONTAINER_54. For example,
            // 63 slots give CONTAINER_27 and 90 give CONTAINER_54.
            int sz = menu.f_38839_.size();
            return sz >= 80 ? HoloState.LayoutKind.CONTAINER_54 : HoloState.LayoutKind.CONTAINER_27;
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
        // slotScreenCoords passes PlayerStatus.NONE, so there the fallback depends only on NONE's
        // default.
        HoloState.LayoutKind fallback = HoloState.LayoutKind.defaultFor(own);
        return fallback.isNone() ? HoloState.LayoutKind.GENERIC_PANEL : fallback;
    }

    private static boolean hasItem(AbstractContainerMenu menu, int i) {
        // Out-of-range indices and null slots both count as holding nothing.
        if (i < 0 || i >= menu.f_38839_.size()) {
            return false;
        }
        Slot slot = menu.f_38839_.get(i);
        return slot != null && !slot.m_7993_().m_41619_();
    }

    /** Slot state code: 0 empty, 1 stackable, 2 other item, 3 enchanted, 4 full stack. */
    private static int encodeSlotState(Slot slot, ItemStack stack) {
        // The checks run in a fixed order and the first match decides the code. Code 3 is tested
        // before the full-stack test, so such a stack never reports 4.
        if (stack == null || stack.m_41619_()) {
            return 0;
        }
        if (stack.m_41793_()) {
            return 3;
        }
        // The limit comes from the slot, with 64 used when the slot is null.
        int maxSize = slot == null ? 64 : slot.m_5866_(stack);
        // Code 4 needs the stackable test, a limit above 1 and a count at or over the limit. For
        // example, 64 of 64 gives 4, while an item limited to 1 can never be 4.
        if (stack.m_41753_() && maxSize > 1 && stack.m_41613_() >= maxSize) {
            return 4;
        }
        // Either of these two properties makes code 2 even when the stackable test would also
        // pass.
        if (stack.m_41763_() || stack.m_41768_()) {
            return 2;
        }
        if (stack.m_41753_()) {
            return 1;
        }
        // Anything that is not stackable and matched nothing above is code 2.
        return 2;
    }

    /**
     * Maps the mouse into the container rectangle. When the layout has at least two interactive
     * slots, it maps instead into those slots' bounding box padded by 8px. For example, with
     * bounds left 100 and slots spanning x 8..170, the range is 100..278, so mouse x 189 gives u =
     * 0.5.
     */
    private static float[] computeContainerCursorUv(Minecraft mc,
                                                    AbstractContainerScreen<?> container,
                                                    AbstractContainerMenu menu,
                                                    int[] bounds,
                                                    int maxInteractiveSlot) {
        // With no mouse or window the cursor falls back to the centre.
        if (mc.f_91067_ == null || mc.m_91268_() == null) {
            return new float[]{0.5f, 0.5f};
        }
        double mx = mc.f_91067_.m_91589_() * Math.max(1, container.f_96543_) / Math.max(1, mc.m_91268_().m_85443_());
        double my = mc.f_91067_.m_91594_() * Math.max(1, container.f_96544_) / Math.max(1, mc.m_91268_().m_85444_());
        double left = bounds[0];
        double top = bounds[1];
        // Math.max(1, …) keeps right above left even when the width read is 0.
        double right = left + Math.max(1, bounds[2]);
        double bottom = top + Math.max(1, bounds[3]);

        // A limit of at least 1 means there are at least two candidate indices.
        if (maxInteractiveSlot >= 1 && !menu.f_38839_.isEmpty()) {
            int slotLimit = Math.min(maxInteractiveSlot + 1, menu.f_38839_.size());
            int minX = Integer.MAX_VALUE;
            int minY = Integer.MAX_VALUE;
            int maxX = Integer.MIN_VALUE;
            int maxY = Integer.MIN_VALUE;
            int count = 0;
            for (int i = 0; i < slotLimit; i++) {
                Slot slot = menu.f_38839_.get(i);
                if (slot == null) {
                    continue;
                }
                minX = Math.min(minX, slot.f_40220_);
                minY = Math.min(minY, slot.f_40221_);
                // The +16 extends each slot's top-left position to the far edge of its 16px
                // interior.
                maxX = Math.max(maxX, slot.f_40220_ + 16);
                maxY = Math.max(maxY, slot.f_40221_ + 16);
                count++;
            }
            // A single non-null slot, or a zero-size box, keeps the whole container bounds
            // instead.
            if (count >= 2 && maxX > minX && maxY > minY) {
                left = bounds[0] + minX - 8.0;
                top = bounds[1] + minY - 8.0;
                right = bounds[0] + maxX + 8.0;
                bottom = bounds[1] + maxY + 8.0;
            }
        }
        // Positions outside the rectangle clamp to 0 or 1, and the divisor is kept at 1 or more.
        float u = HoloState.clamp01((float) ((mx - left) / Math.max(1.0, right - left)));
        float v = HoloState.clamp01((float) ((my - top) / Math.max(1.0, bottom - top)));
        return new float[]{u, v};
    }

    // ---- shared screen geometry helpers -------------------------------------

    /**
     * Container bounds {@code [left, top, width, height]} in gui-scaled
     * screen coordinates, read from the reflected screen fields. A size that
     * cannot be read is estimated from the menu's slots; a position that
     * cannot be read centers the panel on the screen.
     */
    public static int[] containerBounds(AbstractContainerScreen<?> container) {
        // A null container falls back to a 176x166 panel at the origin.
        if (container == null) {
            return new int[]{0, 0, 176, 166};
        }
        int width = readIntField(BOUNDS_FIELDS.width, container);
        int height = readIntField(BOUNDS_FIELDS.height, container);
        // A value of 0 or less covers both a real zero and the MIN_VALUE of an unreadable field.
        // Only the bad dimension is replaced by the slot estimate.
        if (width <= 0 || height <= 0) {
            int[] fromSlots = estimateSizeFromSlots(container.m_6262_());
            if (width <= 0) {
                width = fromSlots[0];
            }
            if (height <= 0) {
                height = fromSlots[1];
            }
        }
        int left = readIntField(BOUNDS_FIELDS.left, container);
        int top = readIntField(BOUNDS_FIELDS.top, container);
        // An unreadable position is centred with integer division. For example, screen width 427
        // and panel width 176 give left 125.
        if (left == Integer.MIN_VALUE) {
            left = (container.f_96543_ - width) / 2;
        }
        if (top == Integer.MIN_VALUE) {
            top = (container.f_96544_ - height) / 2;
        }
        return new int[]{left, top, width, height};
    }

    /**
     * Gui-scaled screen coordinates for a holo slot index on the local
     * container, or {@code null} when the menu or its layout has no such
     * interactive slot: {@code screen = bounds.origin + slot.pos}.
     */
    public static int[] slotScreenCoords(AbstractContainerScreen<?> container, int holoSlotIndex) {
        if (container == null || holoSlotIndex < 0) {
            return null;
        }
        AbstractContainerMenu menu = container.m_6262_();
        if (menu == null || holoSlotIndex >= menu.f_38839_.size()) {
            return null;
        }
        // PlayerStatus.NONE makes the result depend only on the menu type, not on the local
        // player's status.
        HoloState.LayoutKind kind = detectContainerLayout(menu, PlayerStatus.NONE);
        int maxIdx = HoloGeometry.maxInteractiveSlot(kind);
        if (maxIdx < 0 || holoSlotIndex > maxIdx) {
            return null;
        }
        Slot slot = menu.f_38839_.get(holoSlotIndex);
        if (slot == null) {
            return null;
        }
        int[] bounds = containerBounds(container);
        // Returns the slot's top-left corner: the container origin plus the slot offset.
        return new int[]{bounds[0] + slot.f_40220_, bounds[1] + slot.f_40221_};
    }

    /** Banner text for a received ping: a knock message for AFK knocks, otherwise the ping banner. */
    public static Component pingBannerComponent(Minecraft mc, HoloState.Event event) {
        // For a KNOCK_AFK event the ghost item id is not used; any other action gets the ping
        // banner with the item.
        String senderName = ClientSide.playerName(mc, event.sender());
        if (event.action() == HoloState.Action.KNOCK_AFK) {
            return StatusText.holoKnockReceived(senderName);
        }
        return StatusText.holoPingBanner(senderName, event.ghostItemDescId());
    }

    /**
     * Banner rectangle {@code [x, y, w, h]} centered above the container and
     * kept inside the screen.
     */
    public static int[] bannerGeometry(AbstractContainerScreen<?> container, int textWidth) {
        int[] bounds = containerBounds(container);
        // At least 96px wide, or the text width plus 18px of padding, and always 16px tall.
        int w = Math.max(96, textWidth + 18);
        int h = 16;
        int centerX = bounds[0] + bounds[2] / 2;
        // Centred on the container, then kept 4px from each screen edge. If the screen is narrower
        // than w + 8, the outer max wins and x is 4. For example, text width 100 gives w 118, and
        // a container at 125 with width 176 gives x = 213 - 59 = 154.
        int x = Math.max(4, Math.min(container.f_96543_ - w - 4, centerX - w / 2));
        // Placed 4px above the container top, but never above y = 4.
        int y = Math.max(4, bounds[1] - h - 4);
        return new int[]{x, y, w, h};
    }

    // ---- pure ping-flash / banner geometry ----------------------------------

    /**
     * Fill sink the flash/banner geometry draws through. The geometry below
     * calls only {@link #fill}, so it needs no graphics context.
     */
    public interface RectIntSink {
        /**
         * Every caller here passes x0 < x1, y0 < y1 and a packed ARGB colour with alpha in the top
         * byte.
         */
        void fill(int x0, int y0, int x1, int y1, int argb);
    }

    /**
     * Draw the layered slot-ring stack for one toast. Pure function of
     * (position, accent, age): a translucent fill, a pulsing ring, bright
     * corner brackets, and a one-shot expanding ripple in the first 650ms.
     *
     * @param sx       slot screen x (16px slot interior)
     * @param sy       slot screen y (16px slot interior)
     * @param accent   accent RGB
     * @param ageMs    toast age in ms, [0, 4000)
     */
    public static void drawSlotPingRects(RectIntSink sink, int sx, int sy, int accent, long ageMs) {
        // Ages outside [0, 4000) draw nothing at all.
        if (sink == null || ageMs < 0L || ageMs >= 4000L) {
            return;
        }
        // fade out over the last 600ms of the 4000ms toast
        float fade = 1.0f;
        // The alpha scale ramps down linearly; for example, 300ms left gives fade 0.5.
        long remaining = 4000L - ageMs;
        if (remaining < 600L) {
            fade = Math.max(0f, remaining / 600.0f);
        }
        // The pulse swings between 0.3 and 1.0, with a period of about 2π/0.011 ≈ 571ms.
        float pulse = 0.65f + 0.35f * (float) Math.sin(ageMs * 0.011);

        // At age 0 the pulse is 0.65, giving tint alpha round(22.1) = 22 and stroke alpha
        // round(149.5) = 150. Corner alpha ignores the pulse and follows the fade only.
        int tintA = HoloState.clampByte(Math.round(34f * fade * pulse));
        int strokeA = HoloState.clampByte(Math.round(230f * fade * pulse));
        int cornerA = HoloState.clampByte(Math.round(255f * fade));
        // Only the low 24 bits of accent are kept, so any alpha the caller passed is replaced.
        int tint = (tintA << 24) | (accent & 0xFFFFFF);
        int stroke = (strokeA << 24) | (accent & 0xFFFFFF);
        int corner = (cornerA << 24) | brightenRgb(accent);

        int x0 = sx;
        int y0 = sy;
        int x1 = sx + 16;
        int y1 = sy + 16;

        // (1) translucent interior fill
        sink.fill(x0, y0, x1, y1, tint);
        // (2) 2px ring around the slot
        sink.fill(x0 - 2, y0 - 2, x1 + 2, y0, stroke);
        // The top and bottom strips span the full ring width, corners included, and the side
        // strips cover only the slot height, so no pixel is filled twice.
        sink.fill(x0 - 2, y1, x1 + 2, y1 + 2, stroke);
        sink.fill(x0 - 2, y0, x0, y1, stroke);
        sink.fill(x1, y0, x1 + 2, y1, stroke);
        // (3) bright corner brackets, 5px arms hugging the ring corners
        final int arm = 5;
        // The brackets sit one pixel outside the 2px ring, in the band from x0-3 to x0-2, and each
        // arm runs 5px along both edges of its corner.
        sink.fill(x0 - 3, y0 - 3, x0 - 3 + arm, y0 - 2, corner);
        sink.fill(x0 - 3, y0 - 3, x0 - 2, y0 - 3 + arm, corner);
        sink.fill(x1 + 3 - arm, y0 - 3, x1 + 3, y0 - 2, corner);
        sink.fill(x1 + 2, y0 - 3, x1 + 3, y0 - 3 + arm, corner);
        sink.fill(x0 - 3, y1 + 2, x0 - 3 + arm, y1 + 3, corner);
        sink.fill(x0 - 3, y1 + 3 - arm, x0 - 2, y1 + 3, corner);
        sink.fill(x1 + 3 - arm, y1 + 2, x1 + 3, y1 + 3, corner);
        sink.fill(x1 + 2, y1 + 3 - arm, x1 + 3, y1 + 3, corner);
        // (4) one-shot expanding ripple ring in the first 650ms
        if (ageMs < 650L) {
            // Over the first 650ms, t runs 0..1, the ring grows d = 0..7px outward and its alpha
            // falls from 190 to 0. For example, age 325 gives t 0.5, d = 4 and alpha 95 before
            // fade.
            float t = ageMs / 650f;
            int d = Math.round(t * 7f);
            int rA = HoloState.clampByte(Math.round((1f - t) * 190f * fade));
            // The ripple takes the brightened corner colour with its own alpha.
            int ripple = (rA << 24) | (corner & 0xFFFFFF);
            int ex0 = x0 - 2 - d;
            int ey0 = y0 - 2 - d;
            int ex1 = x1 + 2 + d;
            int ey1 = y1 + 2 + d;
            // This is a 1px outline. The side strips skip the top and bottom rows, so corners are
            // not blended twice.
            sink.fill(ex0, ey0, ex1, ey0 + 1, ripple);
            sink.fill(ex0, ey1 - 1, ex1, ey1, ripple);
            sink.fill(ex0, ey0 + 1, ex0 + 1, ey1 - 1, ripple);
            sink.fill(ex1 - 1, ey0 + 1, ex1, ey1 - 1, ripple);
        }
    }

    /**
     * Draw the live-screen toast panel: a translucent dark card with an
     * accent top rule and a thin accent border. Pure geometry.
     */
    public static void drawBannerBox(RectIntSink sink, int x, int y, int w, int h, int accent, long ageMs) {
        // Uses the same life window and 600ms fade as drawSlotPingRects, but with no pulse.
        if (sink == null || ageMs < 0L || ageMs >= 4000L) {
            return;
        }
        float fade = 1.0f;
        long remaining = 4000L - ageMs;
        if (remaining < 600L) {
            fade = Math.max(0f, remaining / 600.0f);
        }
        int bgA = HoloState.clampByte(Math.round(216f * fade));
        int lineA = HoloState.clampByte(Math.round(235f * fade));
        // The card uses a fixed dark RGB; only its alpha, at most 216, fades.
        int bg = (bgA << 24) | 0x10141D;
        int line = (lineA << 24) | (accent & 0xFFFFFF);
        int faint = (HoloState.clampByte(Math.round(130f * fade)) << 24) | (accent & 0xFFFFFF);

        sink.fill(x, y, x + w, y + h, bg);          // panel fill
        sink.fill(x, y, x + w, y + 2, line);        // accent top rule
        sink.fill(x, y + h - 1, x + w, y + h, faint);   // bottom edge
        sink.fill(x, y + 2, x + 1, y + h - 1, faint);   // left edge
        sink.fill(x + w - 1, y + 2, x + w, y + h - 1, faint); // right edge
    }

    /**
     * Fade a toast text color by age: full alpha until the last 600ms, then a
     * linear ramp down to a floor alpha of 8. Caller-supplied RGB; returns ARGB.
     */
    public static int fadeTextColor(int rgb, long ageMs) {
        // The age is not range-checked: an age of 4000 or more gives fade 0 and the alpha floor,
        // and a negative age gives full alpha.
        long remaining = 4000L - ageMs;
        float fade = remaining < 600L ? Math.max(0f, remaining / 600.0f) : 1f;
        // The floor of 8 keeps faded text from reaching fully transparent.
        int a = Math.max(8, HoloState.clampByte(Math.round(255f * fade)));
        return (a << 24) | (rgb & 0xFFFFFF);
    }

    private static int brightenRgb(int rgb) {
        // Each channel rises by 55, capped at 255, and alpha is dropped. For example, 0x2080FF
        // becomes 0x57B7FF.
        int r = Math.min(255, ((rgb >>> 16) & 0xFF) + 55);
        int g = Math.min(255, ((rgb >>> 8) & 0xFF) + 55);
        int b = Math.min(255, (rgb & 0xFF) + 55);
        return (r << 16) | (g << 8) | b;
    }

    private static int[] estimateSizeFromSlots(AbstractContainerMenu menu) {
        // With no menu or no slots, the size falls back to 176x166.
        if (menu == null || menu.f_38839_.isEmpty()) {
            return new int[]{176, 166};
        }
        int maxRight = 0;
        int maxBottom = 0;
        for (int i = 0; i < menu.f_38839_.size(); i++) {
            Slot s = menu.f_38839_.get(i);
            if (s == null) {
                continue;
            }
            maxRight = Math.max(maxRight, s.f_40220_);
            maxBottom = Math.max(maxBottom, s.f_40221_);
        }
        // Takes the furthest slot position plus 18 and a 7px margin, but never less than 176x166.
        // For example, maxRight 152 gives width 177 and maxBottom 142 gives height 167.
        int width = Math.max(176, maxRight + 18 + 7);
        int height = Math.max(166, maxBottom + 18 + 7);
        return new int[]{width, height};
    }

    /**
     * Resolve the {@code leftPos}, {@code topPos}, {@code imageWidth} and
     * {@code imageHeight} int fields of {@link AbstractContainerScreen} by
     * name. Any that are not found by name are taken by declaration order
     * from the non-static, non-final, protected or public int fields of
     * {@link AbstractContainerScreen}.
     */
    private static BoundsFields resolveBoundsFields() {
        Field leftF = null;
        Field topF = null;
        Field wF = null;
        Field hF = null;
        // Walks from AbstractContainerScreen up through its superclasses, stopping before Screen.
        // The first field found with each name wins.
        for (Class<?> c = AbstractContainerScreen.class; c != null && c != Screen.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                // Only instance int fields can match, so static fields and other types are
                // skipped.
                if (f.getType() != int.class || Modifier.isStatic(f.getModifiers())) {
                    continue;
                }
                String name = f.getName();
                if ("leftPos".equals(name) && leftF == null) {
                    f.setAccessible(true);
                    leftF = f;
                } else if ("topPos".equals(name) && topF == null) {
                    f.setAccessible(true);
                    topF = f;
                } else if ("imageWidth".equals(name) && wF == null) {
                    f.setAccessible(true);
                    wF = f;
                } else if ("imageHeight".equals(name) && hF == null) {
                    f.setAccessible(true);
                    hF = f;
                }
            }
        }
        // The positional fallback runs only when at least one name was not found. It fills only
        // the slots still null.
        if (leftF == null || topF == null || wF == null || hF == null) {
            List<Field> intFields = new ArrayList<>();
            // Only fields declared directly on AbstractContainerScreen are listed here. They are
            // kept in the order getDeclaredFields returns them.
            for (Field f : AbstractContainerScreen.class.getDeclaredFields()) {
                int mods = f.getModifiers();
                if (f.getType() != int.class || Modifier.isStatic(mods)
                        || (!Modifier.isProtected(mods) && !Modifier.isPublic(mods))
                        || Modifier.isFinal(mods)) {
                    continue;
                }
                f.setAccessible(true);
                intFields.add(f);
            }
            // Positional fallback: with eight or more fields, width/height are
            // [0]/[1] and left/top are [6]/[7]; with exactly six, left/top are [4]/[5].
            if (intFields.size() >= 8) {
                if (wF == null) {
                    wF = intFields.get(0);
                }
                if (hF == null) {
                    hF = intFields.get(1);
                }
                if (leftF == null) {
                    leftF = intFields.get(6);
                }
                if (topF == null) {
                    topF = intFields.get(7);
                }
            } else if (intFields.size() == 6) {
                if (leftF == null) {
                    leftF = intFields.get(4);
                }
                if (topF == null) {
                    topF = intFields.get(5);
                }
            }
        }
        // Fields still null here make readIntField return Integer.MIN_VALUE.
        return new BoundsFields(leftF, topF, wF, hF);
    }

    /**
     * Integer.MIN_VALUE is the shared "unreadable" value for a null field, a null instance or a
     * reflective failure.
     */
    private static int readIntField(Field f, Object instance) {
        if (f == null || instance == null) {
            return Integer.MIN_VALUE;
        }
        try {
            return f.getInt(instance);
        } catch (ReflectiveOperationException e) {
            return Integer.MIN_VALUE;
        }
    }

    private static int[] readFurnaceData(AbstractFurnaceMenu menu) {
        // Every failure path returns {0, 0}: no field, a value that is not ContainerData, fewer
        // than four values, or a reflective error.
        if (FURNACE_DATA_FIELD == null || menu == null) {
            return new int[]{0, 0};
        }
        try {
            Object raw = FURNACE_DATA_FIELD.get(menu);
            if (!(raw instanceof ContainerData data)) {
                return new int[]{0, 0};
            }
            if (data.m_6499_() < 4) {
                return new int[]{0, 0};
            }
            // Negative values clamp to 0 so the ratios below stay in 0..255.
            int litTime = Math.max(0, data.m_6413_(0));
            int litDuration = Math.max(0, data.m_6413_(1));
            int cookTime = Math.max(0, data.m_6413_(2));
            int cookTotal = Math.max(0, data.m_6413_(3));
            // Cook progress is cookTime over cookTotal scaled to 255; for example, 100 of 200
            // gives round(127.5) = 128. A cookTotal of 0 gives 0.
            int cook = cookTotal > 0 ? HoloState.clampByte(Math.round((cookTime * 255f) / cookTotal)) : 0;
            int burn = 0;
            if (litDuration > 0) {
                burn = HoloState.clampByte(Math.round((litTime * 255f) / litDuration));
            } else if (litTime > 0) {
                // When lit time is positive but its duration is 0, a fixed 180 is reported in
                // place of a ratio.
                burn = 180;
            }
            // The order {cook, burn} matches how capture assigns p0 and f0.
            return new int[]{cook, burn};
        } catch (ReflectiveOperationException ignored) {
            return new int[]{0, 0};
        }
    }

    /**
     * Takes the first declared field whose type is ContainerData or a subtype. Returns null when
     * there is none, which makes readFurnaceData report zeros.
     */
    private static Field findFurnaceDataField() {
        for (Field f : AbstractFurnaceMenu.class.getDeclaredFields()) {
            Class<?> t = f.getType();
            if (ContainerData.class.isAssignableFrom(t)) {
                f.setAccessible(true);
                return f;
            }
        }
        return null;
    }
}
