/*
 * Turns the local player's current screen into a Projection: a layout kind, one state byte per
 * visible slot, a cursor position normalized to 0..1, a 16-bit click pulse counter, and two small
 * extra values. capture is the entry point and should run once per frame or tick, because the
 * pulse counter only advances when it sees the mouse go from up to down between two calls. Panel
 * position and size come from AbstractContainerScreen fields found by reflection once, at class
 * load. The other public helpers reuse that geometry to place slot highlights and ping banners,
 * and draw them through a RectIntSink with a shared 4000 ms lifetime.
 */
package com.peltatix.playerstatuses.b.neoforge_1_21_11.client;

import com.peltatix.playerstatuses.Activity;
import com.peltatix.playerstatuses.HoloGeometry;
import com.peltatix.playerstatuses.HoloState;
import com.peltatix.playerstatuses.HoloState.Action;
import com.peltatix.playerstatuses.HoloState.Event;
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

/**
 * Samples the local player and the currently open container UI into a self-contained {@link Projection}
 * (no live Minecraft references), with each projected slot encoded as a small state byte.
 */
public final class HoloCapture {
    private HoloCapture() {
    }

    /**
     * Holds the four reflected AbstractContainerScreen int fields; any of them may be null, and
     * readIntField then returns Integer.MIN_VALUE so callers fall back to an estimate.
     */
    private static final class BoundsFields {

        final Field leftPos;

        final Field topPos;

        final Field imageWidth;

        final Field imageHeight;

        BoundsFields(Field lp, Field tp, Field iw, Field ih) {
            this.leftPos = lp;
            this.topPos = tp;
            this.imageWidth = iw;
            this.imageHeight = ih;
        }

    }

    /**
     * The first ContainerData field declared on AbstractFurnaceMenu, or null if none exists;
     * readFurnaceData then reports zero progress.
     */
    private static final Field FURNACE_DATA_FIELD = findFurnaceDataField();

    /**
     * Resolved once during static initialization; every later bounds lookup reads these same Field
     * objects.
     */
    private static final BoundsFields BOUNDS_FIELDS = resolveBoundsFields();

    /**
     * Mouse state seen on the previous capture call, used to count only press edges, not held
     * frames.
     */
    private static boolean lastMouseDown;

    /**
     * Counts press edges and wraps at 16 bits, so after 0xFFFF the next press gives 0.
     */
    private static int localPulseSeq;

    /**
     * Clears edge detection as well, so a button held during the reset does not count as a press
     * until it has been released once.
     */
    public static void resetPulse() {
        lastMouseDown = false;
        localPulseSeq = 0;
    }

    /**
     * Returns an empty string when there is no player or the main hand is empty; otherwise returns
     * the held item's description id, cleaned by HoloState.sanitizeDescId.
     */
    public static String heldGhostHint(LocalPlayer player) {
        if (player == null) return "";
        ItemStack held = player.getMainHandItem();
        if (held == null || held.isEmpty()) return "";
        return HoloState.sanitizeDescId(held.getItem().getDescriptionId());
    }

