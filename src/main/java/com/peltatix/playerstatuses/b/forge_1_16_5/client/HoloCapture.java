/*
 * Turns the local player's current screen into a HoloState.Projection on each capture call, and
 * supplies the geometry and ARGB rectangle drawing used for slot pings and banners. capture picks
 * a layout from the open container's class, or from the player's status when no container screen
 * is open. It encodes the interactive slot prefix as bytes, maps the cursor into 0..1 UV, and
 * reads furnace or output-slot extras. The static lastMouseDown and localPulseSeq carry over
 * between calls, so each press edge bumps the pulse counter, and resetPulse clears both. Container
 * screen fields are found once by reflection and reused by containerBounds, slotScreenCoords and
 * bannerGeometry, while the drawing helpers share a 4000 ms lifetime whose last 600 ms fade alpha
 * linearly to zero.
 */
package com.peltatix.playerstatuses.b.forge_1_16_5.client;

import com.peltatix.playerstatuses.Activity;
import com.peltatix.playerstatuses.HoloGeometry;
import com.peltatix.playerstatuses.HoloState;
import com.peltatix.playerstatuses.PlayerStatus;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.entity.player.ClientPlayerEntity;
import net.minecraft.client.gui.screen.Screen;
import net.minecraft.client.gui.screen.inventory.ContainerScreen;
import net.minecraft.inventory.container.AbstractFurnaceContainer;
import net.minecraft.inventory.container.ChestContainer;
import net.minecraft.inventory.container.Container;
import net.minecraft.inventory.container.EnchantmentContainer;
import net.minecraft.inventory.container.MerchantContainer;
import net.minecraft.inventory.container.PlayerContainer;
import net.minecraft.inventory.container.RepairContainer;
import net.minecraft.inventory.container.ShulkerBoxContainer;
import net.minecraft.inventory.container.Slot;
import net.minecraft.inventory.container.WorkbenchContainer;
import net.minecraft.item.ItemStack;
import net.minecraft.util.IIntArray;
import net.minecraft.util.text.ITextComponent;

/**
 * Builds the {@link HoloState.Projection} of the local player's open screen:
 * layout, slot states, cursor UV on the panel, click pulse counter and
 * layout-specific progress values.
 */
public final class HoloCapture {
    /**
     * Resolved once when the class loads. It is null when AbstractFurnaceContainer declares no
     * IIntArray-typed field, and then readFurnaceData returns zeros.
     */
    private static final Field FURNACE_DATA_FIELD = findFurnaceDataField();
    /**
     * Holds the four reflected position and size fields, any of which may be null. readIntField
     * turns a null into Integer.MIN_VALUE, so containerBounds can fall back.
     */
    private static final BoundsFields BOUNDS_FIELDS = resolveBoundsFields();
    /**
     * Mouse state seen on the previous capture call. A press counts only on the false-to-true
     * edge.
     */
    private static boolean lastMouseDown;
    /**
     * Pulse counter sent in every projection, kept to 16 bits, so after 65535 the next press wraps
     * it to 0.
     */
    private static int localPulseSeq;

    private HoloCapture() {
    }

    /** Clears transient pulse detection. */
    public static void resetPulse() {
        // After a reset, a button already held on the next capture counts as a new press, because
        // lastMouseDown starts out false.
        lastMouseDown = false;
        localPulseSeq = 0;
    }

    public static String heldGhostHint(ClientPlayerEntity player) {
        // Returns an empty string for a null player, or when the stack from func_184614_ca is null
        // or func_190926_b reports it empty. Otherwise the result of func_77658_a is passed
        // through HoloState.sanitizeDescId.
        if (player == null) {
            return "";
        }
        ItemStack held = player.func_184614_ca();
        if (held != null && !held.func_190926_b()) {
            return HoloState.sanitizeDescId(held.func_77973_b().func_77658_a());
        }
        return "";
    }

