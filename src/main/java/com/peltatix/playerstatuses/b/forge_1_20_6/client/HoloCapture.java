/*
 * Builds a compact Projection of what the local player's open screen shows, and supplies the
 * geometry and colours used to draw pings over container slots. capture runs on each call: it
 * finds a layout for the open container menu, packs one state byte per slot, and maps the mouse
 * into 0..1 U/V inside the slot area. It attaches furnace progress or an output-present flag. Each
 * new mouse press moves a 16-bit pulse counter that lives in static fields, so capture should be
 * called repeatedly and resetPulse clears that state. Screen position and image size come from
 * AbstractContainerScreen fields found by reflection once at class load.
 */
package com.peltatix.playerstatuses.b.forge_1_20_6.client;

import com.peltatix.playerstatuses.Activity;
import com.peltatix.playerstatuses.HoloGeometry;
import com.peltatix.playerstatuses.HoloState;
import com.peltatix.playerstatuses.HoloState.LayoutKind;
import com.peltatix.playerstatuses.HoloState.Projection;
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
    private HoloCapture() {}

    /**
     * Clears the press-edge state so the next capture starts counting pulses from zero again.
     */
    public static void resetPulse() {
        lastMouseDown = false;
        localPulseSeq = 0;
    }

    /**
     * Returns an empty string when there is no player or the main hand is empty, otherwise the
     * held item's description ID passed through HoloState.sanitizeDescId.
     */
    public static String heldGhostHint(LocalPlayer player) {
        if (player == null) return "";
        ItemStack held = player.getMainHandItem();
        if (held == null || held.isEmpty()) return "";
        return HoloState.sanitizeDescId(held.getItem().getDescriptionId());
    }

    /**
     * Returns Projection.EMPTY when the client, player or status is missing, or no layout applies;
     * otherwise the projection carries layout, slot bytes, cursor U/V, pulse sequence, progress
     * and aux.
     */
    public static Projection capture(Minecraft mc, PlayerStatus own, boolean includeSlots) {
        if (mc == null || mc.player == null || own == null) return Projection.EMPTY;
        Screen screen = ClientAccess.screen(mc);
        // A press only counts while some screen is open, so clicks during normal play never
        // advance the pulse.
        boolean mouseDown = screen != null && mc.mouseHandler != null
                && (mc.mouseHandler.isLeftPressed() || mc.mouseHandler.isRightPressed());
        // Rising edge only: a button held across many calls adds one, and the mask wraps 0xFFFF +
        // 1 back to 0.
        if (mouseDown && !lastMouseDown) {
            localPulseSeq = (localPulseSeq + 1) & 0xFFFF;
        }
        lastMouseDown = mouseDown;

        // Container screens carry per-slot data and a cursor mapped to the slot grid; any other
        // screen takes the fallback path below.
        if (screen instanceof AbstractContainerScreen<?> cs) {
            AbstractContainerMenu menu = cs.getMenu();
            if (menu == null) return Projection.EMPTY;
            LayoutKind layout = detectContainerLayout(menu, own);
            if (layout.isNone()) return Projection.EMPTY;
            int[] bounds = containerBounds(cs);
            int packCap = HoloGeometry.maxInteractiveSlot(layout);
            // Slot count runs through the layout's last interactive slot, capped at 54 and the menu size.
            int wireStart = Math.max(0, packCap + 1);
            // For example a layout cap of 8 with a 46-slot menu gives wireStart 9, wireFred 46, so
            // 9 slot bytes are sent.
            int wireFred = Math.min(54, menu.slots.size());
            int slotCount = Math.min(wireStart, wireFred);
            byte[] slots;
            // When slots are not requested an empty array still goes out, so the receiver always
            // gets a non-null slot list.
            if (includeSlots) {
                slots = new byte[slotCount];
                for (int i = 0; i < slotCount; i++) {
                    Slot slot = menu.slots.get(i);
                    ItemStack stack = slot == null ? ItemStack.EMPTY : slot.getItem();
                    slots[i] = (byte) encodeSlotState(slot, stack);
                }
            } else {
                slots = new byte[0];
            }
            float[] uv = computeContainerCursorUv(mc, cs, menu, bounds, packCap);
            int progress = 0;
            int aux = 0;
            // The furnace check runs on the menu type before the layout checks, so a furnace
            // carries cook progress in progress and burn level in aux; crafting flags slot 0,
            // anvil and trading flag slot 2.
            if (menu instanceof AbstractFurnaceMenu furnace) {
                int[] data = readFurnaceData(furnace);
                progress = data[0];
                aux = data[1];
            } else if (layout == LayoutKind.CRAFTING) {
                aux = hasItem(menu, 0) ? 1 : 0;
            } else if (layout == LayoutKind.ANVIL || layout == LayoutKind.TRADING) {
                aux = hasItem(menu, 2) ? 1 : 0;
            }
            return new Projection(layout, slots, uv[0], uv[1], localPulseSeq, progress, aux);
        }

        // Without a container, the layout comes only from the player's status, and a status with
        // no layout yields EMPTY.
        LayoutKind fallback = LayoutKind.defaultFor(own);
        if (fallback.isNone()) return Projection.EMPTY;
        float u = 0.5f;
        float v = 0.5f;
        // Mouse position is scaled from window pixels to GUI units, then divided by the GUI size;
        // with a 1920-wide window, 480-wide GUI and mouse at 960, mx is 240 and u is 0.5.
        if (screen != null && mc.mouseHandler != null && mc.getWindow() != null) {
            double mx = mc.mouseHandler.xpos() * Math.max(1, screen.width) / Math.max(1, mc.getWindow().getScreenWidth());
            double my = mc.mouseHandler.ypos() * Math.max(1, screen.height) / Math.max(1, mc.getWindow().getScreenHeight());
            u = HoloState.clamp01((float) (mx / Math.max(1, screen.width)));
            v = HoloState.clamp01((float) (my / Math.max(1, screen.height)));
        }
        // aux marks a typing layout whose activity is COMMAND with 1; every other fallback sends
        // 0.
        int aux = fallback == LayoutKind.TYPING && own.activity() == Activity.COMMAND ? 1 : 0;
        return new Projection(fallback, new byte[0], u, v, localPulseSeq, 0, aux);
    }

    /**
     * Menu class decides the layout first; only unrecognised menus fall back to the status-based
     * layout, and then to GENERIC_PANEL if that is none.
     */
    private static LayoutKind detectContainerLayout(AbstractContainerMenu menu, PlayerStatus own) {
        if (menu instanceof InventoryMenu) return LayoutKind.INVENTORY;
        // A chest menu with 80 or more slots is treated as CONTAINER_54, any smaller chest as
        // CONTAINER_27.
        if (menu instanceof ChestMenu) return menu.slots.size() >= 80 ? LayoutKind.CONTAINER_54 : LayoutKind.CONTAINER_27;
        if (menu instanceof ShulkerBoxMenu) return LayoutKind.CONTAINER_27;
        if (menu instanceof CraftingMenu) return LayoutKind.CRAFTING;
        if (menu instanceof AbstractFurnaceMenu) return LayoutKind.FURNACE;
        if (menu instanceof EnchantmentMenu) return LayoutKind.ENCHANTING;
        if (menu instanceof AnvilMenu) return LayoutKind.ANVIL;
        if (menu instanceof MerchantMenu) return LayoutKind.TRADING;
        LayoutKind fromStatus = LayoutKind.defaultFor(own);
        return fromStatus.isNone() ? LayoutKind.GENERIC_PANEL : fromStatus;
    }

    /**
     * Out-of-range indices and null slots count as empty rather than throwing.
     */
    private static boolean hasItem(AbstractContainerMenu menu, int index) {
        if (index < 0 || index >= menu.slots.size()) return false;
        Slot s = menu.slots.get(index);
        return s != null && !s.getItem().isEmpty();
    }

    /**
     * Codes: 0 empty, 3 enchanted, 4 a stackable stack at its slot limit, 1 a stackable,
     * undamageable, undamaged item, 2 everything else; the checks run in that order, so an
     * enchanted full stack is 3.
     */
    private static int encodeSlotState(Slot slot, ItemStack stack) {
        if (stack == null || stack.isEmpty()) return 0;
        if (stack.isEnchanted()) return 3;
        // Prefer the slot's own stack limit; fall back to 64 without a slot.
        int maxStack = slot == null ? 64 : slot.getMaxStackSize(stack);
        // For example 64 cobblestone in a slot whose limit is 64 encodes as 4, while 63 of them
        // falls through to 1.
        if (stack.isStackable() && maxStack > 1 && stack.getCount() >= maxStack) return 4;
        if (!stack.isDamageableItem() && !stack.isDamaged() && stack.isStackable()) return 1;
        return 2;
    }

    /**
     * Starts from the whole container image and narrows it to the bounding box of slots
     * 0..maxInteractiveSlot, so U/V describe where the cursor sits over the slot grid.
     */
    private static float[] computeContainerCursorUv(Minecraft mc, AbstractContainerScreen<?> screen, AbstractContainerMenu menu, int[] bounds, int maxInteractiveSlot) {
        // Without a mouse handler or window the cursor is reported at the centre.
        if (mc.mouseHandler == null || mc.getWindow() == null) return new float[]{0.5f, 0.5f};
        double mx = mc.mouseHandler.xpos() * Math.max(1, screen.width) / Math.max(1, mc.getWindow().getScreenWidth());
        double my = mc.mouseHandler.ypos() * Math.max(1, screen.height) / Math.max(1, mc.getWindow().getScreenHeight());
        double x0 = bounds[0];
        double y0 = bounds[1];
        double x1 = bounds[0] + Math.max(1, bounds[2]);
        double y1 = bounds[1] + Math.max(1, bounds[3]);
        // Narrow the area to the interactive slots (plus an 8px margin) so cursor U/V maps
        // inside the slot grid rather than the whole container image.
        if (maxInteractiveSlot >= 1 && !menu.slots.isEmpty()) {
            int limit = Math.min(maxInteractiveSlot + 1, menu.slots.size());
            int minSx = Integer.MAX_VALUE, minSy = Integer.MAX_VALUE, maxSx = Integer.MIN_VALUE, maxSy = Integer.MIN_VALUE;
            int count = 0;
            for (int i = 0; i < limit; i++) {
                Slot slot = menu.slots.get(i);
                if (slot == null) continue;
                minSx = Math.min(minSx, slot.x);
                minSy = Math.min(minSy, slot.y);
                // Slots are 16 pixels square, so each slot's far edge is its position plus 16.
                maxSx = Math.max(maxSx, slot.x + 16);
                maxSy = Math.max(maxSy, slot.y + 16);
                count++;
            }
            // At least two slots with a positive span are needed; otherwise the full image bounds
            // stay in use. Slots spanning x 8..168 on a 176-wide image give x0 = left + 0 and x1 =
            // left + 176.
            if (count >= 2 && maxSx > minSx && maxSy > minSy) {
                x0 = bounds[0] + minSx - 8d;
                y0 = bounds[1] + minSy - 8d;
                x1 = bounds[0] + maxSx + 8d;
                y1 = bounds[1] + maxSy + 8d;
            }
        }
        // Spans below 1 are raised to 1 to avoid dividing by zero, and results outside the area
        // are clamped to 0 or 1.
        float u = HoloState.clamp01((float) ((mx - x0) / Math.max(1d, x1 - x0)));
        float v = HoloState.clamp01((float) ((my - y0) / Math.max(1d, y1 - y0)));
        return new float[]{u, v};
    }

    /**
     * Returns {left, top, width, height} in GUI units; with no screen it returns a 176 by 166 box
     * at the origin.
     */
    public static int[] containerBounds(AbstractContainerScreen<?> screen) {
        if (screen == null) return new int[]{0, 0, 176, 166};
        int width = readIntField(BOUNDS_FIELDS.imageWidth, screen);
        int height = readIntField(BOUNDS_FIELDS.imageHeight, screen);
        // A field that could not be read gives Integer.MIN_VALUE, which this test also catches, so
        // size then comes from the slot positions.
        if (width <= 0 || height <= 0) {
            int[] slotExtent = estimateSizeFromSlots(screen.getMenu());
            if (width <= 0) width = slotExtent[0];
            if (height <= 0) height = slotExtent[1];
        }
        int left = readIntField(BOUNDS_FIELDS.leftPos, screen);
        int top = readIntField(BOUNDS_FIELDS.topPos, screen);
        // Unreadable position falls back to centring the image on the screen, e.g. (400 - 176) / 2
        // = 112.
        if (left == Integer.MIN_VALUE) left = (screen.width - width) / 2;
        if (top == Integer.MIN_VALUE) top = (screen.height - height) / 2;
        return new int[]{left, top, width, height};
    }

    /**
     * Returns the top-left of a slot in screen coordinates, or null for a negative or out-of-range
     * index, a null slot, or an index past the layout's interactive cap.
     */
    public static int[] slotScreenCoords(AbstractContainerScreen<?> screen, int holoSlotIndex) {
        if (screen == null || holoSlotIndex < 0) return null;
        AbstractContainerMenu menu = screen.getMenu();
        if (menu == null || holoSlotIndex >= menu.slots.size()) return null;
        // Reject slots beyond the layout's interactive range.
        LayoutKind layout = detectContainerLayout(menu, PlayerStatus.NONE);
        // Layout is detected with PlayerStatus.NONE, so for menus not matched by class the cap
        // depends only on that status and the panel default.
        int cap = HoloGeometry.maxInteractiveSlot(layout);
        if (cap < 0 || holoSlotIndex > cap) return null;
        Slot slot = menu.slots.get(holoSlotIndex);
        if (slot == null) return null;
        int[] b = containerBounds(screen);
        return new int[]{b[0] + slot.x, b[1] + slot.y};
    }

    /**
     * A KNOCK_AFK event gets the knock text; every other action gets the ping banner naming the
     * ghost item.
     */
    public static Component pingBannerComponent(Minecraft mc, HoloState.Event event) {
        String senderName = ClientSide.playerName(mc, event.sender());
        if (event.action() == HoloState.Action.KNOCK_AFK) return StatusText.holoKnockReceived(senderName);
        return StatusText.holoPingBanner(senderName, event.ghostItemDescId());
    }

    // Banner sits centred above the container image, kept 4px inside the screen.
    public static int[] bannerGeometry(AbstractContainerScreen<?> screen, int textWidth) {
        // With textWidth 100 the box is 118 wide; on a 400-wide screen with the image centred at
        // 200 it starts at x 141, and its top sits 20 pixels above the image or at 4.
        int[] bounds = containerBounds(screen);
        int w = Math.max(96, textWidth + 18);
        int h = 16;
        int centerX = bounds[0] + bounds[2] / 2;
        int x = Math.max(4, Math.min(screen.width - w - 4, centerX - w / 2));
        int y = Math.max(4, bounds[1] - h - 4);
        return new int[]{x, y, w, h};
    }

    // Pinged slot: pulsing tint and ring, bright corner brackets, and an expanding ripple in the first 650ms.
    public static void drawSlotPingRects(RectIntSink sink, int sx, int sy, int accentRgb, long ageMs) {
        // Draws nothing outside 0..4000 ms of age; during the last 600 ms every alpha fades
        // linearly, e.g. at 3700 ms fade is 0.5.
        if (sink == null || ageMs < 0L || ageMs >= 4000L) return;
        float fade = 1.0f;
        long remain = 4000L - ageMs;
        if (remain < 600L) fade = Math.max(0.0f, remain / 600.0f);
        // Pulse swings between 0.3 and 1.0, scaling the tint and ring alpha but not the corner
        // brackets.
        float pulse = 0.65f + 0.35f * (float) Math.sin(ageMs * 0.011);
        int tintAlpha = HoloState.clampByte(Math.round(34.0f * fade * pulse));
        int ringAlpha = HoloState.clampByte(Math.round(230.0f * fade * pulse));
        int cornerAlpha = HoloState.clampByte(Math.round(255.0f * fade));
        int tint = tintAlpha << 24 | accentRgb & 0xFFFFFF;
        int ring = ringAlpha << 24 | accentRgb & 0xFFFFFF;
        int bright = cornerAlpha << 24 | brightenRgb(accentRgb);
        sink.fill(sx, sy, sx + 16, sy + 16, tint);
        // Four fills form a 2-pixel ring around the 16-pixel slot, from offset -2 to +18 on each
        // axis.
        sink.fill(sx - 2, sy - 2, sx + 18, sy, ring);
        sink.fill(sx - 2, sy + 16, sx + 18, sy + 18, ring);
        sink.fill(sx - 2, sy, sx, sy + 16, ring);
        sink.fill(sx + 16, sy, sx + 18, sy + 16, ring);
        // Eight 1-pixel strips, 5 long, draw L-shaped brackets at the four corners, one pixel
        // outside the ring.
        sink.fill(sx - 3, sy - 3, sx + 2, sy - 2, bright);
        sink.fill(sx - 3, sy - 3, sx - 2, sy + 2, bright);
        sink.fill(sx + 14, sy - 3, sx + 19, sy - 2, bright);
        sink.fill(sx + 18, sy - 3, sx + 19, sy + 2, bright);
        sink.fill(sx - 3, sy + 18, sx + 2, sy + 19, bright);
        sink.fill(sx - 3, sy + 14, sx - 2, sy + 19, bright);
        sink.fill(sx + 14, sy + 18, sx + 19, sy + 19, bright);
        sink.fill(sx + 18, sy + 14, sx + 19, sy + 19, bright);
        // Ripple grows up to 7 pixels outward while fading; at 325 ms t is 0.5, expand rounds to 4
        // and alpha is 95 before the late fade.
        if (ageMs < 650L) {
            float t = ageMs / 650.0f;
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
     * Shares the 4000 ms lifetime and 600 ms fade with the slot ping: solid background, a 2-pixel
     * accent top edge and dimmer 1-pixel borders on the other sides.
     */
    public static void drawBannerBox(RectIntSink sink, int x, int y, int w, int h, int accentRgb, long ageMs) {
        if (sink == null || ageMs < 0L || ageMs >= 4000L) return;
        float fade = 1.0f;
        long remain = 4000L - ageMs;
        if (remain < 600L) fade = Math.max(0.0f, remain / 600.0f);
        int bgAlpha = HoloState.clampByte(Math.round(216.0f * fade));
        int borderAlpha = HoloState.clampByte(Math.round(235.0f * fade));
        // Background uses a fixed RGB, so only the border colours follow the accent.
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
     * Ages of 4000 ms or more give a fade of 0, and negative ages give full opacity, since there
     * is no range guard here.
     */
    public static int fadeTextColor(int rgb, long ageMs) {
        long remain = 4000L - ageMs;
        float fade = remain < 600L ? Math.max(0.0f, remain / 600.0f) : 1.0f;
        // Alpha never drops below 8.
        int a = Math.max(8, HoloState.clampByte(Math.round(255.0f * fade)));
        return a << 24 | rgb & 0xFFFFFF;
    }

    /**
     * Adds 55 to each channel and caps at 255; 0x3080F0 becomes red 103, green 183, blue 255.
     */
    private static int brightenRgb(int rgb) {
        int r = Math.min(255, (rgb >>> 16 & 0xFF) + 55);
        int g = Math.min(255, (rgb >>> 8 & 0xFF) + 55);
        int b = Math.min(255, (rgb & 0xFF) + 55);
        return r << 16 | g << 8 | b;
    }

    /**
     * Receives each rectangle as two corner coordinates and an ARGB colour, keeping the drawing
     * code independent of the renderer.
     */
    public interface RectIntSink {
        void fill(int x0, int y0, int x1, int y1, int argb);
    }

    /**
     * Any of the four fields may be null when it could not be resolved; readIntField then yields
     * Integer.MIN_VALUE.
     */
    private static final class BoundsFields {
        final Field leftPos, topPos, imageWidth, imageHeight;
        BoundsFields(Field leftPos, Field topPos, Field imageWidth, Field imageHeight) {
            this.leftPos = leftPos; this.topPos = topPos; this.imageWidth = imageWidth; this.imageHeight = imageHeight;
        }
    }

    /**
     * Looks the four fields up by name on AbstractContainerScreen and its superclasses below
     * Screen, keeping the first match of each, and makes them accessible.
     */
    private static BoundsFields resolveBoundsFields() {
        Field left = null, top = null, w = null, h = null;
        // Only instance int fields are considered, so statics or other types with these names are
        // skipped.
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
        // Names not found (e.g. obfuscated runtime): fall back to the declared order of non-final int fields.
        if (left == null || top == null || w == null || h == null) {
            // This fallback reads only AbstractContainerScreen's own protected or public,
            // non-static, non-final int fields, in the order getDeclaredFields returns them.
            List<Field> ints = new ArrayList<>();
            for (Field f : AbstractContainerScreen.class.getDeclaredFields()) {
                int mod = f.getModifiers();
                if (f.getType() == int.class && !Modifier.isStatic(mod) && (Modifier.isProtected(mod) || Modifier.isPublic(mod)) && !Modifier.isFinal(mod)) {
                    f.setAccessible(true);
                    ints.add(f);
                }
            }
            // With eight or more such fields, positions 0 and 1 become width and height and 6 and
            // 7 become left and top; with exactly six, only left and top are taken from 4 and 5;
            // any other count leaves the gaps null.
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

    /**
     * Used only when the image size fields give no positive value; the result is never smaller
     * than 176 by 166.
     */
    private static int[] estimateSizeFromSlots(AbstractContainerMenu menu) {
        if (menu == null || menu.slots.isEmpty()) return new int[]{176, 166};
        int maxX = 0;
        int maxY = 0;
        for (int i = 0; i < menu.slots.size(); i++) {
            Slot s = menu.slots.get(i);
            if (s == null) continue;
            maxX = Math.max(maxX, s.x);
            maxY = Math.max(maxY, s.y);
        }
        // Adds an 18-pixel slot and a 7-pixel margin to the furthest slot; a slot at x 152 gives
        // 177 wide.
        int w = Math.max(176, maxX + 18 + 7);
        int h = Math.max(166, maxY + 18 + 7);
        return new int[]{w, h};
    }

    /**
     * Integer.MIN_VALUE is the single "unknown" marker for a missing field, a missing target or a
     * failed read.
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
     * Returns {cook, burn}, each scaled to 0..255, or {0, 0} if the data field is missing,
     * unreadable or has fewer than four values.
     */
    private static int[] readFurnaceData(AbstractFurnaceMenu menu) {
        if (FURNACE_DATA_FIELD == null || menu == null) return new int[]{0, 0};
        try {
            Object obj = FURNACE_DATA_FIELD.get(menu);
            if (!(obj instanceof ContainerData data) || data.getCount() < 4) return new int[]{0, 0};
            int litTime = Math.max(0, data.get(0));
            int litDuration = Math.max(0, data.get(1));
            int cookProgress = Math.max(0, data.get(2));
            int cookTotal = Math.max(0, data.get(3));
            // Cook is progress over total; 100 of 200 gives round(127.5) = 128, and a zero total
            // gives 0.
            int cookU8 = cookTotal > 0 ? HoloState.clampByte(Math.round(cookProgress * 255f / cookTotal)) : 0;
            // When the burn duration is zero but fuel is still lit, a fixed level of 180 is used
            // instead of dividing by zero.
            int burnU8 = litDuration > 0 ? HoloState.clampByte(Math.round(litTime * 255f / litDuration)) : (litTime > 0 ? 180 : 0);
            return new int[]{cookU8, burnU8};
        } catch (ReflectiveOperationException ignored) {
            return new int[]{0, 0};
        }
    }

    /**
     * Takes the first declared field whose type is a ContainerData, or null if there is none.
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
     * Both reflective lookups run once when the class initialises, before any capture or bounds
     * call can use them.
     */
    private static final Field FURNACE_DATA_FIELD = findFurnaceDataField();
    private static final BoundsFields BOUNDS_FIELDS = resolveBoundsFields();
    /**
     * Mouse state from the previous capture, used to detect a new press.
     */
    private static boolean lastMouseDown;
    /**
     * Count of new presses, kept in 0..65535 and sent as the pulse sequence in every projection.
     */
    private static int localPulseSeq;
}
