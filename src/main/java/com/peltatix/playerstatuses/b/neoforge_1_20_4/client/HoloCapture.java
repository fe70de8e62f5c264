/*
 * Turns the open screen into a compact hologram projection and draws the ping highlights that go
 * with it. capture() is the main entry: it picks a layout from the menu class or from the player's
 * status, packs slot states into bytes, maps the mouse onto 0..1 cursor coordinates and adds
 * furnace or result-slot signals. The static fields lastMouseDown and localPulseSeq are shared by
 * every capture call, which counts press edges, and resetPulse clears them. Screen bounds come
 * from fields of AbstractContainerScreen resolved once by reflection, and the draw helpers emit
 * rectangles through RectIntSink with a fade over the last 600 ms of a 4000 ms life.
 */
package com.peltatix.playerstatuses.b.neoforge_1_20_4.client;

import com.peltatix.playerstatuses.Activity;
import com.peltatix.playerstatuses.HoloGeometry;
import com.peltatix.playerstatuses.HoloState;
import com.peltatix.playerstatuses.HoloState.LayoutKind;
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
 * Reads a container screen's menu: slot contents plus the little signals the
 * hologram's micro-animations need, including the normalized cursor position
 * and a click pulse counter.
 */
public final class HoloCapture {
    /**
     * Resolved once when the class loads; if no field of ContainerData type exists it stays null
     * and readFurnaceData then reports zeros.
     */
    private static final Field FURNACE_DATA_FIELD = findFurnaceDataField();
    /**
     * Resolved once; any of its four fields may be null, which readIntField turns into
     * Integer.MIN_VALUE so containerBounds falls back to estimates.
     */
    private static final BoundsFields BOUNDS_FIELDS = resolveBoundsFields();
    /**
     * Mouse state from the previous capture call, used to count only press edges and not every
     * frame the button is held.
     */
    private static boolean lastMouseDown;
    /**
     * Wraps at 16 bits, so after 0xffff the next press gives 0.
     */
    private static int localPulseSeq;

    private HoloCapture() {
    }

    /** Resets the click edge detector and the pulse counter. */
    public static void resetPulse() {
        lastMouseDown = false;
        localPulseSeq = 0;
    }

    /** Sanitized description id of the main-hand item, or an empty string. */
    public static String heldGhostHint(LocalPlayer player) {
        // A null player or an empty hand both give the empty hint rather than null.
        if (player == null) return "";
        ItemStack held = player.getMainHandItem();
        if (held == null || held.isEmpty()) return "";
        return HoloState.sanitizeDescId(held.getItem().getDescriptionId());
    }