    public static HoloState.Projection capture(Minecraft mc, PlayerStatus own, boolean includeSlots) {
        // Edge detection compares against the previous call, so a press that begins and ends
        // between two calls is missed. This early return also leaves lastMouseDown unchanged.
        if (mc == null || mc.field_71439_g == null || own == null) {
            return HoloState.Projection.EMPTY;
        }
        Screen screen = ClientAccess.screen(mc);
        // The button only counts as down while some screen is open, and either of the two checks
        // on field_71417_B is enough.
        boolean mouseDown = screen != null && mc.field_71417_B != null
                && (mc.field_71417_B.func_198030_b() || mc.field_71417_B.func_198031_d());
        if (mouseDown && !lastMouseDown) {
            // Example: with seq 65535, a fresh press gives (65536 & 0xffff) = 0.
            localPulseSeq = (localPulseSeq + 1) & 0xffff;
        }
        lastMouseDown = mouseDown;
        if (screen instanceof ContainerScreen) {
            ContainerScreen<?> cs = (ContainerScreen<?>) screen;
            Container menu = cs.func_212873_a_();
            if (menu == null) {
                return HoloState.Projection.EMPTY;
            }
            // detectContainerLayout replaces a NONE from defaultFor with GENERIC_PANEL, but this
            // check still rejects any layout whose isNone is true.
            HoloState.LayoutKind layout = detectContainerLayout(menu, own);
            if (layout.isNone()) {
                return HoloState.Projection.EMPTY;
            }
            int[] bounds = containerBounds(cs);
            int maxSlot = HoloGeometry.maxInteractiveSlot(layout);
            // Clamps the slot count to the interactive prefix, to 54, and to the menu's size.
            // Example: maxSlot 26 on a 63-slot menu gives min(27, min(54, 63)) = 27, while maxSlot
            // -1 gives 0 and no slot bytes.
            int slotLimit = Math.min(Math.max(0, maxSlot + 1), Math.min(54, menu.field_75151_b.size()));
            byte[] slots;
            // Each byte holds an encodeSlotState code from 0 to 4. A null slot is encoded as the
            // empty stack, which gives 0.
            if (includeSlots && maxSlot >= 0 && slotLimit > 0) {
                slots = new byte[slotLimit];
                for (int i = 0; i < slotLimit; i++) {
                    Slot slot = menu.field_75151_b.get(i);
                    ItemStack stack = slot == null ? ItemStack.field_190927_a : slot.func_75211_c();
                    slots[i] = (byte) encodeSlotState(slot, stack);
                }
            } else {
                slots = new byte[0];
            }
            // Takes maxSlot, not slotLimit, so UV narrowing is the same whether or not
            // includeSlots is set.
            float[] uv = computeContainerCursorUv(mc, cs, menu, bounds, maxSlot);
            int progress = 0;
            int aux = 0;
            if (menu instanceof AbstractFurnaceContainer) {
                // Both values come back scaled to 0..255: progress is the cook fraction and aux is
                // the burn fraction.
                int[] furnace = readFurnaceData((AbstractFurnaceContainer) menu);
                progress = furnace[0];
                aux = furnace[1];
            } else if (layout == HoloState.LayoutKind.CRAFTING) {
                aux = hasItem(menu, 0) ? 1 : 0;
            } else if ((layout == HoloState.LayoutKind.ANVIL || layout == HoloState.LayoutKind.TRADING) && hasItem(menu, 2)) {
                aux = 1;
            }
            return new HoloState.Projection(layout, slots, uv[0], uv[1], localPulseSeq, progress, aux);
        }
        // With no container screen, or no screen at all, the layout comes only from the player's
        // status and no slot bytes are sent.
        HoloState.LayoutKind fallback = HoloState.LayoutKind.defaultFor(own);
        if (fallback.isNone()) {
            return HoloState.Projection.EMPTY;
        }
        // The centered UV is kept when there is no screen, no field_71417_B, or no func_228018_at_
        // result.
        float u = 0.5f;
        float v = 0.5f;
        if (screen != null && mc.field_71417_B != null && mc.func_228018_at_() != null) {
            // The raw coordinate is multiplied by screen width over func_198105_m and then divided
            // by screen width again, so u reduces to raw x over func_198105_m, clamped to 0..1.
            // For example, 480 over 960 gives 0.5. The Math.max(1, ...) terms keep zero sizes from
            // dividing by zero.
            double mx = mc.field_71417_B.func_198024_e() * Math.max(1, screen.field_230708_k_) / Math.max(1, mc.func_228018_at_().func_198105_m());
            double my = mc.field_71417_B.func_198026_f() * Math.max(1, screen.field_230709_l_) / Math.max(1, mc.func_228018_at_().func_198083_n());
            u = HoloState.clamp01((float) (mx / Math.max(1, screen.field_230708_k_)));
            v = HoloState.clamp01((float) (my / Math.max(1, screen.field_230709_l_)));
        }
        // aux flags a TYPING layout while the activity is COMMAND.
        int aux = fallback == HoloState.LayoutKind.TYPING && own.activity() == Activity.COMMAND ? 1 : 0;
        return new HoloState.Projection(fallback, new byte[0], u, v, localPulseSeq, 0, aux);
    }

