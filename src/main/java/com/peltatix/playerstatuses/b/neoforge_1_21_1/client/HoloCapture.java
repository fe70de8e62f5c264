/*
 * Turns the client's open screen into a compact HoloState.Projection, and supplies the geometry
 * and drawing math for slot pings and banners. capture detects the layout from the menu type,
 * encodes up to 54 slot states as bytes, maps the mouse to 0..1 UV over the slot area, and adds
 * furnace levels or slot-occupied flags. Non-container screens fall back to a layout taken from
 * the player's status. containerBounds reads the screen's position and size fields through
 * reflection resolved once at class load, and slotScreenCoords and bannerGeometry build on it. The
 * drawing helpers emit rectangles through RectIntSink and share a 4000 ms lifetime with a 600 ms
 * fade-out, while a click counter lives in static state across capture calls until resetPulse
 * clears it.
 */
package com.peltatix.playerstatuses.b.neoforge_1_21_1.client;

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
 * Builds {@link HoloState.Projection} frames from the local client screen
 * (container menus, panel layouts) and resolves pointer UVs inside the projected window.
 */
public final class HoloCapture {
    
    /**
     * Both reflection lookups run once during class initialization and may end up null or partly
     * null; the readers below then return zeros or Integer.MIN_VALUE instead of throwing.
     */
    private static final Field FURNACE_DATA_FIELD = findFurnaceDataField();
    private static final BoundsFields BOUNDS_FIELDS = resolveBoundsFields();
    /**
     * Mouse state seen by the previous capture call. A press counts only on the change from up to
     * down, so capture must be called repeatedly, for example every frame, for clicks to register.
     */
    private static boolean lastMouseDown;
    /**
     * Counts press edges modulo 65536 and is sent in every Projection, so a new click can be told
     * apart from a held button.
     */
    private static int localPulseSeq;
    
    private HoloCapture() {
    
    }
    
    /**
     * Clears both the edge detector and the counter, so the first press after a reset yields
     * sequence 1.
     */
    public static void resetPulse() {
        lastMouseDown = false;
        localPulseSeq = 0;
    }
    
    /**
     * Returns the sanitized description id of the local player's main-hand item,
     * or an empty string when there is no player or the hand is empty.
     */
    public static String heldGhostHint(LocalPlayer player) {
        if (player == null) return "";
        ItemStack held = player.getMainHandItem();
        if (held == null || held.isEmpty()) return "";
        return HoloState.sanitizeDescId(held.getItem().getDescriptionId());
    }
    