    /**
     * Captures one packet-ready projection. When no container menu is open it
     * falls back to the layout for the player's status with a normalized cursor.
     */
    public static HoloState.Projection capture(Minecraft mc, PlayerStatus own, boolean includeSlots) {
        // Any missing piece yields the shared EMPTY projection before the pulse state is touched.
        if (mc == null || mc.player == null || own == null) return HoloState.Projection.EMPTY;
        Screen screen = ClientAccess.screen(mc);
        // Presses are only counted while some screen is open; with no screen, mouseDown is false,
        // so the next press after a screen opens is a new edge.
        boolean mouseDown = screen != null && mc.mouseHandler != null
                && (mc.mouseHandler.isLeftPressed() || mc.mouseHandler.isRightPressed());
        // Rising edge only: holding a button across many calls adds one pulse, and releasing then
        // pressing again adds another.
        if (mouseDown && !lastMouseDown) {
            localPulseSeq = (localPulseSeq + 1) & 0xffff;
        }
        lastMouseDown = mouseDown;

        if (screen instanceof AbstractContainerScreen<?> acs) {
            AbstractContainerMenu menu = acs.getMenu();
            if (menu == null) return HoloState.Projection.EMPTY;

            LayoutKind layout = detectContainerLayout(menu, own);
            if (layout.isNone()) return HoloState.Projection.EMPTY;

            int[] bounds = containerBounds(acs);
            int maxSlot = HoloGeometry.maxInteractiveSlot(layout);
            // Sends at most maxSlot + 1 slots, never more than 54 and never beyond the menu's slot
            // list; for example maxSlot 26 on a 63-slot menu gives 27 bytes, and a negative
            // maxSlot gives 0.
            int slotLimit = Math.min(Math.max(0, maxSlot + 1), Math.min(54, menu.slots.size()));
            byte[] slots;
            if (includeSlots && maxSlot >= 0 && slotLimit > 0) {
                slots = new byte[slotLimit];
                for (int i = 0; i < slotLimit; i++) {
                    Slot slot = menu.slots.get(i);
                    ItemStack stack = (slot == null) ? ItemStack.EMPTY : slot.getItem();
                    slots[i] = (byte) encodeSlotState(slot, stack);
                }
            } else {
                slots = new byte[0];
            }

            float[] uv = computeContainerCursorUv(mc, acs, menu, bounds, maxSlot);
            int progress = 0;
            int aux = 0;
            // Furnace menus carry cook progress and burn level scaled to 0..255; other layouts use
            // aux as a single flag.
            if (menu instanceof AbstractFurnaceMenu) {
                int[] furnace = readFurnaceData((AbstractFurnaceMenu) (Object) menu);
                progress = furnace[0];
                aux = furnace[1];
            } else if (layout == LayoutKind.CRAFTING) {
                // Slot 0 is the result slot in the vanilla crafting menu, so aux 1 means a
                // craftable result is showing.
                aux = hasItem(menu, 0) ? 1 : 0;
            } else if (layout == LayoutKind.ANVIL || layout == LayoutKind.TRADING) {
                // Slot 2 is the output slot of the anvil and merchant menus, so aux 1 means a
                // result is ready.
                aux = hasItem(menu, 2) ? 1 : 0;
            }
            return new HoloState.Projection(layout, slots, uv[0], uv[1], localPulseSeq, progress, aux);
        }

        // Reached for no screen or any non-container screen; the layout then comes only from the
        // player's status.
        LayoutKind fallback = LayoutKind.defaultFor(own);
        if (fallback.isNone()) return HoloState.Projection.EMPTY;

        // With no screen the cursor stays at the centre, 0.5 and 0.5.
        float u = 0.5f;
        float v = 0.5f;
        if (screen != null && mc.mouseHandler != null && mc.getWindow() != null) {
            // Converts window pixels to GUI units; for example xpos 960 in a 1920-wide window with
            // a 480-wide GUI gives 240, which the next lines divide by the GUI width again to get
            // u 0.5.
            double mx = mc.mouseHandler.xpos() * Math.max(1, screen.width) / Math.max(1, mc.getWindow().getScreenWidth());
            double my = mc.mouseHandler.ypos() * Math.max(1, screen.height) / Math.max(1, mc.getWindow().getScreenHeight());
            u = HoloState.clamp01((float) (mx / Math.max(1, screen.width)));
            v = HoloState.clamp01((float) (my / Math.max(1, screen.height)));
        }
        // aux marks the typing layout when the activity is a command rather than chat.
        int aux = (fallback == LayoutKind.TYPING && own.activity() == Activity.COMMAND) ? 1 : 0;
        return new HoloState.Projection(fallback, new byte[0], u, v, localPulseSeq, 0, aux);
    }

    private static LayoutKind detectContainerLayout(AbstractContainerMenu menu, PlayerStatus own) {
        if (menu instanceof InventoryMenu) return LayoutKind.INVENTORY;
        // A six-row chest menu has 54 chest slots plus 36 player slots, 90 in all, while a
        // three-row one has 63, so 80 splits the two sizes.
        if (menu instanceof ChestMenu) return menu.slots.size() >= 80 ? LayoutKind.CONTAINER_54 : LayoutKind.CONTAINER_27;
        if (menu instanceof ShulkerBoxMenu) return LayoutKind.CONTAINER_27;
        if (menu instanceof CraftingMenu) return LayoutKind.CRAFTING;
        if (menu instanceof AbstractFurnaceMenu) return LayoutKind.FURNACE;
        if (menu instanceof EnchantmentMenu) return LayoutKind.ENCHANTING;
        if (menu instanceof AnvilMenu) return LayoutKind.ANVIL;
        if (menu instanceof MerchantMenu) return LayoutKind.TRADING;
        // Unknown menu classes take the status layout, or GENERIC_PANEL when the status gives
        // none, so a container screen never maps to a none layout here.
        LayoutKind fromStatus = LayoutKind.defaultFor(own);
        return fromStatus.isNone() ? LayoutKind.GENERIC_PANEL : fromStatus;
    }

    private static boolean hasItem(AbstractContainerMenu menu, int index) {
        // Out-of-range indices count as empty instead of throwing.
        if (index < 0 || index >= menu.slots.size()) return false;
        Slot s = menu.slots.get(index);
        return s != null && !s.getItem().isEmpty();
    }