    public static Projection capture(Minecraft mc, PlayerStatus own, boolean includeSlots) {
        if (mc == null || mc.player == null || own == null) return Projection.EMPTY;

        // Mouse buttons count only while some screen is open, so clicks during normal play never
        // advance the pulse.
        Screen raw = ClientAccess.screen(mc);
        boolean mouseDown = raw != null && mc.mouseHandler != null && (mc.mouseHandler.isLeftPressed() || mc.mouseHandler.isRightPressed());
        if (mouseDown && !lastMouseDown) {
            localPulseSeq = (localPulseSeq + 1) & 0xFFFF;
        }
        lastMouseDown = mouseDown;

        // Screens other than containers still project when the status implies a layout such as
        // typing. In that case there are no slots and the cursor is taken over the whole screen,
        // defaulting to the center.
        if (!(raw instanceof AbstractContainerScreen<?> cs)) {
            LayoutKind layout = LayoutKind.defaultFor(own);
            if (layout.isNone()) return Projection.EMPTY;
            float u = 0.5F;
            float v = 0.5F;
            if (raw != null && mc.mouseHandler != null && mc.getWindow() != null) {
                // Window pixels are scaled to GUI units and then divided by the same width, so
                // this reduces to the mouse position over the window width. Example: a mouse at x
                // 960 in a 1920 px window gives u 0.5 at any GUI scale. The Math.max(1, ...)
                // guards avoid dividing by zero on a zero-size window.
                double mx = mc.mouseHandler.xpos() * Math.max(1, raw.width) / Math.max(1, mc.getWindow().getScreenWidth());
                double my = mc.mouseHandler.ypos() * Math.max(1, raw.height) / Math.max(1, mc.getWindow().getScreenHeight());
                u = HoloState.clamp01((float) (mx / Math.max(1, raw.width)));
                v = HoloState.clamp01((float) (my / Math.max(1, raw.height)));
            }
            // aux flags a command being typed rather than chat, and only for the TYPING layout.
            int aux = layout == LayoutKind.TYPING && own.activity() == Activity.COMMAND ? 1 : 0;
            return new Projection(layout, new byte[0], u, v, localPulseSeq, 0, aux);
        }

        AbstractContainerMenu menu = cs.getMenu();
        if (menu == null) return Projection.EMPTY;

        LayoutKind layout = detectContainerLayout(menu, own);
        if (layout.isNone()) return Projection.EMPTY;

        int[] bounds = containerBounds(cs);
        int maxInteractive = HoloGeometry.maxInteractiveSlot(layout);
        // Slot count is the lower of the layout's interactive slots (maxInteractive + 1), 54, and
        // the menu size. Example: a double chest with maxInteractive 53 and 90 menu slots sends 54
        // bytes.
        int slotLimit = Math.min(Math.max(0, maxInteractive + 1), Math.min(54, menu.slots.size()));
        byte[] slots;
        // With includeSlots false, the layout, cursor and aux values are still sent and only the
        // slot bytes are left out.
        if (!includeSlots || maxInteractive < 0 || slotLimit <= 0) {
            slots = new byte[0];
        } else {
            slots = new byte[slotLimit];
            for (int i = 0; i < slotLimit; i++) {
                Slot slot = menu.slots.get(i);
                ItemStack stack = slot == null ? ItemStack.EMPTY : slot.getItem();
                slots[i] = (byte) encodeSlotState(slot, stack);
            }
        }

        // The cursor is normalized to the panel rather than the screen, so a peer can map it onto
        // their own copy of the layout.
        float[] uv = computeContainerCursorUv(mc, cs, menu, bounds, maxInteractive);

        int progress = 0;
        int aux = 0;
        // Furnaces send cook progress and burn level. Crafting and anvil/trading send whether
        // their result slot (index 0 or 2) holds an item.
        if (menu instanceof AbstractFurnaceMenu) {
            int[] furnace = readFurnaceData((AbstractFurnaceMenu) menu);
            progress = furnace[0];
            aux = furnace[1];
        } else if (layout == LayoutKind.CRAFTING) {
            aux = hasItem(menu, 0) ? 1 : 0;
        } else if (layout == LayoutKind.ANVIL || layout == LayoutKind.TRADING) {
            aux = hasItem(menu, 2) ? 1 : 0;
        }

        return new Projection(layout, slots, uv[0], uv[1], localPulseSeq, progress, aux);
    }