    /**
     * The click edge is tracked before the screen is examined, so a press still advances the
     * counter even when the layout check later returns EMPTY.
     */
    public static HoloState.Projection capture(Minecraft mc, PlayerStatus own, boolean includeSlots) {
        if (mc == null || mc.player == null || own == null) return HoloState.Projection.EMPTY;
        Screen screen = ClientAccess.screen(mc);
        // A press counts only while some screen is open; with no screen mouseDown is false, which
        // also arms the next edge.
        boolean mouseDown = screen != null && mc.mouseHandler != null
                && (mc.mouseHandler.isLeftPressed() || mc.mouseHandler.isRightPressed());
        // The mask wraps the counter from 65535 back to 0.
        if (mouseDown && !lastMouseDown) localPulseSeq = (localPulseSeq + 1) & 0xFFFF;
        lastMouseDown = mouseDown;
        
        if (screen instanceof AbstractContainerScreen<?> acs) {
            AbstractContainerMenu menu = acs.getMenu();
            if (menu == null) return HoloState.Projection.EMPTY;
            HoloState.LayoutKind layout = detectContainerLayout(menu, own);
            if (layout.isNone()) return HoloState.Projection.EMPTY;
            
            int[] bounds = containerBounds(acs);
            int maxSlot = HoloGeometry.maxInteractiveSlot(layout);
            // Caps the encoded slot count at the layout's last interactive index plus one, at 54,
            // and at the menu size. For example, maxSlot 26 with a 63-slot menu gives 27 bytes,
            // and a negative maxSlot gives 0.
            int slotLimit = Math.min(Math.max(0, maxSlot + 1), Math.min(54, menu.slots.size()));
            
            byte[] slots;
            // Slots are encoded only on request; otherwise an empty array keeps the projection
            // small.
            if (includeSlots && maxSlot >= 0 && slotLimit > 0) {
                slots = new byte[slotLimit];
                for (int i = 0; i < slotLimit; i++) {
                    Slot slot = menu.slots.get(i);
                    ItemStack stack = slot == null ? ItemStack.EMPTY : slot.getItem();
                    slots[i] = (byte) encodeSlotState(slot, stack);
                }
            } else {
                slots = new byte[0];
            }
            
            float[] uv = computeContainerCursorUv(mc, acs, menu, bounds, maxSlot);
            int progress = 0;
            int aux = 0;
            
            // progress and aux mean different things per layout: furnace cook and burn levels
            // scaled to 0..255, or 1 when slot 0 (crafting) or slot 2 (anvil, trading) holds an
            // item.
            if (menu instanceof AbstractFurnaceMenu) {
                int[] furnace = readFurnaceData((AbstractFurnaceMenu) (Object) menu);
                progress = furnace[0];
                aux = furnace[1];
            } else if (layout == HoloState.LayoutKind.CRAFTING) {
                aux = hasItem(menu, 0) ? 1 : 0;
            } else if (layout == HoloState.LayoutKind.ANVIL || layout == HoloState.LayoutKind.TRADING) {
                aux = hasItem(menu, 2) ? 1 : 0;
            }
            
            return new HoloState.Projection(layout, slots, uv[0], uv[1], localPulseSeq, progress, aux);
        }
        
        // Non-container screens, and the no-screen case, use the layout implied by the player's
        // status; without one nothing is projected.
        HoloState.LayoutKind fallback = HoloState.LayoutKind.defaultFor(own);
        if (fallback.isNone()) return HoloState.Projection.EMPTY;
        
        float u = 0.5f;
        float v = 0.5f;
        // Window pixels are scaled to GUI units and then divided by the GUI size, which reduces to
        // the fraction of the window width and height. The Math.max(1, ...) guards keep a zero
        // size from dividing by zero, and with no screen the cursor stays centred at 0.5.
        if (screen != null && mc.mouseHandler != null && mc.getWindow() != null) {
            double mx = mc.mouseHandler.xpos() * Math.max(1, screen.width)
                    / Math.max(1, mc.getWindow().getScreenWidth());
            double my = mc.mouseHandler.ypos() * Math.max(1, screen.height)
                    / Math.max(1, mc.getWindow().getScreenHeight());
            u = HoloState.clamp01((float) (mx / Math.max(1, screen.width)));
            v = HoloState.clamp01((float) (my / Math.max(1, screen.height)));
        }
        // aux 1 marks a typing layout that comes from the COMMAND activity.
        int aux = fallback == HoloState.LayoutKind.TYPING && own.activity() == Activity.COMMAND ? 1 : 0;
        return new HoloState.Projection(fallback, new byte[0], u, v, localPulseSeq, 0, aux);
    }
    