    /** 0 empty, 1 plain stackable, 2 other item, 3 enchanted, 4 full stack. */
    private static int encodeSlotState(Slot slot, ItemStack stack) {
        if (stack == null || stack.isEmpty()) return 0;
        if (stack.isEnchanted()) return 3;

        // A null slot is treated as holding up to 64.
        int maxStack = (slot == null) ? 64 : slot.getMaxStackSize(stack);
        // For example 64 cobblestone in a slot that holds 64 gives 4, 10 cobblestone gives 1, and
        // a sword, which does not stack, gives 2; enchantment is checked first, so an enchanted
        // item is 3 even when its stack is full.
        if (stack.isStackable() && maxStack > 1 && stack.getCount() >= maxStack) {
            return 4;
        }
        if (!stack.isDamageableItem() && !stack.isDamaged() && stack.isStackable()) {
            return 1;
        }
        return 2;
    }

    private static float[] computeContainerCursorUv(Minecraft mc, AbstractContainerScreen<?> screen,
                                                    AbstractContainerMenu menu, int[] bounds,
                                                    int maxInteractive) {
        // Without a mouse handler or window the cursor is reported at the centre.
        if (mc.mouseHandler == null || mc.getWindow() == null) return new float[]{0.5f, 0.5f};
        double mx = mc.mouseHandler.xpos() * Math.max(1, screen.width) / Math.max(1, mc.getWindow().getScreenWidth());
        double my = mc.mouseHandler.ypos() * Math.max(1, screen.height) / Math.max(1, mc.getWindow().getScreenHeight());

        // Starts from the whole container rectangle; the box is narrowed to the interactive slots
        // below when they give a usable area.
        double x0 = bounds[0];
        double y0 = bounds[1];
        double x1 = x0 + Math.max(1, bounds[2]);
        double y1 = y0 + Math.max(1, bounds[3]);
        // Only slots up to maxInteractive are counted, so player inventory slots beyond it do not
        // stretch the box.
        if (maxInteractive >= 1 && !menu.slots.isEmpty()) {
            int limit = Math.min(maxInteractive + 1, menu.slots.size());
            int minSx = Integer.MAX_VALUE;
            int minSy = Integer.MAX_VALUE;
            int maxSx = Integer.MIN_VALUE;
            int maxSy = Integer.MIN_VALUE;
            int count = 0;
            for (int i = 0; i < limit; i++) {
                Slot slot = menu.slots.get(i);
                if (slot == null) continue;
                minSx = Math.min(minSx, slot.x);
                minSy = Math.min(minSy, slot.y);
                // Slot positions are top-left corners of 16-pixel cells, so 16 is added for the
                // far edge.
                maxSx = Math.max(maxSx, slot.x + 16);
                maxSy = Math.max(maxSy, slot.y + 16);
                count++;
            }
            // Needs at least two slots and a non-zero span; the box is then padded by 8 pixels on
            // every side so the edge cells are not at exactly 0 or 1.
            if (count >= 2 && maxSx > minSx && maxSy > minSy) {
                x0 = bounds[0] + minSx - 8.0;
                y0 = bounds[1] + minSy - 8.0;
                x1 = bounds[0] + maxSx + 8.0;
                y1 = bounds[1] + maxSy + 8.0;
            }
        }
        // The Math.max(1.0, ...) keeps a zero-width box from dividing by zero, and clamp01 pins a
        // cursor outside the box to the nearest edge.
        float u = HoloState.clamp01((float) ((mx - x0) / Math.max(1.0, x1 - x0)));
        float v = HoloState.clamp01((float) ((my - y0) / Math.max(1.0, y1 - y0)));
        return new float[]{u, v};
    }

    /** Returns full Minecraft GUI coordinates: { leftPos, topPos, imageWidth, imageHeight }. */
    public static int[] containerBounds(AbstractContainerScreen<?> screen) {
        // Without a screen the result is the default 176 by 166 panel at the origin.
        if (screen == null) return new int[]{0, 0, 176, 166};
        int width = readIntField(BOUNDS_FIELDS.imageWidth, screen);
        int height = readIntField(BOUNDS_FIELDS.imageHeight, screen);
        // Integer.MIN_VALUE from a missing field is also non-positive, so unresolved sizes are
        // estimated from slot positions.
        if (width <= 0 || height <= 0) {
            int[] slotExtent = estimateSizeFromSlots(screen.getMenu());
            if (width <= 0) width = slotExtent[0];
            if (height <= 0) height = slotExtent[1];
        }
        int left = readIntField(BOUNDS_FIELDS.leftPos, screen);
        int top = readIntField(BOUNDS_FIELDS.topPos, screen);
        // When the position fields are unresolved, the panel is assumed centred on the screen.
        if (left == Integer.MIN_VALUE) left = (screen.width - width) / 2;
        if (top == Integer.MIN_VALUE) top = (screen.height - height) / 2;
        return new int[]{left, top, width, height};
    }

