/*
 * Turns the open client screen into a HoloState.Projection to send, and draws the rectangles and
 * text colours that mark an incoming ping on a container screen. capture watches mouse presses
 * through two static fields to advance a 16-bit pulse counter. It picks a layout from the menu's
 * class, or from the player's status when no container is open, encodes up to 54 slot states and
 * maps the mouse to a 0..1 cursor. Container position and size come from int fields found by
 * reflection once, at class load, with estimates when they can't be read. The draw helpers share a
 * 4000 ms lifetime with a 600 ms fade-out and output only through a RectIntSink.
 */
package com.peltatix.playerstatuses.b.forge_1_18.client;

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
 * Captures the open client screen into an outgoing holo projection and draws the
 * incoming ping cues (slot highlights and banner) over container screens.
 *
 * <ul>
 *   <li>capture(...) returns the outgoing Projection (layout, slots, cursor, progress, aux).</li>
 *   <li>drawSlotPingRects / drawBannerBox / fadeTextColor draw the INCOMING cues.</li>
 * </ul>
 */
public final class HoloCapture {

    private HoloCapture() {
    }

    /**
     * Resolved once when the class loads; may be null if no field of AbstractFurnaceMenu has a
     * ContainerData type, in which case readFurnaceData always yields zeros.
     */
    private static final Field FURNACE_DATA_FIELD = findFurnaceDataField();
    /**
     * Never null itself, but any of its four fields may be null; readIntField turns a null field
     * into Integer.MIN_VALUE, and containerBounds then estimates the value instead.
     */
    private static final BoundsFields BOUNDS_FIELDS = resolveBoundsFields();
    /**
     * Mouse state from the previous capture call; capture compares it with the current state to
     * detect a new press. A press that starts and ends between two capture calls is never counted.
     */
    private static boolean lastMouseDown;
    /**
     * Sent in every Projection so a receiver can tell one press from the next; only capture
     * advances it.
     */
    private static int localPulseSeq;

    /**
     * Clearing both fields makes the next press count as a rising edge again and restarts the
     * counter, so the first press after a reset sends 1.
     */
    public static void resetPulse() {
        lastMouseDown = false;
        localPulseSeq = 0;
    }

    /**
     * Returns the sanitized description id of the item from player.m_21205_(), or an empty string
     * when there is no player or that stack is null or m_41619_() is true.
     */
    public static String heldGhostHint(LocalPlayer player) {
        if (player == null) {
            return "";
        }
        ItemStack held = player.m_21205_();
        if (held == null || held.m_41619_()) {
            return "";
        }
        return HoloState.sanitizeDescId(held.m_41720_().m_5524_());
    }