    /**
     * Order matters: menu classes are tested before the status fallback, and any other container
     * menu still shows as GENERIC_PANEL, never NONE.
     */
    private static LayoutKind detectContainerLayout(AbstractContainerMenu menu, PlayerStatus own) {
        if (menu instanceof InventoryMenu) return LayoutKind.INVENTORY;
        if (menu instanceof ChestMenu) {
            // A chest menu also includes the 36 player inventory slots, so 54 + 36 = 90 passes the
            // 80 threshold, while 27 + 36 = 63 does not.
            return menu.slots.size() >= 80 ? LayoutKind.CONTAINER_54 : LayoutKind.CONTAINER_27;
        }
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
     * Out-of-range indices give false instead of throwing, so menus shorter than expected are
     * tolerated.
     */
    private static boolean hasItem(AbstractContainerMenu menu, int index) {
        if (index < 0 || index >= menu.slots.size()) return false;
        Slot s = menu.slots.get(index);
        return s != null && !s.getItem().isEmpty();
    }

    /** 0 empty, 1 plain stackable, 2 other item, 3 enchanted, 4 full stack. */
    private static int encodeSlotState(Slot slot, ItemStack stack) {
        // Checks run in a set order: enchanted wins over full, and a full stack wins over plain.
        // Example: 64 cobblestone in a slot with max 64 gives 4, ten of them give 1, and a
        // damageable sword gives 2. With no slot, 64 is used as the stack limit.
        if (stack == null || stack.isEmpty()) return 0;
        if (stack.isEnchanted()) return 3;
        int maxStack = slot == null ? 64 : slot.getMaxStackSize(stack);
        if (stack.isStackable() && maxStack > 1 && stack.getCount() >= maxStack) return 4;
        if (!stack.isDamageableItem() && !stack.isDamaged() && stack.isStackable()) return 1;
        return 2;
    }

    /**
     * Returns {u, v} clamped to 0..1, or the center when the mouse or window is unavailable.
     */
    private static float[] computeContainerCursorUv(
        Minecraft mc,
        AbstractContainerScreen<?> screen,
        AbstractContainerMenu menu,
        int[] bounds,
        int maxInteractive
    ) {
        if (mc.mouseHandler == null || mc.getWindow() == null) return new float[]{0.5F, 0.5F};
        double mx = mc.mouseHandler.xpos() * Math.max(1, screen.width) / Math.max(1, mc.getWindow().getScreenWidth());
        double my = mc.mouseHandler.ypos() * Math.max(1, screen.height) / Math.max(1, mc.getWindow().getScreenHeight());

        double x0 = bounds[0];
        double y0 = bounds[1];
        // Without tighter slot bounds, the reference box is the whole panel; a width or height
        // below 1 is widened to 1.
        double x1 = x0 + Math.max(1, bounds[2]);
        double y1 = y0 + Math.max(1, bounds[3]);

        // When at least two interactive slots exist, the box shrinks to their 16 px extent plus an
        // 8 px margin. Example: slots from x 8 to 152 on a panel at left 100 give a box from 100
        // to 276, so a cursor over the title bar clamps to v 0.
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
                maxSx = Math.max(maxSx, slot.x + 16);
                maxSy = Math.max(maxSy, slot.y + 16);
                count++;
            }
            if (count >= 2 && maxSx > minSx && maxSy > minSy) {
                x0 = bounds[0] + minSx - 8.0;
                y0 = bounds[1] + minSy - 8.0;
                x1 = bounds[0] + maxSx + 8.0;
                y1 = bounds[1] + maxSy + 8.0;
            }
        }