    private static HoloState.LayoutKind detectContainerLayout(Container menu, PlayerStatus own) {
        // A menu of none of the listed classes takes its layout from the status, or GENERIC_PANEL
        // when the status gives NONE.
        if (menu instanceof PlayerContainer) {
            return HoloState.LayoutKind.INVENTORY;
        }
        if (menu instanceof ChestContainer) {
            // Split by total slot count: a 90-slot menu gives CONTAINER_54, and a 63-slot one
            // gives CONTAINER_27.
            return menu.field_75151_b.size() >= 80 ? HoloState.LayoutKind.CONTAINER_54 : HoloState.LayoutKind.CONTAINER_27;
        }
        if (menu instanceof ShulkerBoxContainer) {
            return HoloState.LayoutKind.CONTAINER_27;
        }
        if (menu instanceof WorkbenchContainer) {
            return HoloState.LayoutKind.CRAFTING;
        }
        if (menu instanceof AbstractFurnaceContainer) {
            return HoloState.LayoutKind.FURNACE;
        }
        if (menu instanceof EnchantmentContainer) {
            return HoloState.LayoutKind.ENCHANTING;
        }
        if (menu instanceof RepairContainer) {
            return HoloState.LayoutKind.ANVIL;
        }
        if (menu instanceof MerchantContainer) {
            return HoloState.LayoutKind.TRADING;
        }
        HoloState.LayoutKind fromStatus = HoloState.LayoutKind.defaultFor(own);
        return fromStatus.isNone() ? HoloState.LayoutKind.GENERIC_PANEL : fromStatus;
    }

    private static boolean hasItem(Container menu, int index) {
        // Bounds-checked, so an index past a short slot list yields false instead of throwing.
        if (index < 0 || index >= menu.field_75151_b.size()) {
            return false;
        }
        Slot slot = menu.field_75151_b.get(index);
        return slot != null && !slot.func_75211_c().func_190926_b();
    }

    /** 0 empty, 1 plain stackable item, 2 tool-like item, 3 enchanted, 4 full stack. */
    private static int encodeSlotState(Slot slot, ItemStack stack) {
        if (stack == null || stack.func_190926_b()) {
            return 0;
        }
        // Checks run in priority order: enchanted wins over a full stack, and a full stack wins
        // over the plain/tool split.
        if (stack.func_77948_v()) {
            return 3;
        }
        // Limit for the full-stack test is func_178170_b of the slot, or 64 when the slot is null.
        // A limit of 1 never counts as full.
        int maxStack = slot == null ? 64 : slot.func_178170_b(stack);
        // Example: 64 items in a slot with limit 64 give 4, while 10 of the same item fall through
        // to the checks below.
        if (stack.func_77985_e() && maxStack > 1 && stack.func_190916_E() >= maxStack) {
            return 4;
        }
        // Code 1 needs func_77984_f and func_77951_h false and func_77985_e true. Every other
        // non-empty stack falls through to 2.
        if (!stack.func_77984_f() && !stack.func_77951_h() && stack.func_77985_e()) {
            return 1;
        }
        return 2;
    }