    /** Full Minecraft GUI coordinates of a holo slot's top-left corner, or null if it is not interactive. */
    public static int[] slotScreenCoords(AbstractContainerScreen<?> screen, int holoSlotIndex) {
        if (screen == null || holoSlotIndex < 0) return null;
        AbstractContainerMenu menu = screen.getMenu();
        if (menu == null || holoSlotIndex >= menu.slots.size()) return null;
        // Passes PlayerStatus.NONE, so the layout is chosen from the menu class alone and does not
        // follow the viewer's own status.
        LayoutKind layout = detectContainerLayout(menu, PlayerStatus.NONE);
        int limit = HoloGeometry.maxInteractiveSlot(layout);
        // Indices above the layout's interactive limit, or any index for a layout with a negative
        // limit, give null.
        if (limit < 0 || holoSlotIndex > limit) return null;
        Slot slot = menu.slots.get(holoSlotIndex);
        if (slot == null) return null;
        int[] bounds = containerBounds(screen);
        // Slot coordinates are relative to the panel, so the panel's left and top are added to get
        // full GUI coordinates.
        return new int[]{bounds[0] + slot.x, bounds[1] + slot.y};
    }

    /** The remote ping's banner text: a knock notice or a ping naming the optional ghost item. */
    public static Component pingBannerComponent(Minecraft mc, HoloState.Event event) {
        String senderName = ClientSide.playerName(mc, event.sender());
        // Knock events get their own message; every other action uses the ping banner with the
        // ghost item description id.
        if (event.action() == HoloState.Action.KNOCK_AFK) {
            return StatusText.holoKnockReceived(senderName);
        }
        return StatusText.holoPingBanner(senderName, event.ghostItemDescId());
    }

    /** Top-centered banner rectangle clamped to the screen. */
    public static int[] bannerGeometry(AbstractContainerScreen<?> screen, int textWidth) {
        int[] bounds = containerBounds(screen);
        // Banner width is text plus 18 pixels of padding but at least 96; for text 100 wide it is
        // 118 and is centred on the panel.
        int w = Math.max(96, textWidth + 18);
        int h = 16;
        int centerX = bounds[0] + bounds[2] / 2;
        // Kept 4 pixels inside both screen edges; if the screen is narrower than the banner, the
        // left margin wins.
        int x = Math.max(4, Math.min(screen.width - w - 4, centerX - w / 2));
        // Placed just above the panel, but never above y 4.
        int y = Math.max(4, bounds[1] - h - 4);
        return new int[]{x, y, w, h};
    }