        float u = HoloState.clamp01((float) ((mx - x0) / Math.max(1.0, x1 - x0)));
        float v = HoloState.clamp01((float) ((my - y0) / Math.max(1.0, y1 - y0)));
        return new float[]{u, v};
    }

    /** Live geometry of the open container panel on screen: left, top, width, height. */
    public static int[] containerBounds(AbstractContainerScreen<?> screen) {
        // With no screen, 176 by 166 is returned at the origin.
        if (screen == null) return new int[]{0, 0, 176, 166};
        int imageW = readIntField(BOUNDS_FIELDS.imageWidth, screen);
        int imageH = readIntField(BOUNDS_FIELDS.imageHeight, screen);
        // A field that is missing or reads as zero or less is replaced by the slot-based estimate,
        // and only the bad dimension is replaced.
        if (imageW <= 0 || imageH <= 0) {
            int[] estimated = estimateSizeFromSlots(screen.getMenu());
            if (imageW <= 0) imageW = estimated[0];
            if (imageH <= 0) imageH = estimated[1];
        }
        int left = readIntField(BOUNDS_FIELDS.leftPos, screen);
        int top = readIntField(BOUNDS_FIELDS.topPos, screen);
        // Integer.MIN_VALUE means the position field could not be read, so the panel is assumed
        // centered. Example: width 480 and image 176 give left 152.
        if (left == Integer.MIN_VALUE) left = (screen.width - imageW) / 2;
        if (top == Integer.MIN_VALUE) top = (screen.height - imageH) / 2;
        return new int[]{left, top, imageW, imageH};
    }

    /** On-screen top-left of a holo slot in the open panel, or {@code null} if not resolvable. */
    public static int[] slotScreenCoords(AbstractContainerScreen<?> screen, int holoSlotIndex) {
        // Returns null for any index outside the current layout's interactive range, so a ping
        // aimed at a player-inventory slot draws no highlight.
        if (screen == null || holoSlotIndex < 0) return null;
        AbstractContainerMenu menu = screen.getMenu();
        if (menu == null || holoSlotIndex >= menu.slots.size()) return null;
        // PlayerStatus.NONE is passed because the status is unknown here; unrecognized menus
        // therefore map to GENERIC_PANEL.
        LayoutKind layout = detectContainerLayout(menu, PlayerStatus.NONE);
        int maxSlot = HoloGeometry.maxInteractiveSlot(layout);
        if (maxSlot < 0 || holoSlotIndex > maxSlot) return null;
        Slot slot = menu.slots.get(holoSlotIndex);
        if (slot == null) return null;
        int[] bounds = containerBounds(screen);
        return new int[]{bounds[0] + slot.x, bounds[1] + slot.y};
    }

    /**
     * Receives filled rectangles as x0, y0, x1, y1 with an ARGB color, keeping the drawing code
     * free of any specific render API.
     */
    @FunctionalInterface
    public interface RectIntSink {

        void fill(int x0, int y0, int x1, int y1, int argb);

    }

    /** Banner component for a peer ping or an AFK knock. */
    public static Component pingBannerComponent(Minecraft mc, Event event) {
        // A KNOCK_AFK action gets the knock text; every other action is treated as a ping that may
        // carry a ghost item id.
        String name = ClientSide.playerName(mc, event.sender());
        if (event.action() == Action.KNOCK_AFK) {
            return StatusText.holoKnockReceived(name);
        }
        return StatusText.holoPingBanner(name, event.ghostItemDescId());
    }

    /**
     * Position and size of a peer ping banner, anchored above the open container panel.
     */
    public static int[] bannerGeometry(AbstractContainerScreen<?> screen, int textWidth) {
        int[] bounds = containerBounds(screen);
        // The width is at least 96 with 9 px padding on each side. Example: text 60 wide gives
        // max(96, 78) = 96.
        int w = Math.max(96, textWidth + 18);
        int h = 16;
        int centerX = bounds[0] + bounds[2] / 2;
        // The banner is centered over the panel and then held 4 px inside both screen edges. It
        // sits 4 px above the panel, but never closer than 4 px to the top.
        int x = Math.max(4, Math.min(screen.width - w - 4, centerX - w / 2));
        int y = Math.max(4, bounds[1] - h - 4);
        return new int[]{x, y, w, h};
    }

    /**
     * Draws a fading, pulsing highlight ring with corner ticks around a pinged slot, plus an expanding ripple
     * right after the ping.
     */
    public static void drawSlotPingRects(RectIntSink sink, int sx, int sy, int accentRgb, long ageMs) {
        // Draws nothing when the age is outside 0..3999 ms, which matches the banner's lifetime.
        if (sink == null || ageMs < 0L || ageMs >= 4000L) return;

        float fade = 1.0F;
        long remain = 4000L - ageMs;
        // Fades linearly over the last 600 ms. Example: age 3700 leaves 300 ms, so fade is 0.5.
        if (remain < 600L) fade = Math.max(0.0F, remain / 600.0F);
        // Alpha swings between 0.3 and 1.0 of its value, one cycle about every 571 ms (2π /
        // 0.011).
        float pulse = 0.65F + 0.35F * (float) Math.sin(ageMs * 0.011D);

        int tintAlpha = HoloState.clampByte(Math.round(34.0F * fade * pulse));
        int ringAlpha = HoloState.clampByte(Math.round(230.0F * fade * pulse));
        int cornerAlpha = HoloState.clampByte(Math.round(255.0F * fade));
        // Only the low 24 bits of the accent are kept, so any alpha already in accentRgb is
        // replaced.
        int tint = (tintAlpha << 24) | (accentRgb & 0x00FFFFFF);
        int ring = (ringAlpha << 24) | (accentRgb & 0x00FFFFFF);
        int bright = (cornerAlpha << 24) | brightenRgb(accentRgb);

        sink.fill(sx, sy, sx + 16, sy + 16, tint);

        // The ring is 2 px wide and is drawn as four non-overlapping bars around the 16 px slot,
        // so no pixel is blended twice.
        sink.fill(sx - 2, sy - 2, sx + 18, sy, ring);

        sink.fill(sx - 2, sy + 16, sx + 18, sy + 18, ring);

        sink.fill(sx - 2, sy, sx, sy + 16, ring);

        sink.fill(sx + 16, sy, sx + 18, sy + 16, ring);

        // Corner ticks are L shapes 1 px outside the ring. They fade with age but do not pulse, so
        // they stay sharp.
        sink.fill(sx - 3, sy - 3, sx + 2, sy - 2, bright);

        sink.fill(sx - 3, sy - 3, sx - 2, sy + 2, bright);

        sink.fill(sx + 14, sy - 3, sx + 19, sy - 2, bright);

        sink.fill(sx + 18, sy - 3, sx + 19, sy + 2, bright);

        sink.fill(sx - 3, sy + 18, sx + 2, sy + 19, bright);

        sink.fill(sx - 3, sy + 14, sx - 2, sy + 19, bright);

        sink.fill(sx + 14, sy + 18, sx + 19, sy + 19, bright);

        sink.fill(sx + 18, sy + 14, sx + 19, sy + 19, bright);

        // For the first 650 ms, a 1 px outline grows from the ring edge up to 7 px out and fades
        // from alpha 190 to 0.
        if (ageMs < 650L) {
            float t = ageMs / 650.0F;
            int expand = Math.round(t * 7.0F);
            int rAlpha = HoloState.clampByte(Math.round((1.0F - t) * 190.0F * fade));
            int ripple = (rAlpha << 24) | (bright & 0x00FFFFFF);
            int x0 = sx - 2 - expand;
            int y0 = sy - 2 - expand;
            int x1 = sx + 18 + expand;
            int y1 = sy + 18 + expand;
            // top
            sink.fill(x0, y0, x1, y0 + 1, ripple);
            // bottom
            sink.fill(x0, y1 - 1, x1, y1, ripple);
            // left
            sink.fill(x0, y0 + 1, x0 + 1, y1 - 1, ripple);
            // right
            sink.fill(x1 - 1, y0 + 1, x1, y1 - 1, ripple);
        }
    }

    /**
     * Uses the same 4000 ms window and 600 ms fade as the slot ring. The top accent stripe is 2 px
     * tall; the other three sides use a dimmer 1 px border.
     */
    public static void drawBannerBox(RectIntSink sink, int x, int y, int w, int h, int accentRgb, long ageMs) {
        if (sink == null || ageMs < 0L || ageMs >= 4000L) return;
        float fade = 1.0F;
        long remain = 4000L - ageMs;
        if (remain < 600L) fade = Math.max(0.0F, remain / 600.0F);
        // Alpha values stay under 255 at full fade, so the box is slightly see-through.
        int bgAlpha = HoloState.clampByte(Math.round(216.0F * fade));
        int borderAlpha = HoloState.clampByte(Math.round(235.0F * fade));
        int bg = (bgAlpha << 24) | 0x0010141D;
        int accent = (borderAlpha << 24) | (accentRgb & 0x00FFFFFF);
        int dimBorder = (HoloState.clampByte(Math.round(130.0F * fade)) << 24) | (accentRgb & 0x00FFFFFF);
        sink.fill(x, y, x + w, y + h, bg);
        sink.fill(x, y, x + w, y + 2, accent);
        sink.fill(x, y + h - 1, x + w, y + h, dimBorder);
        sink.fill(x, y + 2, x + 1, y + h - 1, dimBorder);
        sink.fill(x + w - 1, y + 2, x + w, y + h - 1, dimBorder);
    }

    /** Fade a banner text color's alpha in sync with the shared expiry so text never outlives its box. */
    public static int fadeTextColor(int rgb, long ageMs) {
        // No range check here: ages of 4000 ms or more give alpha 8, not zero.
        long remain = 4000L - ageMs;
        float fade = remain < 600L ? Math.max(0.0F, remain / 600.0F) : 1.0F;
        // Alpha never drops below 8, so the color keeps a nonzero alpha when the fade reaches 0.
        int a = Math.max(8, HoloState.clampByte(Math.round(255.0F * fade)));
        return (a << 24) | (rgb & 0x00FFFFFF);
    }

    /** Brighten a 0xRRGGBB accent toward white for the crisp inner corner ticks. */
    private static int brightenRgb(int rgb) {
        // Each channel is raised by 55 and capped at 255. Example: 0x40C0F0 becomes r 119, g 247,
        // b 255.
        int r = Math.min(255, ((rgb >>> 16) & 0xFF) + 55);
        int g = Math.min(255, ((rgb >>> 8) & 0xFF) + 55);
        int b = Math.min(255, (rgb & 0xFF) + 55);
        return (r << 16) | (g << 8) | b;
    }

    /** Fallback size estimate from slot extents when the concrete screen subclass does not expose image size. */
    private static int[] estimateSizeFromSlots(AbstractContainerMenu menu) {
        // Only the largest slot x and y are used. A slot is taken as 18 px, plus a 7 px border,
        // and the result is never smaller than 176 by 166. Example: max x 152 gives 177.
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
     * Integer.MIN_VALUE marks a failed read. containerBounds relies on this marker for position
     * and treats size values of zero or less as missing.
     */
    private static int readIntField(Field field, Object target) {
        if (field == null || target == null) return Integer.MIN_VALUE;
        try {
            return field.getInt(target);
        } catch (ReflectiveOperationException ignored) {
            return Integer.MIN_VALUE;
        }
    }

    private static int[] readFurnaceData(AbstractFurnaceMenu menu) {
        // Every failure path returns {0, 0}, so a furnace that cannot be read looks idle rather
        // than breaking capture.
        if (FURNACE_DATA_FIELD == null || menu == null) return new int[]{0, 0};
        try {
            Object obj = FURNACE_DATA_FIELD.get(menu);
            if (!(obj instanceof ContainerData)) return new int[]{0, 0};
            ContainerData data = (ContainerData) obj;
            // Indices 0 to 3 are read as lit time, lit duration, cook progress and cook total, so
            // fewer than four entries are rejected.
            if (data.getCount() < 4) return new int[]{0, 0};
            int litTime = Math.max(0, data.get(0));
            int litDuration = Math.max(0, data.get(1));
            int cookProgress = Math.max(0, data.get(2));
            int cookTotal = Math.max(0, data.get(3));
            // Both values are scaled to 0..255. Example: progress 100 of 200 gives round(127.5) =
            // 128.
            int progress = cookTotal > 0 ? HoloState.clampByte(Math.round(cookProgress * 255.0F / cookTotal)) : 0;
            // A burning furnace with an unknown duration reports a fixed 180 so it still appears
            // lit.
            int burn = litDuration > 0
                ? HoloState.clampByte(Math.round(litTime * 255.0F / litDuration))
                : (litTime > 0 ? 180 : 0);
            return new int[]{progress, burn};
        } catch (ReflectiveOperationException ignored) {
            return new int[]{0, 0};
        }
    }

    /**
     * Matches by type rather than name, so the first ContainerData field in declaration order is
     * taken.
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
     * First searches by field name from AbstractContainerScreen upward, stopping before Screen. A
     * name is taken only for a non-static int, and the first match per name wins.
     */
    private static BoundsFields resolveBoundsFields() {
        Field left = null;
        Field top = null;
        Field w = null;
        Field h = null;

        for (Class<?> cls = AbstractContainerScreen.class; cls != null && cls != Screen.class; cls = cls.getSuperclass()) {
            for (Field f : cls.getDeclaredFields()) {
                if (f.getType() != Integer.TYPE || Modifier.isStatic(f.getModifiers())) continue;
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

        // Field names may be remapped; fall back to the declaration order of non-final instance int fields.
        if (left == null || top == null || w == null || h == null) {
            // The fallback keeps only protected or public, non-final instance int fields of
            // AbstractContainerScreen itself. With eight or more, indices 0, 1, 6 and 7 are used
            // for width, height, left and top. With exactly six, only left and top are filled,
            // from indices 4 and 5. Fields found by name are never overwritten.
            List<Field> ints = new ArrayList<Field>();
            for (Field f : AbstractContainerScreen.class.getDeclaredFields()) {
                int mod = f.getModifiers();
                if (f.getType() != Integer.TYPE || Modifier.isStatic(mod)) continue;
                if (!Modifier.isProtected(mod) && !Modifier.isPublic(mod)) continue;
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