    /**
     * Cursor UV on the panel from the container bounds, narrowed to the
     * bounding box of the interactive slots plus padding when there are at
     * least two of them. Falls back to the center if the mouse or window is
     * unavailable.
     */
    private static float[] computeContainerCursorUv(Minecraft mc, ContainerScreen<?> screen,
                                                    Container menu, int[] bounds, int maxInteractive) {
        if (mc.field_71417_B == null || mc.func_228018_at_() == null) {
            return new float[]{0.5f, 0.5f};
        }
        // mx and my are raw coordinates rescaled by screen size over func_198105_m and
        // func_198083_n, so they can be compared directly with bounds and slot offsets.
        double mx = mc.field_71417_B.func_198024_e() * Math.max(1, screen.field_230708_k_) / Math.max(1, mc.func_228018_at_().func_198105_m());
        double my = mc.field_71417_B.func_198026_f() * Math.max(1, screen.field_230709_l_) / Math.max(1, mc.func_228018_at_().func_198083_n());
        double x0 = bounds[0];
        double y0 = bounds[1];
        // A width and height of at least 1 keep the default rectangle non-degenerate.
        double x1 = x0 + Math.max(1, bounds[2]);
        double y1 = y0 + Math.max(1, bounds[3]);
        // Narrowing needs maxInteractive >= 1, meaning at least two slots in the prefix.
        if (maxInteractive >= 1 && !menu.field_75151_b.isEmpty()) {
            int limit = Math.min(maxInteractive + 1, menu.field_75151_b.size());
            int minSx = Integer.MAX_VALUE;
            int minSy = Integer.MAX_VALUE;
            int maxSx = Integer.MIN_VALUE;
            int maxSy = Integer.MIN_VALUE;
            int count = 0;
            for (int i = 0; i < limit; i++) {
                Slot slot = menu.field_75151_b.get(i);
                if (slot == null) {
                    continue;
                }
                minSx = Math.min(minSx, slot.field_75223_e);
                minSy = Math.min(minSy, slot.field_75221_f);
                // Each slot spans 16 pixels from its x/y, so the box extends to x+16 and y+16.
                maxSx = Math.max(maxSx, slot.field_75223_e + 16);
                maxSy = Math.max(maxSy, slot.field_75221_f + 16);
                count++;
            }
            // Example: slots at x 8..152 with bounds left 100 give x0 = 100+8-8 = 100 and x1 =
            // 100+168+8 = 276.
            if (count >= 2 && maxSx > minSx && maxSy > minSy) {
                x0 = bounds[0] + minSx - 8.0;
                y0 = bounds[1] + minSy - 8.0;
                x1 = bounds[0] + maxSx + 8.0;
                y1 = bounds[1] + maxSy + 8.0;
            }
        }
        // A cursor left of x0 gives a negative u, which is clamped to 0; a cursor past x1 clamps
        // to 1.
        float u = (float) ((mx - x0) / Math.max(1.0, x1 - x0));
        float v = (float) ((my - y0) / Math.max(1.0, y1 - y0));
        return new float[]{HoloState.clamp01(u), HoloState.clamp01(v)};
    }