    /**
     * Draws the animated highlight around a slot at full-GUI coordinates: a soft
     * tint, a pulsing border, bright corner brackets, and an expanding ripple
     * during the first moments.
     */
    public static void drawSlotPingRects(RectIntSink sink, int sx, int sy, int accentRgb, long ageMs) {
        // Outside the 0..4000 ms life nothing is drawn.
        if (sink == null || ageMs < 0L || ageMs >= 4000L) return;
        float fade = 1f;
        long remain = 4000L - ageMs;
        if (remain < 600L) {
            // Fades linearly over the last 600 ms; at 3700 ms remain is 300, so fade is 0.5.
            fade = Math.max(0f, remain / 600f);
        }
        // Pulse runs between 0.3 and 1.0 with a period of about 571 ms (2π / 0.011).
        float pulse = 0.65f + 0.35f * (float) Math.sin(ageMs * 0.011);
        int tintAlpha = HoloState.clampByte(Math.round(34 * fade * pulse));
        int ringAlpha = HoloState.clampByte(Math.round(230 * fade * pulse));
        // Corners fade but do not pulse, so they stay steady while the tint and ring breathe.
        int cornerAlpha = HoloState.clampByte(Math.round(255 * fade));
        int tint = (tintAlpha << 24) | (accentRgb & 0xffffff);
        int ring = (ringAlpha << 24) | (accentRgb & 0xffffff);
        int bright = (cornerAlpha << 24) | brightenRgb(accentRgb);

        // cell body
        sink.fill(sx, sy, sx + 16, sy + 16, tint);
        // 2px border outline around the slot
        sink.fill(sx - 2, sy - 2, sx + 18, sy, ring);
        // The four ring strips do not overlap, so the alpha is applied once at every pixel.
        sink.fill(sx - 2, sy + 16, sx + 18, sy + 18, ring);
        sink.fill(sx - 2, sy, sx, sy + 16, ring);
        sink.fill(sx + 16, sy, sx + 18, sy + 16, ring);
        // bright corner brackets
        sink.fill(sx - 3, sy - 3, sx + 2, sy - 2, bright);
        sink.fill(sx - 3, sy - 3, sx - 2, sy + 2, bright);
        sink.fill(sx + 14, sy - 3, sx + 19, sy - 2, bright);
        sink.fill(sx + 18, sy - 3, sx + 19, sy + 2, bright);
        sink.fill(sx - 3, sy + 18, sx + 2, sy + 19, bright);
        sink.fill(sx - 3, sy + 14, sx - 2, sy + 19, bright);
        sink.fill(sx + 14, sy + 18, sx + 19, sy + 19, bright);
        sink.fill(sx + 18, sy + 14, sx + 19, sy + 19, bright);
        // expanding ripple in the first 650 ms
        if (ageMs < 650L) {
            // Over 650 ms the ripple grows from 0 to 7 pixels beyond the ring while its alpha
            // falls from 190 toward 0.
            float t = ageMs / 650f;
            int expand = Math.round(t * 7f);
            int rAlpha = HoloState.clampByte(Math.round((1f - t) * 190 * fade));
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

    /** Dark banner box with an accent stripe along the top edge. */
    public static void drawBannerBox(RectIntSink sink, int x, int y, int w, int h, int accentRgb, long ageMs) {
        // Uses the same 4000 ms life and 600 ms fade as the slot highlight, so banner and
        // highlight vanish together.
        if (sink == null || ageMs < 0L || ageMs >= 4000L) return;
        float fade = 1f;
        long remain = 4000L - ageMs;
        if (remain < 600L) {
            fade = Math.max(0f, remain / 600f);
        }
        int bgAlpha = HoloState.clampByte(Math.round(216 * fade));
        int borderAlpha = HoloState.clampByte(Math.round(235 * fade));
        int bg = (bgAlpha << 24) | 0x10141d;
        int accent = (borderAlpha << 24) | (accentRgb & 0xffffff);
        int dimBorder = (HoloState.clampByte(Math.round(130 * fade)) << 24) | (accentRgb & 0xffffff);
        sink.fill(x, y, x + w, y + h, bg);
        sink.fill(x, y, x + w, y + 2, accent);       // accent stripe on top
        // The side and bottom borders start below the 2-pixel stripe and use a dimmer alpha of
        // 130.
        sink.fill(x, y + h - 1, x + w, y + h, dimBorder);
        sink.fill(x, y + 2, x + 1, y + h - 1, dimBorder);
        sink.fill(x + w - 1, y + 2, x + w, y + h - 1, dimBorder);
    }

    /** Fade helper shared by the banner text. */
    public static int fadeTextColor(int rgb, long ageMs) {
        // Past the 4000 ms life remain is negative, so fade is 0, but the alpha never drops below
        // 8.
        long remain = 4000L - ageMs;
        float fade = (remain < 600L) ? Math.max(0f, remain / 600f) : 1f;
        int a = Math.max(8, HoloState.clampByte(Math.round(255 * fade)));
        return (a << 24) | (rgb & 0xffffff);
    }

    private static int brightenRgb(int rgb) {
        // Adds 55 to each channel, capped at 255; for example 0x40A0F0 becomes 0x77D7FF.
        int r = Math.min(255, ((rgb >>> 16) & 0xff) + 55);
        int g = Math.min(255, ((rgb >>> 8) & 0xff) + 55);
        int b = Math.min(255, (rgb & 0xff) + 55);
        return (r << 16) | (g << 8) | b;
    }

    private static int[] estimateSizeFromSlots(AbstractContainerMenu menu) {
        // An empty or missing menu gets the default 176 by 166 panel.
        if (menu == null || menu.slots.isEmpty()) return new int[]{176, 166};
        int maxX = 0;
        int maxY = 0;
        for (int i = 0; i < menu.slots.size(); i++) {
            Slot s = menu.slots.get(i);
            if (s == null) continue;
            maxX = Math.max(maxX, s.x);
            maxY = Math.max(maxY, s.y);
        }
        // Adds 18 for the last slot cell and 7 for the margin, never smaller than the default
        // panel.
        int w = Math.max(176, maxX + 18 + 7);
        int h = Math.max(166, maxY + 18 + 7);
        return new int[]{w, h};
    }

    private static int readIntField(Field field, Object target) {
        // Integer.MIN_VALUE is the "unknown" marker that containerBounds checks for.
        if (field == null || target == null) return Integer.MIN_VALUE;
        try {
            return field.getInt(target);
        } catch (ReflectiveOperationException ignored) {
            return Integer.MIN_VALUE;
        }
    }

    private static int[] readFurnaceData(AbstractFurnaceMenu menu) {
        if (FURNACE_DATA_FIELD == null || menu == null) return new int[]{0, 0};
        try {
            Object obj = FURNACE_DATA_FIELD.get(menu);
            if (!(obj instanceof ContainerData data)) return new int[]{0, 0};
            // Needs four values: lit time, lit duration, cook progress and cook total, in that
            // order.
            if (data.getCount() < 4) return new int[]{0, 0};
            int litTime = Math.max(0, data.get(0));
            int litDuration = Math.max(0, data.get(1));
            int cookProgress = Math.max(0, data.get(2));
            int cookTotal = Math.max(0, data.get(3));
            // Scales to 0..255; for example progress 100 of 200 gives round(127.5) = 128.
            int progress = cookTotal > 0
                    ? HoloState.clampByte(Math.round(cookProgress * 255f / cookTotal))
                    : 0;
            // When the duration is unknown but fuel is still burning, a fixed 180 stands in for
            // the burn level.
            int burn = litDuration > 0
                    ? HoloState.clampByte(Math.round(litTime * (float) 255 / (float) litDuration))
                    : (litTime > 0 ? 180 : 0);
            return new int[]{progress, burn};
        } catch (ReflectiveOperationException ignored) {
            return new int[]{0, 0};
        }
    }

    private static Field findFurnaceDataField() {
        // Takes the first declared field whose type is ContainerData and opens it for reflective
        // reads.
        for (Field f : AbstractFurnaceMenu.class.getDeclaredFields()) {
            if (ContainerData.class.isAssignableFrom(f.getType())) {
                f.setAccessible(true);
                return f;
            }
        }
        return null;
    }

    /** Receives filled rectangles as corner coordinates and an ARGB color. */
    public interface RectIntSink {
        /**
         * Coordinates are two corners, x0 and y0 inclusive and x1 and y1 exclusive, as the drawing
         * code above assumes, with color in ARGB.
         */
        void fill(int x0, int y0, int x1, int y1, int color);
    }

    /**
     * The four {@code int} position fields of {@link AbstractContainerScreen},
     * resolved reflectively by name or, failing that, by declaration order.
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

    private static BoundsFields resolveBoundsFields() {
        Field left = null;
        Field top = null;
        Field w = null;
        Field h = null;
        // Walks from AbstractContainerScreen up to, but not including, Screen, keeping the first
        // int instance field found for each name.
        for (Class<?> cls = AbstractContainerScreen.class; cls != null && cls != Screen.class; cls = cls.getSuperclass()) {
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
        }
        // The fallback runs only when some name was not found; names that were found are never
        // replaced.
        if (left != null && top != null && w != null && h != null) {
            return new BoundsFields(left, top, w, h);
        }

        // Fallback: pick by position among the non-static, non-final
        // public/protected int fields in declaration order.
        List<Field> ints = new ArrayList<>();
        // Looks only at fields declared directly on AbstractContainerScreen, keeping the order
        // reflection returns them in.
        for (Field f : AbstractContainerScreen.class.getDeclaredFields()) {
            int mod = f.getModifiers();
            if (f.getType() != int.class || Modifier.isStatic(mod)) continue;
            if (!Modifier.isProtected(mod) && !Modifier.isPublic(mod)) continue;
            if (Modifier.isFinal(mod)) continue;
            f.setAccessible(true);
            ints.add(f);
        }
        // With eight or more candidates, size comes from positions 0 and 1 and position from 6 and
        // 7; with exactly six, only the position is filled and the size stays null, which
        // containerBounds then estimates from slots.
        if (ints.size() >= 8) {
            if (w == null) w = ints.get(0);
            if (h == null) h = ints.get(1);
            if (left == null) left = ints.get(6);
            if (top == null) top = ints.get(7);
        } else if (ints.size() == 6) {
            if (left == null) left = ints.get(4);
            if (top == null) top = ints.get(5);
        }
        return new BoundsFields(left, top, w, h);
    }
}
