/*
 * Turns the local player's open screen into a compact hologram projection (layout kind, per-slot
 * state bytes, a normalized cursor position, a press counter and two progress values), and draws
 * the fill-rectangle primitives for slot pings and banners. The entry point is capture, which
 * detects the container layout, encodes slots, maps the mouse into the container, and reads
 * furnace progress or input-slot occupancy. Container position and size come from
 * AbstractContainerScreen fields found once by reflection when the class loads, with estimates
 * used when they cannot be read. The mouse-edge state is shared across capture calls until
 * resetPulse clears it.
 */
package com.peltatix.playerstatuses.b.neoforge_1_20_6.client;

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
 * Builds hologram projections from the open container menu, and draws the
 * ping and banner primitives.
 */
public final class HoloCapture {

    private HoloCapture() {}

    /**
     * Both reflective lookups run once, during static initialization; either result may be null,
     * and the readers below then fall back to zeros or estimates instead of failing.
     */
    private static final Field FURNACE_DATA_FIELD = findFurnaceDataField();
    private static final BoundsFields BOUNDS_FIELDS = resolveBoundsFields();

    /**
     * Mouse state from the previous capture call, used to count presses rather than frames held
     * down; localPulseSeq stays within 0..0xFFFF.
     */
    private static boolean lastMouseDown;
    private static int localPulseSeq;

    /**
     * Call this to restart press counting, for example when a new session begins, so the next
     * press counts from zero and a button still held does not read as a stale edge.
     */
    public static void resetPulse() {
        lastMouseDown = false;
        localPulseSeq = 0;
    }

    /** Ghost item hint: description id of the main-hand item, else empty. */
    public static String heldGhostHint(LocalPlayer player) {
        if (player == null) return "";
        ItemStack held = player.getMainHandItem();
        if (held == null || held.isEmpty()) return "";
        return HoloState.sanitizeDescId(held.getItem().getDescriptionId());
    }

    public static HoloState.Projection capture(Minecraft mc, PlayerStatus own, boolean includeSlots) {
        if (mc == null || mc.player == null || own == null) return HoloState.Projection.EMPTY;
        Screen screen = ClientAccess.screen(mc);

        // A press counts only while some screen is open, so clicks during normal play never
        // advance the counter.
        boolean down = screen != null && mc.mouseHandler != null
                && (mc.mouseHandler.isLeftPressed() || mc.mouseHandler.isRightPressed());
        // Increments only on the up-to-down transition; the mask wraps it, so 0xFFFF plus one
        // becomes 0.
        if (down && !lastMouseDown) localPulseSeq = (localPulseSeq + 1) & 0xFFFF;
        lastMouseDown = down;

        // Container screens get a detected layout and slot data; every other screen, or no screen,
        // takes the status-derived branch further down.
        if (screen instanceof AbstractContainerScreen<?> cs) {
            AbstractContainerMenu menu = cs.getMenu();
            if (menu == null) return HoloState.Projection.EMPTY;
            HoloState.LayoutKind layout = detectContainerLayout(menu, own);
            if (layout.isNone()) return HoloState.Projection.EMPTY;

            int[] bounds = containerBounds(cs);
            // maxInteractiveSlot gives the highest slot index shown for this layout; a negative
            // value means none, which is why slotCount is floored at 0.
            int maxSlot = HoloGeometry.maxInteractiveSlot(layout);
            int slotCount = Math.max(0, maxSlot + 1);
            byte[] slots;
            // Capped at 54 slots and at the menu's real size; for example, a maxSlot of 26 gives
            // 27, while a menu with only 10 slots gives 10.
            slotCount = Math.min(slotCount, Math.min(54, menu.slots.size()));
            // Callers that pass includeSlots false still get the layout, the cursor and progress,
            // just with an empty slot array.
            if (!includeSlots || maxSlot < 0 || slotCount <= 0) {
                slots = new byte[0];
            } else {
                slots = new byte[slotCount];
                for (int i = 0; i < slotCount; i++) {
                    Slot slot = menu.slots.get(i);
                    ItemStack stack = slot == null ? ItemStack.EMPTY : slot.getItem();
                    slots[i] = (byte) encodeSlotState(slot, stack);
                }
            }
            float[] cursor = computeContainerCursorUv(mc, cs, menu, bounds, maxSlot);

            int prog = 0;
            int aux = 0;
            // Furnace menus report progress bytes; crafting reports whether slot 0 holds an item,
            // while anvil and trading report whether slot 2 does.
            if (menu instanceof AbstractFurnaceMenu) {
                int[] fd = readFurnaceData((AbstractFurnaceMenu) menu);
                prog = fd[0];        // cook
                aux = fd[1];         // burn
            } else if (layout == HoloState.LayoutKind.CRAFTING) {
                aux = hasItem(menu, 0) ? 1 : 0;
            } else if (layout == HoloState.LayoutKind.ANVIL || layout == HoloState.LayoutKind.TRADING) {
                aux = hasItem(menu, 2) ? 1 : 0;
            }

            return new HoloState.Projection(layout, slots, cursor[0], cursor[1], localPulseSeq, prog, aux);
        }

        // Outside container screens the layout comes only from the player's status, and no slots
        // are sent.
        HoloState.LayoutKind layout = HoloState.LayoutKind.defaultFor(own);
        if (layout.isNone()) return HoloState.Projection.EMPTY;
        float u = 0.5f;
        float v = 0.5f;
        // The mouse position is scaled by screen.width over the window width; for example, window
        // 1920 and screen 480 with xpos 960 gives mx 240 and u 0.5. With no screen, u and v stay
        // at the centre, 0.5.
        if (screen != null && mc.mouseHandler != null && mc.getWindow() != null) {
            double mx = mc.mouseHandler.xpos() * Math.max(1, screen.width)
                    / (double) Math.max(1, mc.getWindow().getScreenWidth());
            double my = mc.mouseHandler.ypos() * Math.max(1, screen.height)
                    / (double) Math.max(1, mc.getWindow().getScreenHeight());
            u = HoloState.clamp01((float) (mx / Math.max(1, screen.width)));
            v = HoloState.clamp01((float) (my / Math.max(1, screen.height)));
        }
        // aux marks a typing layout whose activity is COMMAND, letting the projection tell command
        // entry apart from other typing.
        int aux = layout == HoloState.LayoutKind.TYPING && own.activity() == Activity.COMMAND ? 1 : 0;
        return new HoloState.Projection(layout, new byte[0], u, v, localPulseSeq, 0, aux);
    }