    public static int[] containerBounds(ContainerScreen<?> screen) {
        // Returns {left, top, width, height}. A null screen gets a fixed 176x166 rectangle at the
        // origin.
        if (screen == null) {
            return new int[]{0, 0, 176, 166};
        }
        int width = readIntField(BOUNDS_FIELDS.imageWidth, screen);
        int height = readIntField(BOUNDS_FIELDS.imageHeight, screen);
        // A zero or negative size, including the MIN_VALUE from a failed read, is replaced by the
        // estimate from slot positions.
        if (width <= 0 || height <= 0) {
            int[] slotExtent = estimateSizeFromSlots(screen.func_212873_a_());
            if (width <= 0) {
                width = slotExtent[0];
            }
            if (height <= 0) {
                height = slotExtent[1];
            }
        }
        int left = readIntField(BOUNDS_FIELDS.leftPos, screen);
        int top = readIntField(BOUNDS_FIELDS.topPos, screen);
        // MIN_VALUE marks a missing or unreadable field, and the panel is then centered. Example:
        // screen width 320 and width 176 give left (320-176)/2 = 72.
        if (left == Integer.MIN_VALUE) {
            left = (screen.field_230708_k_ - width) / 2;
        }
        if (top == Integer.MIN_VALUE) {
            top = (screen.field_230709_l_ - height) / 2;
        }
        return new int[]{left, top, width, height};
    }

    /**
     * Real screen pixel of a projected interactive slot (hologram index →
     * container slot → bounds + slot.x/y), or {@code null} if the slot is
     * outside the interactive prefix.
     */
    public static int[] slotScreenCoords(ContainerScreen<?> screen, int holoSlotIndex) {
        if (screen == null || holoSlotIndex < 0) {
            return null;
        }
        Container menu = screen.func_212873_a_();
        if (menu == null || holoSlotIndex >= menu.field_75151_b.size()) {
            return null;
        }
        // Layout is detected with PlayerStatus.NONE, so for container classes not listed in
        // detectContainerLayout the result can differ from the layout capture picked using the
        // player's status.
        HoloState.LayoutKind layout = detectContainerLayout(menu, PlayerStatus.NONE);
        int limit = HoloGeometry.maxInteractiveSlot(layout);
        // An index equal to limit is accepted, because limit is the last interactive index rather
        // than a count.
        if (limit < 0 || holoSlotIndex > limit) {
            return null;
        }
        Slot slot = menu.field_75151_b.get(holoSlotIndex);
        if (slot == null) {
            return null;
        }
        int[] bounds = containerBounds(screen);
        return new int[]{bounds[0] + slot.field_75223_e, bounds[1] + slot.field_75221_f};
    }

    /**
     * Banner text for a received event: a knock message for AFK knocks,
     * otherwise the ping banner with the ghost item.
     */
    public static ITextComponent pingBannerComponent(Minecraft mc, HoloState.Event event) {
        String senderName = ClientSide.playerName(mc, event.sender());
        if (event.action() == HoloState.Action.KNOCK_AFK) {
            return StatusText.holoKnockReceived(senderName);
        }
        return StatusText.holoPingBanner(senderName, event.ghostItemDescId());
    }

    /**
     * Banner rect {x, y, w, h} centered above the container, clamped to the screen.
     */
    public static int[] bannerGeometry(ContainerScreen<?> screen, int textWidth) {
        int[] bounds = containerBounds(screen);
        // Width is at least 96, otherwise the text width plus 18 pixels of padding. Height is
        // fixed at 16.
        int w = Math.max(96, textWidth + 18);
        int h = 16;
        int centerX = bounds[0] + bounds[2] / 2;
        // The banner is centered on the container, then clamped to 4 pixels inside the screen. The
        // left clamp is applied last, so on a screen narrower than w+8 the banner starts at x 4.
        int x = Math.max(4, Math.min(screen.field_230708_k_ - w - 4, centerX - w / 2));
        // Sits 4 pixels above the container top, but never above y 4. Example: top 40 gives y
        // 40-16-4 = 20.
        int y = Math.max(4, bounds[1] - h - 4);
        return new int[]{x, y, w, h};
    }