    /**
     * Capture the current screen to an outgoing Projection (or {@link HoloState.Projection#EMPTY}).
     */
    public static HoloState.Projection capture(Minecraft mc, PlayerStatus own, boolean includeSlots) {
        // Without a local player or a known status there is nothing to project, so the shared
        // EMPTY value is returned and the pulse state is left as it was.
        if (mc == null || mc.f_91074_ == null || own == null) {
            return HoloState.Projection.EMPTY;
        }
        Screen screen = ClientAccess.screen(mc);
        boolean mouseDown = screen != null
                && mc.f_91067_ != null
                && (mc.f_91067_.m_91560_() || mc.f_91067_.m_91584_());
        // The pulse counter advances once per press (rising edge), wrapping at 16 bits.
        if (mouseDown && !lastMouseDown) {
            // Masking keeps the counter in 16 bits: from 0xFFFF the next press gives 0.
            localPulseSeq = (localPulseSeq + 1) & 0xFFFF;
        }
        // Stored on every call, including calls that return EMPTY further down, so edge detection
        // keeps working across screens that send nothing.
        lastMouseDown = mouseDown;

        if (screen instanceof AbstractContainerScreen<?> acs) {
            AbstractContainerMenu menu = acs.m_6262_();
            if (menu == null) {
                return HoloState.Projection.EMPTY;
            }
            // A container with an unrecognised menu class still projects, because
            // detectContainerLayout falls back to GENERIC_PANEL and, per its own check, never
            // returns a none layout for a container.
            HoloState.LayoutKind layout = detectContainerLayout(menu, own);
            if (layout.isNone()) {
                return HoloState.Projection.EMPTY;
            }
            int[] bounds = containerBounds(acs);
            int maxSlot = HoloGeometry.maxInteractiveSlot(layout);
            int limit = maxSlot >= 0 ? maxSlot + 1 : 0;
            // At most 54 slot states are sent.
            limit = Math.min(limit, 54);
            // The limit is the smallest of the layout's highest interactive slot plus one, 54 and
            // the menu's slot count; for example, a layout with highest slot 62 on a 63-slot menu
            // sends 54 states.
            limit = Math.min(limit, menu.f_38839_.size());

            byte[] slots;
            // When includeSlots is false the slot array is empty, but the layout, cursor, pulse,
            // progress and aux values are still sent.
            if (includeSlots && limit > 0 && maxSlot >= 0) {
                slots = new byte[limit];
                for (int i = 0; i < slots.length; i++) {
                    Slot slot = menu.f_38839_.get(i);
                    // A null slot is encoded from the ItemStack.f_41583_ constant instead of being
                    // skipped, so index i in the array always matches menu slot i.
                    ItemStack stack = slot == null ? ItemStack.f_41583_ : slot.m_7993_();
                    slots[i] = (byte) encodeSlotState(slot, stack);
                }
            } else {
                slots = new byte[0];
            }

            float[] uv = computeContainerCursorUv(mc, acs, menu, bounds, maxSlot);
            int progress = 0;
            int aux = 0;
            // aux means something different for each layout: the burn level for furnaces, whether
            // slot 0 holds an item for crafting, and whether slot 2 holds an item for anvil and
            // trading; for every other layout it stays 0.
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

        // Non-container screens: layout derived from the player's status, cursor as a
        // fraction of the whole screen.
        HoloState.LayoutKind fallbackLayout = HoloState.LayoutKind.defaultFor(own);
        // Off container screens, a status with no default layout means nothing is projected.
        if (fallbackLayout.isNone()) {
            return HoloState.Projection.EMPTY;
        }
        float u = 0.5f;
        float v = 0.5f;
        if (screen != null && mc.f_91067_ != null && mc.m_91268_() != null) {
            // Raw mouse position is scaled from window pixels into screen units, then divided by
            // the screen size, so u is the raw position over the window size. For example, with a
            // 1920 px window and f_96543_ of 480, raw 960 gives mx 240 and u 0.5.
            double mx = mc.f_91067_.m_91589_() * Math.max(1, screen.f_96543_)
                    / Math.max(1, mc.m_91268_().m_85443_());
            double my = mc.f_91067_.m_91594_() * Math.max(1, screen.f_96544_)
                    / Math.max(1, mc.m_91268_().m_85444_());
            u = HoloState.clamp01((float) (mx / Math.max(1, screen.f_96543_)));
            v = HoloState.clamp01((float) (my / Math.max(1, screen.f_96544_)));
        }
        // aux is 1 only when a typing layout comes from the COMMAND activity, which tells the
        // receiver the two cases apart.
        int aux = fallbackLayout == HoloState.LayoutKind.TYPING && own.activity() == Activity.COMMAND ? 1 : 0;
        return new HoloState.Projection(fallbackLayout, new byte[0], u, v, localPulseSeq, 0, aux);
    }

    /**
     * Menu classes are tested in a fixed order and the first match wins; any other menu takes the
     * status default, or GENERIC_PANEL when that default is none.
     */
    private static HoloState.LayoutKind detectContainerLayout(AbstractContainerMenu menu, PlayerStatus own) {
        if (menu instanceof InventoryMenu) {
            return HoloState.LayoutKind.INVENTORY;
        }
        if (menu instanceof ChestMenu) {
            // A chest menu with at least 80 slots counts as the 54-slot layout; any smaller chest
            // menu counts as the 27-slot layout.
            return menu.f_38839_.size() >= 80 ? HoloState.LayoutKind.CONTAINER_54 : HoloState.LayoutKind.CONTAINER_27;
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
        HoloState.LayoutKind fromStatus = HoloState.LayoutKind.defaultFor(own);
        return fromStatus.isNone() ? HoloState.LayoutKind.GENERIC_PANEL : fromStatus;
    }

    /**
     * An index outside the slot list gives false instead of throwing, so the aux checks also work
     * on menus with fewer slots.
     */
    private static boolean hasItem(AbstractContainerMenu menu, int index) {
        if (index < 0 || index >= menu.f_38839_.size()) {
            return false;
        }
        Slot s = menu.f_38839_.get(index);
        return s != null && !s.m_7993_().m_41619_();
    }

    /**
     * Slot state code: 0 empty, 1 plain stackable item, 2 other item, 3 m_41793_ item,
     * 4 full stack.
     */
    private static int encodeSlotState(Slot slot, ItemStack stack) {
        // The checks run in order and the first match decides the code: m_41793_ wins over a full
        // stack, and a full stack wins over the m_41763_/m_41768_ checks.
        if (stack == null || stack.m_41619_()) {
            return 0;
        }
        if (stack.m_41793_()) {
            return 3;
        }
        // With no slot to ask, a maximum of 64 is assumed. A maximum of 1 can never count as full,
        // so single-item slots fall through to codes 1 or 2.
        int maxStack = slot == null ? 64 : slot.m_5866_(stack);
        if (stack.m_41753_() && maxStack > 1 && stack.m_41613_() >= maxStack) {
            return 4;
        }
        if (stack.m_41763_() || stack.m_41768_()) {
            return 2;
        }
        return stack.m_41753_() ? 1 : 2;
    }

    /**
     * Cursor as a fraction of the container image, or of the interactive-slot extent
     * (plus an 8px margin) when at least two slots resolve.
     */
    private static float[] computeContainerCursorUv(Minecraft mc, AbstractContainerScreen<?> screen,
            AbstractContainerMenu menu, int[] bounds, int maxInteractiveSlot) {
        // Without a mouse handler or window there is no position to map, so the centre of the
        // container is sent.
        if (mc.f_91067_ == null || mc.m_91268_() == null) {
            return new float[]{0.5f, 0.5f};
        }
        double mx = mc.f_91067_.m_91589_() * Math.max(1, screen.f_96543_) / Math.max(1, mc.m_91268_().m_85443_());
        double my = mc.f_91067_.m_91594_() * Math.max(1, screen.f_96544_) / Math.max(1, mc.m_91268_().m_85444_());

        // Default: the whole container image rectangle.
        double leftExtent = bounds[0];
        double topExtent = bounds[1];
        double rightExtent = leftExtent + Math.max(1, bounds[2]);
        double bottomExtent = topExtent + Math.max(1, bounds[3]);

        // The slot-extent mapping needs the highest interactive slot to be at least 1, so
        // single-slot layouts always use the full image rectangle.
        if (maxInteractiveSlot >= 1 && !menu.f_38839_.isEmpty()) {
            int limit = Math.min(maxInteractiveSlot + 1, menu.f_38839_.size());
            int minSx = Integer.MAX_VALUE;
            int minSy = Integer.MAX_VALUE;
            int maxSx = Integer.MIN_VALUE;
            int maxSy = Integer.MIN_VALUE;
            int count = 0;
            for (int i = 0; i < limit; i++) {
                Slot slot = menu.f_38839_.get(i);
                if (slot == null) {
                    continue;
                }
                minSx = Math.min(minSx, slot.f_40220_);
                minSy = Math.min(minSy, slot.f_40221_);
                // Each slot is treated as 16 px square from its stored position, so the extent
                // reaches 16 px past the farthest slot corner.
                maxSx = Math.max(maxSx, slot.f_40220_ + 16);
                maxSy = Math.max(maxSy, slot.f_40221_ + 16);
                count++;
            }
            // Slot extent widened by an 8px margin on each side.
            if (count >= 2 && maxSx > minSx && maxSy > minSy) {
                leftExtent = bounds[0] + minSx - 8.0;
                topExtent = bounds[1] + minSy - 8.0;
                rightExtent = bounds[0] + maxSx + 8.0;
                bottomExtent = bounds[1] + maxSy + 8.0;
            }
        }

        // Spans are at least 1 so a collapsed extent cannot divide by zero; a cursor outside the
        // extent is clamped to 0 or 1.
        double spanX = Math.max(1.0, rightExtent - leftExtent);
        double spanY = Math.max(1.0, bottomExtent - topExtent);
        float u = HoloState.clamp01((float) ((mx - leftExtent) / spanX));
        float v = HoloState.clamp01((float) ((my - topExtent) / spanY));
        return new float[]{u, v};
    }

    public static int[] containerBounds(AbstractContainerScreen<?> screen) {
        if (screen == null) {
            // Without a screen a fixed 176 by 166 rectangle at the origin is returned, so callers
            // always receive four values.
            return new int[]{0, 0, 176, 166};
        }

        // Image size from the reflected fields, else estimated from the slot positions;
        // position from the reflected fields, else centered on the screen.
        int w = readIntField(BOUNDS_FIELDS.imageWidth, screen);
        int h = readIntField(BOUNDS_FIELDS.imageHeight, screen);
        // Integer.MIN_VALUE from a failed read also fails this check, so a field that is missing
        // or can't be read, or a zero size, leads to the slot-based estimate.
        if (w <= 0 || h <= 0) {
            int[] slotEst = estimateSizeFromSlots(screen.m_6262_());
            if (w <= 0) {
                w = slotEst[0];
            }
            if (h <= 0) {
                h = slotEst[1];
            }
        }

        int x0 = readIntField(BOUNDS_FIELDS.leftPos, screen);
        int y0 = readIntField(BOUNDS_FIELDS.topPos, screen);
        // Only the sentinel triggers centering; a position read as 0 or negative is kept as it is.
        if (x0 == Integer.MIN_VALUE) {
            x0 = (screen.f_96543_ - w) / 2;
        }
        if (y0 == Integer.MIN_VALUE) {
            y0 = (screen.f_96544_ - h) / 2;
        }
        return new int[]{x0, y0, w, h};
    }

    /**
     * Returns the slot's top-left corner in screen coordinates, or null when the index lies beyond
     * the slot list, beyond the layout's interactive range or on a null slot. Layout detection
     * uses PlayerStatus.NONE, so known menu classes map the same way for every status.
     */
    public static int[] slotScreenCoords(AbstractContainerScreen<?> screen, int holoSlotIndex) {
        if (screen == null || holoSlotIndex < 0) {
            return null;
        }
        AbstractContainerMenu menu = screen.m_6262_();
        if (menu == null || holoSlotIndex >= menu.f_38839_.size()) {
            return null;
        }
        HoloState.LayoutKind layout = detectContainerLayout(menu, PlayerStatus.NONE);
        int limit = HoloGeometry.maxInteractiveSlot(layout);
        if (limit < 0 || holoSlotIndex > limit) {
            return null;
        }
        Slot slot = menu.f_38839_.get(holoSlotIndex);
        if (slot == null) {
            return null;
        }
        int[] bounds = containerBounds(screen);
        return new int[]{bounds[0] + slot.f_40220_, bounds[1] + slot.f_40221_};
    }

    /**
     * A KNOCK_AFK event gets its own received message; every other action gets the ping banner,
     * which also carries the event's ghost item id.
     */
    public static Component pingBannerComponent(Minecraft mc, HoloState.Event event) {
        String senderName = ClientSide.playerName(mc, event.sender());
        if (event.action() == HoloState.Action.KNOCK_AFK) {
            return StatusText.holoKnockReceived(senderName);
        }
        return StatusText.holoPingBanner(senderName, event.ghostItemDescId());
    }

    /**
     * Estimates the image size as the farthest slot position plus 25 px, never below 176 by 166;
     * for example, a farthest slot at x 152 gives a width of 177.
     */
    private static int[] estimateSizeFromSlots(AbstractContainerMenu menu) {
        if (menu == null || menu.f_38839_.isEmpty()) {
            return new int[]{176, 166};
        }
        int maxX = 0;
        int maxY = 0;
        for (int i = 0; i < menu.f_38839_.size(); i++) {
            Slot s = menu.f_38839_.get(i);
            if (s == null) {
                continue;
            }
            maxX = Math.max(maxX, s.f_40220_);
            maxY = Math.max(maxY, s.f_40221_);
        }
        int w = Math.max(176, maxX + 18 + 7);
        int h = Math.max(166, maxY + 18 + 7);
        return new int[]{w, h};
    }

    /**
     * Integer.MIN_VALUE stands for a value that could not be read, both for a null field or target
     * and for a reflective failure; callers test for it.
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
     * Returns progress and burn, each on a 0..255 scale. Fewer than four values from m_6499_()
     * means the layout isn't known, so zeros are returned.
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
            if (data.m_6499_() < 4) {
                return new int[]{0, 0};
            }
            int litTime = Math.max(0, data.m_6413_(0));
            int litDuration = Math.max(0, data.m_6413_(1));
            int cookProgress = Math.max(0, data.m_6413_(2));
            int cookTotal = Math.max(0, data.m_6413_(3));
            // cookProgress 100 of cookTotal 200 gives round(127.5) = 128; a total of 0 gives 0
            // instead of dividing by zero.
            int progress = cookTotal > 0 ? HoloState.clampByte(Math.round(cookProgress * 255.0f / cookTotal)) : 0;
            // When litDuration is 0 but litTime is still positive, a fixed level of 180 shows that
            // fuel is burning.
            int burn = litDuration > 0 ? HoloState.clampByte(Math.round(litTime * 255.0f / litDuration))
                    : (litTime > 0 ? 180 : 0);
            return new int[]{progress, burn};
        } catch (ReflectiveOperationException ignored) {
            return new int[]{0, 0};
        }
    }

    /**
     * Takes the first declared field whose type is ContainerData, in the order getDeclaredFields
     * returns them, and makes it accessible for later reads.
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

    // ------------------------------------------------------------------
    //  Incoming-ping slot/banner overlay (positions depend on the live
    //  leftPos/topPos, so they're computed per draw).
    // ------------------------------------------------------------------

    public static int[] bannerGeometry(AbstractContainerScreen<?> screen, int textWidth) {
        // The banner is at least 96 px wide and 9 px wider than the text on each side; for
        // example, text 100 px wide gives 118.
        int[] bounds = containerBounds(screen);
        int w = Math.max(96, textWidth + 18);
        int h = 16;
        int centerX = bounds[0] + bounds[2] / 2;
        // Centred over the container, then kept at least 4 px from both screen edges; the left
        // limit is applied last, so it wins when the screen is too narrow.
        int x = Math.max(4, Math.min(screen.f_96543_ - w - 4, centerX - w / 2));
        // Placed 4 px above the container's top edge, but never above y 4.
        int y = Math.max(4, bounds[1] - h - 4);
        return new int[]{x, y, w, h};
    }

    /**
     * Pulsing highlight around a 16x16 slot: tint, ring, bright corner brackets and, in
     * the first 650 ms, an expanding ripple. Fades out over the last 600 ms of 4 s.
     */
    public static void drawSlotPingRects(RectIntSink sink, int sx, int sy, int accentRgb, long ageMs) {
        // Outside the 0..4000 ms lifetime nothing is drawn.
        if (sink == null || ageMs < 0L || ageMs >= 4000L) {
            return;
        }
        float fade = 1.0f;
        long remain = 4000L - ageMs;
        // Alpha falls linearly over the last 600 ms; for example, at age 3700 ms the fade is 300 /
        // 600 = 0.5.
        if (remain < 600L) {
            fade = Math.max(0.0f, remain / 600.0f);
        }
        // The pulse oscillates between 0.3 and 1.0, so the tint and ring throb while the brackets
        // fade only with age.
        float pulse = 0.65f + 0.35f * (float) Math.sin(ageMs * 0.011);
        int tintAlpha = HoloState.clampByte(Math.round(34.0f * fade * pulse));
        int ringAlpha = HoloState.clampByte(Math.round(230.0f * fade * pulse));
        int cornerAlpha = HoloState.clampByte(Math.round(255.0f * fade));
        int tint = tintAlpha << 24 | accentRgb & 0xFFFFFF;
        int ring = ringAlpha << 24 | accentRgb & 0xFFFFFF;
        int bright = cornerAlpha << 24 | brightenRgb(accentRgb);

        // Callers pass corner pairs where x1 - x0 is the width, so this covers exactly the 16 by
        // 16 slot.
        sink.fill(sx, sy, sx + 16, sy + 16, tint);

        // The ring is a 2 px frame just outside the slot, drawn as top, bottom, left and right
        // strips that don't overlap.
        sink.fill(sx - 2, sy - 2, sx + 18, sy, ring);
        sink.fill(sx - 2, sy + 16, sx + 18, sy + 18, ring);
        sink.fill(sx - 2, sy, sx, sy + 16, ring);
        sink.fill(sx + 16, sy, sx + 18, sy + 16, ring);

        // Eight 1 px strips form L-shaped brackets, each 5 px long, at the four corners, one pixel
        // outside the ring.
        sink.fill(sx - 3, sy - 3, sx + 2, sy - 2, bright);
        sink.fill(sx - 3, sy - 3, sx - 2, sy + 2, bright);
        sink.fill(sx + 14, sy - 3, sx + 19, sy - 2, bright);
        sink.fill(sx + 18, sy - 3, sx + 19, sy + 2, bright);
        sink.fill(sx - 3, sy + 18, sx + 2, sy + 19, bright);
        sink.fill(sx - 3, sy + 14, sx - 2, sy + 19, bright);
        sink.fill(sx + 14, sy + 18, sx + 19, sy + 19, bright);
        sink.fill(sx + 18, sy + 14, sx + 19, sy + 19, bright);

        if (ageMs < 650L) {
            float t = ageMs / 650.0f;
            // Halfway through the ripple, t is 0.5, so the frame grows by round(3.5) = 4 px and
            // its alpha falls to 95 before fade.
            int expand = Math.round(t * 7.0f);
            int rAlpha = HoloState.clampByte(Math.round((1.0f - t) * 190.0f * fade));
            int ripple = rAlpha << 24 | bright & 0xFFFFFF;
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
     * Draws a filled box with a 2 px accent bar along the top and 1 px dimmer borders on the other
     * three sides, under the same 4000 ms lifetime and fade as the slot highlight.
     */
    public static void drawBannerBox(RectIntSink sink, int x, int y, int w, int h, int accentRgb, long ageMs) {
        if (sink == null || ageMs < 0L || ageMs >= 4000L) {
            return;
        }
        float fade = 1.0f;
        long remain = 4000L - ageMs;
        if (remain < 600L) {
            fade = Math.max(0.0f, remain / 600.0f);
        }
        int bgAlpha = HoloState.clampByte(Math.round(216.0f * fade));
        int borderAlpha = HoloState.clampByte(Math.round(235.0f * fade));
        int bg = bgAlpha << 24 | 0x10141D;
        int accent = borderAlpha << 24 | accentRgb & 0xFFFFFF;
        int dimBorder = HoloState.clampByte(Math.round(130.0f * fade)) << 24 | accentRgb & 0xFFFFFF;
        sink.fill(x, y, x + w, y + h, bg);
        sink.fill(x, y, x + w, y + 2, accent);
        sink.fill(x, y + h - 1, x + w, y + h, dimBorder);
        sink.fill(x, y + 2, x + 1, y + h - 1, dimBorder);
        sink.fill(x + w - 1, y + 2, x + w, y + h - 1, dimBorder);
    }

    /**
     * Unlike the draw helpers it doesn't check the age: past 4000 ms the fade is 0, and a negative
     * age keeps full alpha.
     */
    public static int fadeTextColor(int rgb, long ageMs) {
        long remain = 4000L - ageMs;
        float fade = remain < 600L ? Math.max(0.0f, remain / 600.0f) : 1.0f;
        // Alpha never drops below 8.
        int a = Math.max(8, HoloState.clampByte(Math.round(255.0f * fade)));
        return a << 24 | rgb & 0xFFFFFF;
    }

    private static int brightenRgb(int rgb) {
        // Each channel is raised by 55 and capped at 255; for example, 0x2060FF becomes 0x5797FF.
        int r = Math.min(255, (rgb >>> 16 & 0xFF) + 55);
        int g = Math.min(255, (rgb >>> 8 & 0xFF) + 55);
        int b = Math.min(255, (rgb & 0xFF) + 55);
        return r << 16 | g << 8 | b;
    }

    /**
     * The only output of the draw helpers, so they don't depend on a particular render API;
     * colours are passed as ARGB with alpha in the top byte.
     */
    public interface RectIntSink {
        void fill(int x0, int y0, int x1, int y1, int argbColor);
    }

    /**
     * Holds the four screen fields found by resolveBoundsFields; each entry may be null on its
     * own.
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
     * Finds the container screen's position and size fields by name; if any is missing,
     * falls back to the order of the non-final, non-static protected/public int fields.
     */
    private static BoundsFields resolveBoundsFields() {
        // Walks from AbstractContainerScreen up to, but not including, Screen, matching instance
        // int fields by exact name; the first match for each name is kept.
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
        // The fallback runs only if a name lookup failed, and it fills only the entries that are
        // still null.
        if (left == null || top == null || w == null || h == null) {
            List<Field> ints = new ArrayList<>();
            for (Field f : AbstractContainerScreen.class.getDeclaredFields()) {
                int mod = f.getModifiers();
                if (f.getType() != int.class || Modifier.isStatic(mod)) {
                    continue;
                }
                if (!Modifier.isProtected(mod) && !Modifier.isPublic(mod)) {
                    continue;
                }
                if (Modifier.isFinal(mod)) {
                    continue;
                }
                f.setAccessible(true);
                ints.add(f);
            }
            // With eight or more candidate fields, declaration positions 0 and 1 are taken as the
            // size and 6 and 7 as the position. With exactly six, only positions 4 and 5 are used,
            // for the position. Any other count leaves the missing entries null.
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