    /**
     * Known menu classes map to fixed layouts. Anything else uses the status-derived layout, or
     * GENERIC_PANEL when that is none.
     */
    private static HoloState.LayoutKind detectContainerLayout(AbstractContainerMenu menu, PlayerStatus own) {
        if (menu instanceof InventoryMenu) return HoloState.LayoutKind.INVENTORY;
        if (menu instanceof ChestMenu) {
            // A 90-slot menu reaches the threshold of 80 and becomes CONTAINER_54; a 63-slot menu
            // stays CONTAINER_27.
            return menu.slots.size() >= 65 + 15 ? HoloState.LayoutKind.CONTAINER_54 : HoloState.LayoutKind.CONTAINER_27;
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
     * Bounds-checked, so a menu with fewer slots than the requested index reports false instead of
     * throwing.
     */
    private static boolean hasItem(AbstractContainerMenu menu, int index) {
        if (index < 0 || index >= menu.slots.size()) return false;
        Slot s = menu.slots.get(index);
        return s != null && !s.getItem().isEmpty();
    }
    
    /** Slot codes: 0 empty, 1 plain stackable item, 2 tool or damaged item, 3 enchanted, 4 full stack. */
    private static int encodeSlotState(Slot slot, ItemStack stack) {
        if (stack == null || stack.isEmpty()) return 0;
        // Enchanted items take precedence over every other state.
        if (stack.isEnchanted()) return 3;
        // A missing slot assumes a limit of 64. A stackable item at or above the slot's limit is
        // code 4, for example 64 of 64; a limit of 1 never counts as full.
        int maxStack = slot == null ? 64 : slot.getMaxStackSize(stack);
        if (stack.isStackable() && maxStack > 1 && stack.getCount() >= maxStack) {
            return 4;
        }
        // Everything left over is code 2, which covers damageable items whether worn or not, and
        // also non-stackable items.
        if (!stack.isDamageableItem() && !stack.isDamaged() && stack.isStackable()) {
            return 1;
        }
        return 2;
    }
    
    /**
     * Starts from the whole GUI rectangle. When at least two interactive slots exist, it narrows
     * the area to the slots' bounding box padded by 8 units per side, so UV 0..1 spans the slot
     * grid. Example: left 100 and slots at x 8..152 give x0 100 and x1 276, so a mouse at x 188
     * yields u 0.5.
     */
    private static float[] computeContainerCursorUv(
            Minecraft mc, AbstractContainerScreen<?> screen, AbstractContainerMenu menu,
            int[] bounds, int maxInteractive) {
        // Without mouse or window information the cursor is reported at the centre.
        if (mc.mouseHandler == null || mc.getWindow() == null) return new float[]{0.5f, 0.5f};
        double mx = mc.mouseHandler.xpos() * Math.max(1, screen.width)
                / Math.max(1, mc.getWindow().getScreenWidth());
        double my = mc.mouseHandler.ypos() * Math.max(1, screen.height)
                / Math.max(1, mc.getWindow().getScreenHeight());
        double x0 = bounds[0];
        double y0 = bounds[1];
        double x1 = x0 + Math.max(1, bounds[2]);
        double y1 = y0 + Math.max(1, bounds[3]);
        
        // With maxInteractive below 1 or fewer than two usable slots, the full GUI rectangle is
        // kept.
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
                // Slots are treated as 16x16 squares measured from their top-left corner.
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
        
        // Positions outside the box clamp to 0 or 1, and a span under 1 unit is divided by 1.
        float u = HoloState.clamp01((float) ((mx - x0) / Math.max(1.0, x1 - x0)));
        float v = HoloState.clamp01((float) ((my - y0) / Math.max(1.0, y1 - y0)));
        return new float[]{u, v};
    }
    
    /**
     * Resolves the local {@link AbstractContainerScreen} GUI bounds shared by projection,
     * slot pings and cursor mapping.
     *
     * @return {@code {left, top, width, height}} in GUI-scaled coordinates.
     */
    public static int[] containerBounds(AbstractContainerScreen<?> screen) {
        // With no screen, the default 176x166 size at the origin is returned.
        if (screen == null) return new int[]{0, 0, 176, 166};
        int w = readIntField(BOUNDS_FIELDS.imageWidth, screen);
        int h = readIntField(BOUNDS_FIELDS.imageHeight, screen);
        // A missing or non-positive size falls back to an estimate from slot positions, one
        // dimension at a time.
        if (w <= 0 || h <= 0) {
            int[] fallback = estimateSizeFromSlots(screen.getMenu());
            if (w <= 0) w = fallback[0];
            if (h <= 0) h = fallback[1];
        }
        int x = readIntField(BOUNDS_FIELDS.leftPos, screen);
        int y = readIntField(BOUNDS_FIELDS.topPos, screen);
        // Integer.MIN_VALUE is readIntField's marker for an absent value, and the GUI is then
        // centred; for example, screen width 400 and w 176 give x 112.
        if (x == Integer.MIN_VALUE) x = (screen.width - w) / 2;
        if (y == Integer.MIN_VALUE) y = (screen.height - h) / 2;
        return new int[]{x, y, w, h};
    }
    
    /**
     * Maps a hologram slot index to the GUI-scaled screen position of the slot's
     * top-left corner. Returns {@code null} if the index is outside the open menu
     * or beyond the layout's interactive slots.
     */
    public static int[] slotScreenCoords(AbstractContainerScreen<?> screen, int holoSlotIndex) {
        if (screen == null || holoSlotIndex < 0) return null;
        AbstractContainerMenu menu = screen.getMenu();
        if (menu == null || holoSlotIndex >= menu.slots.size()) return null;
        // Passing PlayerStatus.NONE makes the layout depend on the open menu rather than on the
        // local player's status.
        HoloState.LayoutKind layout = detectContainerLayout(menu, PlayerStatus.NONE);
        int limit = HoloGeometry.maxInteractiveSlot(layout);
        if (limit < 0 || holoSlotIndex > limit) return null;
        Slot slot = menu.slots.get(holoSlotIndex);
        if (slot == null) return null;
        int[] b = containerBounds(screen);
        // Slot coordinates are relative to the GUI's top-left corner, so adding the bounds offset
        // turns them into screen coordinates.
        return new int[]{b[0] + slot.x, b[1] + slot.y};
    }
    
    /** Builds the banner text for a received event; a {@code KNOCK_AFK} event gets the knock message. */
    public static Component pingBannerComponent(Minecraft mc, HoloState.Event event) {
        String senderName = ClientSide.playerName(mc, event.sender());
        if (event.action() == HoloState.Action.KNOCK_AFK) {
            return StatusText.holoKnockReceived(senderName);
        }
        return StatusText.holoPingBanner(senderName, event.ghostItemDescId());
    }
    
    /**
     * Computes the slot-ping floating-banner rectangle directly above the GUI top edge,
     * sized to the message and horizontally clamped into the visible screen.
     *
     * @return {@code {x, y, w, h}} in GUI-scaled coordinates ({@code h} fixed at 16).
     */
    public static int[] bannerGeometry(AbstractContainerScreen<?> screen, int textWidth) {
        int[] b = containerBounds(screen);
        // The box is text width plus 18 units of padding, but never narrower than 96; for example,
        // text 120 gives 138.
        int w = Math.max(96, textWidth + 18);
        int h = 16;
        int centerX = b[0] + b[2] / 2;
        // Centres over the GUI, then clamps to keep a 4-unit margin from both screen edges; when
        // the box is wider than the screen, the left margin wins.
        int x = Math.max(4, Math.min(screen.width - w - 4, centerX - w / 2));
        // Sits 4 units above the GUI top, but never above y 4.
        int y = Math.max(4, b[1] - h - 4);
        return new int[]{x, y, w, h};
    }
    
    /** Minimal rectangle fill sink used by the drawing helpers. */
    public interface RectIntSink {
        /**
         * Callers here pass x1 and y1 as exclusive edges, so fill(sx, sy, sx + 16, sy + 16) covers
         * exactly one slot; argb carries alpha in the top byte.
         */
        void fill(int x0, int y0, int x1, int y1, int argb);
    }
    
    /**
     * Slot ping: a pulsing tint over the slot, an accent border,
     * corner brackets and an expanding ring.
     * All coordinates are GUI-scaled; the 16x16 slot spans {@code [sx, sx + 16)}.
     */
    public static void drawSlotPingRects(RectIntSink g, int sx, int sy, int accentRgb, long ageMs) {
        // Pings live 4000 ms; negative ages and expired pings draw nothing.
        if (g == null || ageMs < 0L || ageMs >= 4000L) return;
        // Fade out over the last 0.6s, softly pulsing while alive.
        float fade = 1.0f;
        long remain = 4000L - ageMs;
        // Example: at age 3700 ms remain is 300, so fade is 0.5.
        if (remain < 600L) fade = Math.max(0.0f, remain / 600.0f);
        // pulse swings between 0.3 and 1.0, so the tint and ring dim but do not vanish before the
        // final fade.
        float pulse = 0.65f + 0.35f * (float) Math.sin(ageMs * 0.011);
        
        int tintAlpha = HoloState.clampByte(Math.round(34 * fade * pulse));
        int ringAlpha = HoloState.clampByte(Math.round(230 * fade * pulse));
        int cornerAlpha = HoloState.clampByte(Math.round(255 * fade));
        // Only the low 24 bits of accentRgb are kept, and the computed alpha is shifted into the
        // top byte.
        int tint = (tintAlpha << 24) | (accentRgb & 0xFFFFFF);
        int ring = (ringAlpha << 24) | (accentRgb & 0xFFFFFF);
        // The corners use the brightened accent, with an alpha that follows the fade but not the
        // pulse.
        int bright = (cornerAlpha << 24) | brightenRgb(accentRgb);
        
        // Full-slot translucent wash + 2px border frame just outside the slot.
        g.fill(sx, sy, sx + 16, sy + 16, tint);
        // The four strips do not overlap: top and bottom span the full 20-unit width, while the
        // sides cover only the slot height, so the translucent ring is not doubled at the corners.
        g.fill(sx - 2, sy - 2, sx + 18, sy, ring);
        g.fill(sx - 2, sy + 16, sx + 18, sy + 18, ring);
        g.fill(sx - 2, sy, sx, sy + 16, ring);
        g.fill(sx + 16, sy, sx + 18, sy + 16, ring);
        
        // Corner brackets just outside the border.
        g.fill(sx - 3, sy - 3, sx + 2, sy - 2, bright);
        g.fill(sx - 3, sy - 3, sx - 2, sy + 2, bright);
        g.fill(sx + 14, sy - 3, sx + 19, sy - 2, bright);
        g.fill(sx + 18, sy - 3, sx + 19, sy + 2, bright);
        g.fill(sx - 3, sy + 18, sx + 2, sy + 19, bright);
        g.fill(sx - 3, sy + 14, sx - 2, sy + 19, bright);
        g.fill(sx + 14, sy + 18, sx + 19, sy + 19, bright);
        g.fill(sx + 18, sy + 14, sx + 19, sy + 19, bright);
        
        // Expanding ring that fades as it grows.
        if (ageMs < 650L) {
            float t = ageMs / 650.0f;
            int expand = Math.round(t * 7.0f);
            int rAlpha = HoloState.clampByte(Math.round((1.0f - t) * 190 * fade));
            int ripple = (rAlpha << 24) | (bright & 0xFFFFFF);
            int x0 = sx - 2 - expand;
            int y0 = sy - 2 - expand;
            int x1 = sx + 18 + expand;
            int y1 = sy + 18 + expand;
            // Top and bottom lines take the full width, and the sides skip the end rows, so each
            // corner pixel is drawn once.
            g.fill(x0, y0, x1, y0 + 1, ripple);
            g.fill(x0, y1 - 1, x1, y1, ripple);
            g.fill(x0, y0 + 1, x0 + 1, y1 - 1, ripple);
            g.fill(x1 - 1, y0 + 1, x1, y1 - 1, ripple);
        }
    }
    
    /**
     * Floating banner: a dark backing panel with a 2px accent top rail and
     * dimmed accent borders on the sides and bottom.
     */
    public static void drawBannerBox(RectIntSink g, int x, int y, int w, int h,
                                      int accentRgb, long ageMs) {
        // Uses the same 4000 ms lifetime and 600 ms fade as drawSlotPingRects, so the banner and
        // the slot marker disappear together.
        if (g == null || ageMs < 0L || ageMs >= 4000L) return;
        float fade = 1.0f;
        long remain = 4000L - ageMs;
        if (remain < 600L) fade = Math.max(0.0f, remain / 600.0f);
        int bgAlpha = HoloState.clampByte(Math.round(216 * fade));
        int borderAlpha = HoloState.clampByte(Math.round(235 * fade));
        int bg = (bgAlpha << 24) | 0x10141D;
        int accent = (borderAlpha << 24) | (accentRgb & 0xFFFFFF);
        int dimBorder = (HoloState.clampByte(Math.round(130 * fade)) << 24) | (accentRgb & 0xFFFFFF);
        
        // The background goes first, then the 2-unit accent rail, then the dim bottom and side
        // borders, which start below the rail so nothing overlaps.
        g.fill(x, y, x + w, y + h, bg);
        g.fill(x, y, x + w, y + 2, accent);
        g.fill(x, y + h - 1, x + w, y + h, dimBorder);
        g.fill(x, y + 2, x + 1, y + h - 1, dimBorder);
        g.fill(x + w - 1, y + 2, x + w, y + h - 1, dimBorder);
    }
    
    /** Turns an RGB text color into ARGB, fading over the ping's last 0.6s so glyphs do not "pop" off. */
    public static int fadeTextColor(int rgb, long ageMs) {
        // Unlike the drawing helpers, this has no age guard: past 4000 ms remain is negative and
        // fade becomes 0, yet alpha never drops below 8.
        long remain = 4000L - ageMs;
        float fade = remain < 600L ? Math.max(0.0f, remain / 600.0f) : 1.0f;
        int a = Math.max(8, HoloState.clampByte(Math.round(255 * fade)));
        return (a << 24) | (rgb & 0xFFFFFF);
    }
    
    private static int brightenRgb(int rgb) {
        // Adds 55 to each channel, capped at 255, and drops any alpha bits; for example, 0x3366FF
        // becomes 0x6A9DFF.
        int r = Math.min(255, ((rgb >>> 16) & 0xFF) + 55);
        int g = Math.min(255, ((rgb >>> 8) & 0xFF) + 55);
        int b = Math.min(255, (rgb & 0xFF) + 55);
        return (r << 16) | (g << 8) | b;
    }
    
    private static int[] estimateSizeFromSlots(AbstractContainerMenu menu) {
        // Takes the largest slot corner, adds 18 for the slot and 7 of margin, and never goes
        // below 176x166; for example, a slot at x 200 gives width 225.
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
    
    private static int readIntField(Field field, Object target) {
        // Returns Integer.MIN_VALUE for a missing field or failed read, which containerBounds
        // treats as absent.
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
            // The first four data values are read as lit time, lit duration, cook progress and
            // cook total; with fewer than four, both outputs are 0.
            if (data.getCount() < 4) return new int[]{0, 0};
            int litTime = Math.max(0, data.get(0));
            int litDuration = Math.max(0, data.get(1));
            int cookProgress = Math.max(0, data.get(2));
            int cookTotal = Math.max(0, data.get(3));
            // Each ratio is scaled to 0..255; for example, cook 100 of 200 gives 128 (127.5
            // rounded). A zero total gives 0, and a zero burn duration with lit time remaining
            // gives 180.
            int progress = cookTotal > 0 ? HoloState.clampByte(Math.round(cookProgress * 255f / cookTotal)) : 0;
            int burn = litDuration > 0 ? HoloState.clampByte(Math.round(litTime * 255f / litDuration))
                    : (litTime > 0 ? 180 : 0);
            return new int[]{progress, burn};
        } catch (ReflectiveOperationException ignored) {
            return new int[]{0, 0};
        }
    }
    
    /**
     * Takes the first declared field whose type is a ContainerData and makes it accessible. It
     * returns null when none exists, which readFurnaceData turns into zeros.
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
     * Holds the four resolved fields, any of which may be null.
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
     * Resolves leftPos/topPos/imageWidth/imageHeight once by name, falling back to
     * the declaration order of non-final instance int fields when names are not found.
     */
    private static BoundsFields resolveBoundsFields() {
        Field left = null;
        Field top = null;
        Field w = null;
        Field h = null;
        // Walks from AbstractContainerScreen up to, but not including, Screen, so Screen's own int
        // fields are never examined; the first match for each name wins.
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
        // If any name was not found, the class's own protected or public, non-static, non-final
        // int fields are collected in getDeclaredFields order and used by position. With eight or
        // more, indices 0 and 1 give the size and 6 and 7 the position; with exactly six, only 4
        // and 5 fill the position. Other counts leave the missing fields null, which readIntField
        // reports as absent.
        if (left == null || top == null || w == null || h == null) {
            List<Field> ints = new ArrayList<>();
            for (Field f : AbstractContainerScreen.class.getDeclaredFields()) {
                int mod = f.getModifiers();
                if (f.getType() != int.class || Modifier.isStatic(mod)) continue;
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