    /**
     * Pulsing highlight over a slot at screen position (sx, sy): tint, 2px
     * frame, bright corner anchors and an initial ripple. accentRgb is
     * 0xRRGGBB; fades out over the last 600ms of the 4s lifetime.
     */
    public static void drawSlotPingRects(RectIntSink fill, int sx, int sy, int accentRgb, long ageMs) {
        // Nothing is drawn for an age outside 0..3999 ms.
        if (fill == null || ageMs < 0L || ageMs >= 4000L) {
            return;
        }
        float fade = 1.0f;
        long remain = 4000L - ageMs;
        // Fade example: age 3700 leaves 300 ms, giving fade 0.5.
        if (remain < 600L) {
            fade = Math.max(0.0f, remain / 600.0f);
        }
        // Shimmer swings between 0.3 and 1.0, with a period of about 2π/0.011 ≈ 571 ms.
        float shimmer = 0.65f + 0.35f * (float) Math.sin(ageMs * 0.011);
        // Faint fill over the slot.
        int tintA = HoloState.clampByte(Math.round(34f * fade * shimmer));
        // Frame around the slot.
        int ringA = HoloState.clampByte(Math.round(230f * fade * shimmer));
        // Corner anchors: brightened accent, not pulsed.
        int anchA = HoloState.clampByte(Math.round(255f * fade));
        // Alpha goes in the top byte, and the 0xffffff mask keeps any alpha bits in accentRgb out
        // of the result.
        int tint = (tintA << 24) | (accentRgb & 0xffffff);
        int ring = (ringA << 24) | (accentRgb & 0xffffff);
        int anchor = (anchA << 24) | brightenRgb(accentRgb);
        int x0 = sx;
        int y0 = sy;
        int x1 = sx + 16;
        int y1 = sy + 16;
        fill.fill(x0, y0, x1, y1, tint);
        int s = 2; // frame thickness
        // Four strips form a 2 px frame outside the 16x16 slot. The top and bottom strips span the
        // corners, so the side strips only cover y0..y1.
        fill.fill(x0 - s, y0 - s, x1 + s, y0, ring);
        fill.fill(x0 - s, y1, x1 + s, y1 + s, ring);
        fill.fill(x0 - s, y0, x0, y1, ring);
        fill.fill(x1, y0, x1 + s, y1, ring);
        int ex = 1; // anchors reach 1px beyond the frame
        // Each corner gets two strips forming an L. For example, the top-left strips cover
        // x0-3..x0+2 on the row above the frame and y0-3..y0+2 in the column left of it.
        fill.fill(x0 - s - ex, y0 - s - ex, x0 + s, y0 - s, anchor);
        fill.fill(x0 - s - ex, y0 - s - ex, x0 - s, y0 + s, anchor);
        fill.fill(x1 - s, y0 - s - ex, x1 + s + ex, y0 - s, anchor);
        fill.fill(x1 + s, y0 - s - ex, x1 + s + ex, y0 + s, anchor);
        fill.fill(x0 - s - ex, y1 + s, x0 + s, y1 + s + ex, anchor);
        fill.fill(x0 - s - ex, y1 - s, x0 - s, y1 + s + ex, anchor);
        fill.fill(x1 - s, y1 + s, x1 + s + ex, y1 + s + ex, anchor);
        fill.fill(x1 + s, y1 - s, x1 + s + ex, y1 + s + ex, anchor);
        // Ring ripple over the first 650ms, expanding out from the frame.
        if (ageMs < 650L) {
            // The ripple outline grows from 0 to 7 px beyond the frame while its alpha drops from
            // 190 to 0. Example: age 325 gives t 0.5, 4 px out (round of 3.5) and alpha 95.
            float t = ageMs / 650.0f;
            int pxx = Math.round(t * 7f);
            int rippleA = HoloState.clampByte(Math.round((1.0f - t) * 190f * fade));
            int rippleCol = (rippleA << 24) | (anchor & 0xffffff);
            int rx0 = x0 - s - pxx;
            int ry0 = y0 - s - pxx;
            int rx1 = x1 + s + pxx;
            int ry1 = y1 + s + pxx;
            // Four 1-pixel edges are drawn; the side strips skip the top and bottom rows already
            // covered by the horizontal strips.
            fill.fill(rx0, ry0, rx1, ry0 + 1, rippleCol);
            fill.fill(rx0, ry1 - 1, rx1, ry1, rippleCol);
            fill.fill(rx0, ry0 + 1, rx0 + 1, ry1 - 1, rippleCol);
            fill.fill(rx1 - 1, ry0 + 1, rx1, ry1 - 1, rippleCol);
        }
    }