    private static HoloState.LayoutKind detectContainerLayout(AbstractContainerMenu menu, PlayerStatus own) {
        // Fixed menu types map straight to layouts; anything unrecognized falls back to the
        // status-derived layout, and to GENERIC_PANEL when that is none.
        if (menu instanceof InventoryMenu) return HoloState.LayoutKind.INVENTORY;
        if (menu instanceof ChestMenu) {
            // A chest menu also holds the 36 player-inventory slots, so a three-row chest has 63
            // slots and a six-row chest has 90; the threshold of 80 separates the two.
            return menu.slots.size() >= 80 ? HoloState.LayoutKind.CONTAINER_54 : HoloState.LayoutKind.CONTAINER_27;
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

    /**
     * Returns false for out-of-range indices, so menus with fewer slots than expected simply
     * report an empty slot.
     */
    private static boolean hasItem(AbstractContainerMenu menu, int index) {
        if (index < 0 || index >= menu.slots.size()) return false;
        Slot s = menu.slots.get(index);
        return s != null && !s.getItem().isEmpty();
    }

    /**
     * 0 empty, 1 plain stackable, 2 damageable/damaged or unstackable, 3 enchanted, 4 full stack.
     * The full-stack check uses {@link Slot#getMaxStackSize(ItemStack)}.
     */
    private static int encodeSlotState(Slot slot, ItemStack stack) {
        if (stack == null || stack.isEmpty()) return 0;
        // Checks run in priority order: an enchanted full stack reports 3, not 4. For example, 64
        // cobblestone with a slot limit of 64 gives 4, and a single unenchanted sword gives 2.
        if (stack.isEnchanted()) return 3;
        // Without a slot the limit falls back to 64.
        int maxStack = slot == null ? 64 : slot.getMaxStackSize(stack);
        if (stack.isStackable() && maxStack > 1 && stack.getCount() >= maxStack) return 4;
        if (stack.isDamageableItem() || stack.isDamaged()) return 2;
        if (!stack.isStackable()) return 2;
        return 1;
    }

    /**
     * Maps the mouse into 0..1 across the container; when at least two slots are known, it maps
     * across the slot grid padded by 8 pixels instead of across the whole container image.
     */
    private static float[] computeContainerCursorUv(
            Minecraft mc, AbstractContainerScreen<?> cs, AbstractContainerMenu menu, int[] bounds, int maxInteractive) {
        if (mc.mouseHandler == null || mc.getWindow() == null) return new float[]{0.5f, 0.5f};
        double mx = mc.mouseHandler.xpos() * Math.max(1, cs.width)
                / (double) Math.max(1, mc.getWindow().getScreenWidth());
        double my = mc.mouseHandler.ypos() * Math.max(1, cs.height)
                / (double) Math.max(1, mc.getWindow().getScreenHeight());
        double x0 = bounds[0];
        double y0 = bounds[1];
        double x1 = x0 + Math.max(1, bounds[2]);
        double y1 = y0 + Math.max(1, bounds[3]);
        // Only slots 0..maxInteractive are included, so player-inventory slots beyond the layout
        // do not widen the box.
        if (maxInteractive >= 1 && !menu.slots.isEmpty()) {
            int slotCount = Math.min(maxInteractive + 1, menu.slots.size());
            int minSx = Integer.MAX_VALUE;
            int minSy = Integer.MAX_VALUE;
            int maxSx = Integer.MIN_VALUE;
            int maxSy = Integer.MIN_VALUE;
            int n = 0;
            for (int i = 0; i < slotCount; i++) {
                Slot slot = menu.slots.get(i);
                if (slot == null) continue;
                minSx = Math.min(minSx, slot.x);
                minSy = Math.min(minSy, slot.y);
                maxSx = Math.max(maxSx, slot.x + 16);
                maxSy = Math.max(maxSy, slot.y + 16);
                n++;
            }
            // Requiring two slots and a non-zero extent keeps a single slot from producing a tiny
            // box. For example, slots spanning x 8..168 in a container at left 100 give a range of
            // 100 to 276.
            if (n >= 2 && maxSx > minSx && maxSy > minSy) {
                x0 = bounds[0] + minSx - 8.0;
                y0 = bounds[1] + minSy - 8.0;
                x1 = bounds[0] + maxSx + 8.0;
                y1 = bounds[1] + maxSy + 8.0;
            }
        }
        // Both ranges are at least 1, so a degenerate box cannot divide by zero; points outside
        // the box clamp to the edge.
        float u = HoloState.clamp01((float) ((mx - x0) / Math.max(1.0, x1 - x0)));
        float v = HoloState.clamp01((float) ((my - y0) / Math.max(1.0, y1 - y0)));
        return new float[]{u, v};
    }

    /** Container rect as {left, top, width, height} in screen pixels. */
    public static int[] containerBounds(AbstractContainerScreen<?> screen) {
        // A null screen yields the 176 by 166 size at origin.
        if (screen == null) return new int[]{0, 0, 176, 166};
        int width = readIntField(BOUNDS_FIELDS.imageWidth, screen);
        int height = readIntField(BOUNDS_FIELDS.imageHeight, screen);
        // A width or height that is non-positive, or the MIN_VALUE read-failure marker, is
        // replaced from the slot-based estimate.
        if (width <= 0 || height <= 0) {
            int[] est = estimateSizeFromSlots(screen.getMenu());
            if (width <= 0) width = est[0];
            if (height <= 0) height = est[1];
        }
        int left = readIntField(BOUNDS_FIELDS.leftPos, screen);
        int top = readIntField(BOUNDS_FIELDS.topPos, screen);
        // If the position cannot be read, the container is assumed centred; for example, screen
        // width 480 and width 176 give left 152.
        if (left == Integer.MIN_VALUE) left = (screen.width - width) / 2;
        if (top == Integer.MIN_VALUE) top = (screen.height - height) / 2;
        return new int[]{left, top, width, height};
    }

    /** Top-left screen pixel of hologram slot index. */
    public static int[] slotScreenCoords(AbstractContainerScreen<?> screen, int holoSlotIndex) {
        // Returns null whenever the index lies outside the menu or beyond the layout's interactive
        // range, so callers must check before drawing.
        if (screen == null || holoSlotIndex < 0) return null;
        AbstractContainerMenu menu = screen.getMenu();
        if (menu == null || holoSlotIndex >= menu.slots.size()) return null;
        // PlayerStatus.NONE is passed because only the menu type matters here; this keeps the
        // layout and slot limit tied to the same menu that capture encodes.
        HoloState.LayoutKind layout = detectContainerLayout(menu, PlayerStatus.NONE);
        int maxSlot = HoloGeometry.maxInteractiveSlot(layout);
        if (maxSlot < 0 || holoSlotIndex > maxSlot) return null;
        Slot slot = menu.slots.get(holoSlotIndex);
        if (slot == null) return null;
        int[] b = containerBounds(screen);
        return new int[]{b[0] + slot.x, b[1] + slot.y};
    }

    /** Receiver-side banner text for a ping or an AFK knock. */
    public static Component pingBannerComponent(Minecraft mc, HoloState.Event e) {
        String name = ClientSide.playerName(mc, e.sender());
        // An AFK knock uses its own message and ignores the ghost item; every other action shows
        // the ping banner with the sender's held item.
        if (e.action() == HoloState.Action.KNOCK_AFK) {
            return StatusText.holoKnockReceived(name);
        }
        return StatusText.holoPingBanner(name, e.ghostItemDescId());
    }

    /** Screen rect for a compact pill centered over the container, just above its top edge. */
    public static int[] bannerGeometry(AbstractContainerScreen<?> screen, int textWidth) {
        int[] b = containerBounds(screen);
        int padX = 9;
        // The pill is at least 96 wide with 9 pixels of padding per side; text 50 wide gives
        // max(96, 68), which is 96.
        int w = Math.max(96, textWidth + padX * 2);
        int h = 16;
        int cx = b[0] + b[2] / 2;
        // The pill stays at least 4 pixels inside the screen's left and right edges; when the
        // screen is narrower than the pill, the outer max wins and x becomes 4.
        int x = Math.max(4, Math.min(screen.width - w - 4, cx - w / 2));
        // The pill is placed 4 pixels above the container top, but never higher than y 4.
        int y = Math.max(4, b[1] - h - 4);
        return new int[]{x, y, w, h};
    }

    /* ==================================================================
     * Render UI primitives
     * ================================================================== */

    public interface RectIntSink {
        void fill(int x0, int y0, int x1, int y1, int argb);
    }

    /** Full lifetime of the ping ring/banner pulse. Older pings draw nothing. */
    private static final long PING_VISIBLE_MS = 4000L;
    /** Fade-out window at the end of {@link #PING_VISIBLE_MS}. */
    private static final long PING_FADE_MS = 600L;

    /**
     * Draws a highlight around a 16-pixel slot at sx, sy: a tinted fill, a 2-pixel ring,
     * brightened corner brackets one pixel further out, and, while young, an expanding outline.
     */
    public static void drawSlotPingRects(RectIntSink r, int sx, int sy, int accentRgb, long ageMs) {
        if (r == null || ageMs < 0L || ageMs >= PING_VISIBLE_MS) return;
        // Full strength until 3400 ms, then linear to zero; for example, at 3700 ms fade is
        // 300/600, which is 0.5.
        final float fade = ageMs < PING_VISIBLE_MS - PING_FADE_MS
                ? 1f
                : Math.max(0f, (PING_VISIBLE_MS - ageMs) / (float) PING_FADE_MS);
        // Breath swings between 0.3 and 1.0 with a period of about 571 ms (2π / 0.011), so the
        // fill and ring pulse while the core brackets only fade.
        float breath = 0.65f + 0.35f * (float) Math.sin(ageMs * 0.011);
        int fillAlpha = HoloState.clampByte(Math.round(34f * fade * breath));
        int ringAlpha = HoloState.clampByte(Math.round(230f * fade * breath));
        int coreAlpha = HoloState.clampByte(Math.round(255f * fade));
        int fill = (fillAlpha << 24) | (accentRgb & 0xFFFFFF);
        int ring = (ringAlpha << 24) | (accentRgb & 0xFFFFFF);
        int hot = (coreAlpha << 24) | brightenRgb(accentRgb);

        // Slot tint + solid border.
        r.fill(sx, sy, sx + 16, sy + 16, fill);
        // The four ring strips cover x and y from -2 to +18 without overlapping the slot fill.
        r.fill(sx - 2, sy - 2, sx + 18, sy, ring);
        r.fill(sx - 2, sy + 16, sx + 18, sy + 18, ring);
        r.fill(sx - 2, sy, sx, sy + 16, ring);
        r.fill(sx + 16, sy, sx + 18, sy + 16, ring);

        // Bright corner brackets.
        r.fill(sx - 3, sy - 3, sx + 2, sy - 2, hot);
        r.fill(sx - 3, sy - 3, sx - 2, sy + 2, hot);
        r.fill(sx + 14, sy - 3, sx + 19, sy - 2, hot);
        r.fill(sx + 18, sy - 3, sx + 19, sy + 2, hot);
        r.fill(sx - 3, sy + 18, sx + 2, sy + 19, hot);
        r.fill(sx - 3, sy + 14, sx - 2, sy + 19, hot);
        r.fill(sx + 14, sy + 18, sx + 19, sy + 19, hot);
        r.fill(sx + 18, sy + 14, sx + 19, sy + 19, hot);

        // Short-lived expanding ripple on arrival (first ~650ms).
        if (ageMs < 650L) {
            // At 325 ms, t is 0.5, the outline grows by round(3.5), which is 4 pixels, and its
            // alpha is 95 before fade.
            float t = ageMs / 650f;
            int expand = Math.round(t * 7f);
            int rippleAlpha = HoloState.clampByte(Math.round((1f - t) * 190f * fade));
            int ripple = (rippleAlpha << 24) | (hot & 0xFFFFFF);
            int x0 = sx - 2 - expand;
            int y0 = sy - 2 - expand;
            int x1 = sx + 18 + expand;
            int y1 = sy + 18 + expand;
            r.fill(x0, y0, x1, y0 + 1, ripple);
            r.fill(x0, y1 - 1, x1, y1, ripple);
            r.fill(x0, y0 + 1, x0 + 1, y1 - 1, ripple);
            r.fill(x1 - 1, y0 + 1, x1, y1 - 1, ripple);
        }
    }

    /**
     * Draws a dark backing box with a 2-pixel accent top edge and softer 1-pixel sides and bottom,
     * fading on the same 4000 ms schedule as the slot ping.
     */
    public static void drawBannerBox(RectIntSink r, int x, int y, int w, int h, int accentRgb, long ageMs) {
        if (r == null || ageMs < 0L || ageMs >= PING_VISIBLE_MS) return;
        final float fade = ageMs < PING_VISIBLE_MS - PING_FADE_MS
                ? 1f
                : Math.max(0f, (PING_VISIBLE_MS - ageMs) / (float) PING_FADE_MS);
        int bgAlpha = HoloState.clampByte(Math.round(216f * fade));
        int borderAlpha = HoloState.clampByte(Math.round(235f * fade));
        // The background RGB is fixed; only its alpha follows the fade.
        int bg = (bgAlpha << 24) | 0x10141D;
        int edge = (borderAlpha << 24) | (accentRgb & 0xFFFFFF);
        int soft = (HoloState.clampByte(Math.round(130f * fade)) << 24) | (accentRgb & 0xFFFFFF);
        r.fill(x, y, x + w, y + h, bg);
        r.fill(x, y, x + w, y + 2, edge);
        r.fill(x, y + h - 1, x + w, y + h, soft);
        r.fill(x, y + 2, x + 1, y + h - 1, soft);
        r.fill(x + w - 1, y + 2, x + w, y + h - 1, soft);
    }

    /** ARGB for banner text with smooth fade-out. */
    public static int fadeTextColor(int rgb, long ageMs) {
        // There is no upper guard on age: past 4000 ms rem is negative, fade is 0 and alpha stays
        // at 8, so callers should stop drawing on their own.
        long rem = PING_VISIBLE_MS - ageMs;
        float fade = rem < PING_FADE_MS ? Math.max(0f, rem / (float) PING_FADE_MS) : 1f;
        // Alpha never drops below 8.
        int a = Math.max(8, HoloState.clampByte(Math.round(255f * fade)));
        return (a << 24) | (rgb & 0xFFFFFF);
    }

    /**
     * Adds 55 to each channel and caps it at 255; for example, 0x20A0F0 becomes 0x57D7FF.
     */
    private static int brightenRgb(int rgb) {
        int r = Math.min(255, ((rgb >>> 16) & 0xFF) + 55);
        int g = Math.min(255, ((rgb >>> 8) & 0xFF) + 55);
        int b = Math.min(255, (rgb & 0xFF) + 55);
        return (r << 16) | (g << 8) | b;
    }

    /* ==================================================================
     * Size estimate and reflection helpers
     * ================================================================== */

    private static int[] estimateSizeFromSlots(AbstractContainerMenu menu) {
        // Approximates the image size from the furthest slot position plus 25 pixels (slot 18 plus
        // margin 7), never smaller than 176 by 166.
        if (menu == null || menu.slots.isEmpty()) return new int[]{176, 166};
        int maxX = 0;
        int maxY = 0;
        for (int i = 0; i < menu.slots.size(); i++) {
            Slot s = menu.slots.get(i);
            if (s == null) continue;
            maxX = Math.max(maxX, s.x);
            maxY = Math.max(maxY, s.y);
        }
        int w = Math.max(176, maxX + 18 + 7);
        int h = Math.max(166, maxY + 18 + 7);
        return new int[]{w, h};
    }

    /**
     * Integer.MIN_VALUE marks a missing field or a failed read, and containerBounds tests for
     * exactly this value.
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
     * The four reflected AbstractContainerScreen int fields; any of them may be null when they
     * cannot be found.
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
     * First searches by field name from AbstractContainerScreen up toward Screen, taking the first
     * match for each and making it accessible.
     */
    private static BoundsFields resolveBoundsFields() {
        Field left = null, top = null, w = null, h = null;
        Class<?> cls = AbstractContainerScreen.class;
        while (cls != null && cls != Screen.class) {
            for (Field f : cls.getDeclaredFields()) {
                if (f.getType() != int.class) continue;
                if (Modifier.isStatic(f.getModifiers())) continue;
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
        // Fall back to the declaration order of the non-final instance int fields.
        if (left == null || top == null || w == null || h == null) {
            List<Field> ints = new ArrayList<>();
            for (Field f : AbstractContainerScreen.class.getDeclaredFields()) {
                int mod = f.getModifiers();
                if (f.getType() != int.class) continue;
                if (Modifier.isStatic(mod)) continue;
                if (!Modifier.isProtected(mod) && !Modifier.isPublic(mod)) continue;
                if (Modifier.isFinal(mod)) continue;
                f.setAccessible(true);
                ints.add(f);
            }
            // With eight or more such fields, indices 0 and 1 are used for width and height and 6
            // and 7 for position; with exactly six, only position is taken from 4 and 5. Any other
            // count leaves the missing fields null.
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
     * Returns {cook, burn} scaled to 0..255 from the menu's first four data values, read in the
     * order burn, burn max, cook, cook max; on any failure it returns zeros.
     */
    private static int[] readFurnaceData(AbstractFurnaceMenu menu) {
        if (FURNACE_DATA_FIELD == null || menu == null) return new int[]{0, 0};
        try {
            Object obj = FURNACE_DATA_FIELD.get(menu);
            if (!(obj instanceof ContainerData)) return new int[]{0, 0};
            ContainerData data = (ContainerData) obj;
            if (data.getCount() < 4) return new int[]{0, 0};
            int burn = Math.max(0, data.get(0));
            int burnMax = Math.max(0, data.get(1));
            int cook = Math.max(0, data.get(2));
            int cookMax = Math.max(0, data.get(3));
            // Cook 100 of 200 gives round(127.5), which is 128; a cook max of 0 gives 0.
            int cookByte = cookMax <= 0 ? 0 : HoloState.clampByte(Math.round(cook * 255f / cookMax));
            // When burn max is unknown but burn is still positive, 180 is reported so the burn
            // indicator still shows.
            int burnByte = burnMax <= 0 ? (burn > 0 ? 180 : 0) : HoloState.clampByte(Math.round(burn * 255f / burnMax));
            return new int[]{cookByte, burnByte};
        } catch (ReflectiveOperationException ignored) {
            return new int[]{0, 0};
        }
    }

    /**
     * Takes the first declared ContainerData-typed field of AbstractFurnaceMenu, or null if there
     * is none.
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
}