    /**
     * Banner background with a 2px accent top line and a 1px border, faded by age.
     */
    public static void drawBannerBox(RectIntSink fill, int x, int y, int w, int h,
                                     int accentRgb, long ageMs) {
        // Uses the same age window and fade curve as drawSlotPingRects.
        if (fill == null || ageMs < 0L || ageMs >= 4000L) {
            return;
        }
        float fade = 1.0f;
        long remain = 4000L - ageMs;
        if (remain < 600L) {
            fade = Math.max(0.0f, remain / 600.0f);
        }
        int bgA = HoloState.clampByte(Math.round(216f * fade));
        int lineA = HoloState.clampByte(Math.round(235f * fade));
        int bg = (bgA << 24) | 0x10141d;
        int accent = (lineA << 24) | (accentRgb & 0xffffff);
        int border = HoloState.clampByte(Math.round(130f * fade)) << 24 | (accentRgb & 0xffffff);
        fill.fill(x, y, x + w, y + h, bg);
        fill.fill(x, y, x + w, y + 2, accent);                 // 2px accent top line.
        // The side borders start at y+2 to skip the two rows covered by the accent line, and there
        // is no top border.
        fill.fill(x, y + h - 1, x + w, y + h, border);         // 1px outline.
        fill.fill(x, y + 2, x + 1, y + h - 1, border);
        fill.fill(x + w - 1, y + 2, x + w, y + h - 1, border);
    }

    /**
     * Applies the age fade as alpha (never below 8) to a 24-bit color.
     */
    public static int fadeTextColor(int rgb, long ageMs) {
        // Age is not bounded here: a negative age gives remain over 4000 and full alpha, while an
        // age of 4000 or more gives fade 0 and the alpha floor of 8.
        long remain = 4000L - ageMs;
        float fade = remain < 600L ? Math.max(0.0f, remain / 600.0f) : 1.0f;
        int a = HoloState.clampByte(Math.round(255f * fade));
        return (Math.max(8, a) << 24) | (rgb & 0xffffff);
    }

    /**
     * Receives filled rectangles.
     */
    public interface RectIntSink {
        /**
         * argb carries alpha in bits 24..31, as built by the drawing helpers.
         */
        void fill(int x0, int y0, int x1, int y1, int argb);
    }

    private static int brightenRgb(int rgb) {
        // Adds 55 to each channel, capped at 255. For example, 0x2080FF becomes 0x57B7FF, and any
        // alpha bits of the input are dropped.
        int r = Math.min(255, ((rgb >>> 16) & 0xff) + 55);
        int g = Math.min(255, ((rgb >>> 8) & 0xff) + 55);
        int b = Math.min(255, (rgb & 0xff) + 55);
        return (r << 16) | (g << 8) | b;
    }

    private static int[] estimateSizeFromSlots(Container menu) {
        // The estimate is the largest slot x/y plus 18 and 7, never below 176x166. Example: max
        // slot x 152 and y 142 give 177 x 167.
        if (menu == null || menu.field_75151_b.isEmpty()) {
            return new int[]{176, 166};
        }
        int maxX = 0;
        int maxY = 0;
        for (int i = 0; i < menu.field_75151_b.size(); i++) {
            Slot slot = menu.field_75151_b.get(i);
            if (slot != null) {
                maxX = Math.max(maxX, slot.field_75223_e);
                maxY = Math.max(maxY, slot.field_75221_f);
            }
        }
        int w = Math.max(176, maxX + 18 + 7);
        int h = Math.max(166, maxY + 18 + 7);
        return new int[]{w, h};
    }

    private static int readIntField(Field field, Object target) {
        // Integer.MIN_VALUE is the shared unknown marker: containerBounds treats it as a missing
        // position and as a non-positive size.
        if (field == null || target == null) {
            return Integer.MIN_VALUE;
        }
        try {
            return field.getInt(target);
        } catch (ReflectiveOperationException ignored) {
            return Integer.MIN_VALUE;
        }
    }

    private static int[] readFurnaceData(AbstractFurnaceContainer menu) {
        if (FURNACE_DATA_FIELD == null || menu == null) {
            return new int[]{0, 0};
        }
        try {
            Object obj = FURNACE_DATA_FIELD.get(menu);
            if (!(obj instanceof IIntArray)) {
                return new int[]{0, 0};
            }
            IIntArray data = (IIntArray) obj;
            // At least four values are needed. Indices 0..3 are read as lit time, lit duration,
            // cook progress and cook total, each floored at 0.
            if (data.func_221478_a() < 4) {
                return new int[]{0, 0};
            }
            int litTime = Math.max(0, data.func_221476_a(0));
            int litDuration = Math.max(0, data.func_221476_a(1));
            int cookProgress = Math.max(0, data.func_221476_a(2));
            int cookTotal = Math.max(0, data.func_221476_a(3));
            // Both results are scaled to 0..255. Example: cook progress 100 of 200 gives 128
            // (127.5 rounded). burn is 180 when lit time is positive but lit duration is 0.
            int progress = cookTotal > 0 ? HoloState.clampByte(Math.round(cookProgress * 255.0f / cookTotal)) : 0;
            int burn = litDuration > 0 ? HoloState.clampByte(Math.round(litTime * 255.0f / litDuration)) : (litTime > 0 ? 180 : 0);
            return new int[]{progress, burn};
        } catch (ReflectiveOperationException ignored) {
            return new int[]{0, 0};
        }
    }

    private static Field findFurnaceDataField() {
        // Takes the first declared field whose type is IIntArray or a subtype, and makes it
        // accessible.
        for (Field f : AbstractFurnaceContainer.class.getDeclaredFields()) {
            if (IIntArray.class.isAssignableFrom(f.getType())) {
                f.setAccessible(true);
                return f;
            }
        }
        return null;
    }

    /**
     * Any of the four fields may be null when neither lookup in resolveBoundsFields found it.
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
        // Walks from ContainerScreen up to, but not including, Screen, taking the first non-static
        // int field with each of the four names. Subclass fields are therefore found before
        // superclass ones.
        for (Class<?> cls = ContainerScreen.class; cls != null && cls != Screen.class; cls = cls.getSuperclass()) {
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
        if (left == null || top == null || w == null || h == null) {
            // Fall back to the declaration order of the non-final instance int fields.
            List<Field> ints = new ArrayList<>();
            for (Field f : ContainerScreen.class.getDeclaredFields()) {
                int mod = f.getModifiers();
                if (f.getType() != int.class || Modifier.isStatic(mod)) {
                    continue;
                }
                // Private and package-private fields are skipped before counting, so the indices
                // below refer to this filtered list.
                if (!Modifier.isProtected(mod) && !Modifier.isPublic(mod)) {
                    continue;
                }
                if (Modifier.isFinal(mod)) {
                    continue;
                }
                f.setAccessible(true);
                ints.add(f);
            }
            // With eight or more such fields, indices 0 and 1 become width and height, and 6 and 7
            // become left and top. With exactly six, only left and top are filled, from indices 4
            // and 5. Any other count leaves the missing fields null.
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
