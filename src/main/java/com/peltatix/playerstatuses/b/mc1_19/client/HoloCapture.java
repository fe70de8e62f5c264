/*
 * Builds the compact hologram projection of what the local player is doing in a screen, and draws
 * the ping highlights for it. capture picks a layout from the open menu or from the player's
 * status, encodes one byte per interactive slot, maps the mouse to a 0–1 cursor, and adds a
 * progress and an aux value. containerBounds supplies the panel rectangle that the cursor mapping,
 * slot coordinates and banner placement all share. The panel fields and the furnace data field are
 * found by reflection once, at class initialization. capture keeps static press-edge and
 * pulse-counter state, so calls must come from one thread, and resetPulse restarts that state.
 */
package com.peltatix.playerstatuses.b.mc1_19.client;

import com.peltatix.playerstatuses.Activity;
import com.peltatix.playerstatuses.HoloGeometry;
import com.peltatix.playerstatuses.HoloState;
import com.peltatix.playerstatuses.HoloState.LayoutKind;
import com.peltatix.playerstatuses.PlayerStatus;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_1703;
import net.minecraft.class_1706;
import net.minecraft.class_1707;
import net.minecraft.class_1714;
import net.minecraft.class_1718;
import net.minecraft.class_1720;
import net.minecraft.class_1723;
import net.minecraft.class_1728;
import net.minecraft.class_1733;
import net.minecraft.class_1735;
import net.minecraft.class_1799;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_3913;
import net.minecraft.class_437;
import net.minecraft.class_465;
import net.minecraft.class_746;

/**
 * Client-side capture of the cursor and slot projection for the hologram.
 * It reads client screen and mouse state, so it belongs on the render thread.
 * Reflective lookups are best-effort: a failure degrades to a neutral projection
 * or default geometry instead of throwing.
 */
public final class HoloCapture {
    /**
     * Not instantiable; every member is static.
     */
    private HoloCapture() {
    }

    /**
     * Receives each rectangle the draw methods emit, as two opposite corners and an ARGB color
     * whose alpha byte the callers compute from the fade.
     */
    public interface RectIntSink {
        void fill(int x1, int y1, int x2, int y2, int color);
    }

    /**
     * Whether the previous capture saw the mouse pressed. A press counts only on the change from
     * false to true, so holding the button across frames advances the pulse once.
     */
    private static boolean lastMouseDown;
    /**
     * Pulse counter sent with every projection. It stays within 16 bits, so 65535 advances to 0.
     */
    private static int localPulseSeq;

    // Resolved once: exact field names first, then a positional fallback.
    private static final BoundsFields BOUNDS_FIELDS = resolveBoundsFields();

    /**
     * Holds the four reflected panel fields. Any of them may be null, and readIntField turns a
     * null field into Integer.MIN_VALUE.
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
     * Looks up {@code leftPos/topPos/imageWidth/imageHeight} by exact name. When any of
     * them is missing, the container screen's own mutable, non-final, protected or public
     * int fields are taken in declaration order: with at least eight of them, indices 0/1
     * fill the size and 6/7 the position; with exactly six, indices 4/5 fill the position.
     * Fields still unresolved stay null and {@link #readIntField} reports them as missing.
     */
    private static BoundsFields resolveBoundsFields() {
        Field left = null;
        Field top = null;
        Field w = null;
        Field h = null;

        // Walk from the container screen up to (excluding) the base screen class.
        for (Class<?> cls = class_465.class; cls != null && cls != class_437.class; cls = cls.getSuperclass()) {
            for (Field candidate : cls.getDeclaredFields()) {
                // Only instance int fields can hold per-screen panel geometry, so static fields
                // and other types are skipped.
                if (candidate.getType() != int.class || Modifier.isStatic(candidate.getModifiers())) {
                    continue;
                }
                String name = candidate.getName();
                // The null checks keep the first match, which is the one declared closest to
                // class_465 because the walk starts there.
                if ("leftPos".equals(name) && left == null) {
                    candidate.setAccessible(true);
                    left = candidate;
                } else if ("topPos".equals(name) && top == null) {
                    candidate.setAccessible(true);
                    top = candidate;
                } else if ("imageWidth".equals(name) && w == null) {
                    candidate.setAccessible(true);
                    w = candidate;
                } else if ("imageHeight".equals(name) && h == null) {
                    candidate.setAccessible(true);
                    h = candidate;
                }
            }
        }

        if (left == null || top == null || w == null || h == null) {
            // Positional fallback over the container screen's own declared fields; only
            // the fields not already found by name are filled in.
            List<Field> ints = new ArrayList<>();
            // The fallback reads only class_465's own fields, not its superclasses', so the
            // indices below count from the first qualifying field declared there.
            for (Field candidate : class_465.class.getDeclaredFields()) {
                int mod = candidate.getModifiers();
                if (candidate.getType() == int.class && !Modifier.isStatic(mod)
                        && (Modifier.isProtected(mod) || Modifier.isPublic(mod)) && !Modifier.isFinal(mod)) {
                    candidate.setAccessible(true);
                    ints.add(candidate);
                }
            }
            // With eight or more candidates, for example ten, indices 0 and 1 become width and
            // height and indices 6 and 7 become left and top. Only a count of exactly six is also
            // handled.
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
        // Some fields may still be null; containerBounds handles each one through readIntField.
        return new BoundsFields(left, top, w, h);
    }

    /** Clears the mouse-press edge state and the local pulse counter. */
    public static void resetPulse() {
        lastMouseDown = false;
        localPulseSeq = 0;
    }

    /**
     * Sanitized description id of the main-hand item, or an empty string when there is
     * no player or nothing is held.
     */
    public static String heldGhostHint(class_746 player) {
        if (player == null) {
            return "";
        }
        class_1799 held = player.method_6047();
        if (held == null || held.method_7960()) {
            return "";
        }
        return HoloState.sanitizeDescId(held.method_7909().method_7876());
    }

    /**
     * Builds the projection for the player's current state. A new mouse press while a
     * screen is open advances the pulse counter. With a container open, the interactive
     * slots are encoded (when requested) along with menu-specific readouts: furnace
     * cook/burn progress, or whether the crafting, anvil or trading result slot holds an
     * item. Without a container, the layout falls back to the one derived from the status.
     */
    public static HoloState.Projection capture(class_310 mc, PlayerStatus own, boolean includeSlots) {
        // With no client, player or status there is nothing to project, so the shared empty
        // projection is returned before any pulse state changes.
        if (mc == null || mc.field_1724 == null || own == null) {
            return HoloState.Projection.EMPTY;
        }
        class_437 screen = ClientAccess.screen(mc);
        // A press counts only while a screen is open. With no screen, mouseDown is false, which
        // re-arms the edge detector.
        boolean mouseDown = screen != null && mc.field_1729 != null
                && (mc.field_1729.method_1608() || mc.field_1729.method_1609());
        if (mouseDown && !lastMouseDown) {
            // Masking with 0xFFFF wraps the counter, so 65535 + 1 becomes 0.
            localPulseSeq = (localPulseSeq + 1) & 0xFFFF;
        }
        // Updated on every call that gets this far, including those that return an empty
        // projection below, so the next press is judged against this frame.
        lastMouseDown = mouseDown;

        if (screen instanceof class_465<?> containerScreen) {
            class_1703 menu = containerScreen.method_17577();
            if (menu == null) {
                return HoloState.Projection.EMPTY;
            }
            LayoutKind layout = detectContainerLayout(menu, own);
            if (layout.isNone()) {
                return HoloState.Projection.EMPTY;
            }

            int[] bounds = containerBounds(containerScreen);
            int maxSlot = HoloGeometry.maxInteractiveSlot(layout);
            // Caps the slot count by three limits: the layout's highest interactive index plus
            // one, the menu's slot count, and 54. For example, maxSlot 35 with a 46-slot menu
            // gives min(36, min(54, 46)) = 36, and a negative maxSlot gives 0.
            int slotLimit = Math.min(Math.max(0, maxSlot + 1), Math.min(54, menu.field_7761.size()));

            byte[] slots;
            if (!includeSlots || maxSlot < 0 || slotLimit <= 0) {
                // Slots not requested or nothing interactive to encode.
                slots = new byte[0];
            } else {
                slots = new byte[slotLimit];
                for (int i = 0; i < slotLimit; i++) {
                    // Slots are read by menu index, so byte i of the projection always describes
                    // menu slot i.
                    class_1735 slot = (class_1735) menu.field_7761.get(i);
                    // A null slot is encoded from class_1799.field_8037 with a null slot, so
                    // encodeSlotState uses its limit of 64 for it.
                    class_1799 stack = slot == null ? class_1799.field_8037 : slot.method_7677();
                    slots[i] = (byte) encodeSlotState(slot, stack);
                }
            }

            // The cursor is computed even when slots are omitted, so the projection still carries
            // the pointer position.
            float[] uv = computeContainerCursorUv(mc, containerScreen, menu, bounds, maxSlot);
            int progress = 0;
            int aux = 0;
            // Only one readout applies. progress stays 0 outside the class_1720 branch, and for
            // the result-slot checks aux is a 0/1 flag.
            if (menu instanceof class_1720 furnace) {
                int[] bars = readFurnaceData(furnace);
                progress = bars[0];
                aux = bars[1];
            } else if (layout == LayoutKind.CRAFTING) {
                aux = hasItem(menu, 0) ? 1 : 0;
            } else if (layout == LayoutKind.ANVIL || layout == LayoutKind.TRADING) {
                aux = hasItem(menu, 2) ? 1 : 0;
            }
            return new HoloState.Projection(layout, slots, uv[0], uv[1], localPulseSeq, progress, aux);
        }

        // Without a container screen, the layout comes from the status alone and no slot bytes are
        // sent.
        LayoutKind fallback = LayoutKind.defaultFor(own);
        if (fallback.isNone()) {
            return HoloState.Projection.EMPTY;
        }
        // The centre, 0.5 and 0.5, is used when no screen is open or when the mouse or window is
        // unavailable.
        float u = 0.5F;
        float v = 0.5F;
        if (screen != null && mc.field_1729 != null && mc.method_22683() != null) {
            // Scales the raw mouse position from window pixels to GUI units. For example, 960 on a
            // 1920-wide window with a 480-wide screen gives 240, and the Math.max(1, …) guards
            // stop a zero size from dividing by zero.
            double mx = mc.field_1729.method_1603() * Math.max(1, screen.field_22789)
                    / Math.max(1, mc.method_22683().method_4480());
            double my = mc.field_1729.method_1604() * Math.max(1, screen.field_22790)
                    / Math.max(1, mc.method_22683().method_4507());
            // Dividing by the same GUI width gives a fraction of the whole screen, so 240 of 480
            // yields u = 0.5. clamp01 keeps a pointer outside the window within 0–1.
            u = HoloState.clamp01((float) (mx / Math.max(1, screen.field_22789)));
            v = HoloState.clamp01((float) (my / Math.max(1, screen.field_22790)));
        }
        // aux is 1 only for the TYPING layout while the activity is COMMAND, which marks command
        // entry apart from other typing.
        int aux = fallback == LayoutKind.TYPING && own.activity() == Activity.COMMAND ? 1 : 0;
        return new HoloState.Projection(fallback, new byte[0], u, v, localPulseSeq, 0, aux);
    }

    /**
     * Maps the menu to a layout by its concrete type, checked in a fixed order so the first match
     * wins. A menu of none of these types takes the status-derived layout, or GENERIC_PANEL when
     * that layout is None.
     */
    private static LayoutKind detectContainerLayout(class_1703 menu, PlayerStatus own) {
        if (menu instanceof class_1723) {
            return LayoutKind.INVENTORY;
        }
        if (menu instanceof class_1707) {
            // A menu with 80 or more slots, such as 90, counts as CONTAINER_54. A smaller one,
            // such as 63, counts as CONTAINER_27.
            return menu.field_7761.size() >= 80 ? LayoutKind.CONTAINER_54 : LayoutKind.CONTAINER_27;
        }
        if (menu instanceof class_1733) {
            return LayoutKind.CONTAINER_27;
        }
        if (menu instanceof class_1714) {
            return LayoutKind.CRAFTING;
        }
        if (menu instanceof class_1720) {
            return LayoutKind.FURNACE;
        }
        if (menu instanceof class_1718) {
            return LayoutKind.ENCHANTING;
        }
        if (menu instanceof class_1706) {
            return LayoutKind.ANVIL;
        }
        if (menu instanceof class_1728) {
            return LayoutKind.TRADING;
        }
        LayoutKind fromStatus = LayoutKind.defaultFor(own);
        return fromStatus.isNone() ? LayoutKind.GENERIC_PANEL : fromStatus;
    }

    /**
     * The bounds check makes an index beyond a short menu report no item instead of throwing; a
     * null slot also counts as empty.
     */
    private static boolean hasItem(class_1703 menu, int index) {
        if (index < 0 || index >= menu.field_7761.size()) {
            return false;
        }
        class_1735 s = (class_1735) menu.field_7761.get(index);
        return s != null && !s.method_7677().method_7960();
    }

    /**
     * One byte per projected slot: 0 = empty, 3 = stack matching the first flag check,
     * 4 = stackable stack filled to its slot's limit, 1 = plain stackable item,
     * 2 = any other item. Names and exact counts are not part of the projection.
     */
    private static int encodeSlotState(class_1735 slot, class_1799 stack) {
        if (stack == null || stack.method_7960()) {
            return 0;
        }
        // Checked first, so a stack passing this test is reported as 3 even when it would also
        // qualify as full.
        if (stack.method_7942()) {
            return 3;
        }
        // A null slot falls back to a limit of 64; otherwise the slot sets the limit for this
        // stack.
        int maxStack = slot == null ? 64 : slot.method_7676(stack);
        // Requires a limit above 1, so a limit of 1 never yields 4 and such a stack falls through
        // to 1 or 2.
        if (stack.method_7946() && maxStack > 1 && stack.method_7947() >= maxStack) {
            return 4;
        }
        if (!stack.method_7963() && !stack.method_7986() && stack.method_7946()) {
            return 1;
        }
        return 2;
    }

    /**
     * Returns the cursor as [u, v] inside the panel, or inside the box around the interactive
     * slots when that box exists. Both values are clamped to 0–1 and default to the centre without
     * a mouse or window.
     */
    private static float[] computeContainerCursorUv(class_310 mc, class_465<?> screen,
            class_1703 menu, int[] bounds, int maxInteractive) {
        if (mc.field_1729 == null || mc.method_22683() == null) {
            return new float[]{0.5F, 0.5F};
        }
        double mx = mc.field_1729.method_1603() * Math.max(1, screen.field_22789)
                / Math.max(1, mc.method_22683().method_4480());
        double my = mc.field_1729.method_1604() * Math.max(1, screen.field_22790)
                / Math.max(1, mc.method_22683().method_4507());

        // The default frame is the whole panel from containerBounds. A non-positive width or
        // height is widened to 1 so the division below stays finite.
        double x0 = bounds[0];
        double y0 = bounds[1];
        double x1 = x0 + Math.max(1, bounds[2]);
        double y1 = y0 + Math.max(1, bounds[3]);
        if (maxInteractive >= 1 && !menu.field_7761.isEmpty()) {
            // Map against the box around the projected slots (with an 8px margin)
            // instead of the whole panel, when at least two slots span a real area.
            int limit = Math.min(maxInteractive + 1, menu.field_7761.size());
            int minSx = Integer.MAX_VALUE;
            int minSy = Integer.MAX_VALUE;
            int maxSx = Integer.MIN_VALUE;
            int maxSy = Integer.MIN_VALUE;
            int count = 0;
            for (int i = 0; i < limit; i++) {
                class_1735 slot = (class_1735) menu.field_7761.get(i);
                if (slot == null) {
                    continue;
                }
                minSx = Math.min(minSx, slot.field_7873);
                minSy = Math.min(minSy, slot.field_7872);
                // Each slot covers 16 GUI pixels from its corner, so the box's far edges add 16.
                maxSx = Math.max(maxSx, slot.field_7873 + 16);
                maxSy = Math.max(maxSy, slot.field_7872 + 16);
                count++;
            }
            // Needs two slots and a non-empty span. For slots at x 8 and 152, the box runs from
            // left + 0 to left + 176 once the 8px margins are added.
            if (count >= 2 && maxSx > minSx && maxSy > minSy) {
                x0 = bounds[0] + minSx - 8.0;
                y0 = bounds[1] + minSy - 8.0;
                x1 = bounds[0] + maxSx + 8.0;
                y1 = bounds[1] + maxSy + 8.0;
            }
        }
        // u is the pointer's share of the frame width. With the frame at x 100 to 276 and the
        // pointer at 188, u = 88 / 176 = 0.5.
        float u = HoloState.clamp01((float) ((mx - x0) / Math.max(1.0, x1 - x0)));
        float v = HoloState.clamp01((float) ((my - y0) / Math.max(1.0, y1 - y0)));
        return new float[]{u, v};
    }

    /**
     * Derives a container screen's origin and panel size as {@code [left, top, width, height]}.
     * Prefers the screen's own {@code leftPos/topPos/imageWidth/imageHeight}; a missing or
     * non-positive size falls back to an estimate from the menu's slots, and a missing
     * position falls back to centering the panel on the screen.
     */
    public static int[] containerBounds(class_465<?> screen) {
        if (screen == null) {
            // A null screen gets a fixed 176×166 panel at the origin.
            return new int[]{0, 0, 176, 166};
        }
        int width = readIntField(BOUNDS_FIELDS.imageWidth, screen);
        int height = readIntField(BOUNDS_FIELDS.imageHeight, screen);
        // Also reached when a size field is unresolved, since readIntField then returns
        // Integer.MIN_VALUE, which is not positive.
        if (width <= 0 || height <= 0) {
            int[] slotExtent = estimateSizeFromSlots(screen.method_17577());
            if (width <= 0) {
                width = slotExtent[0];
            }
            if (height <= 0) {
                height = slotExtent[1];
            }
        }
        int left = readIntField(BOUNDS_FIELDS.leftPos, screen);
        int top = readIntField(BOUNDS_FIELDS.topPos, screen);
        // Integer.MIN_VALUE is the only not-found marker, so a resolved position of any other
        // value, even a negative one, is kept.
        if (left == Integer.MIN_VALUE) {
            // Centres the panel: a 480-wide screen with a 176-wide panel gives left = 152.
            left = (screen.field_22789 - width) / 2;
        }
        if (top == Integer.MIN_VALUE) {
            top = (screen.field_22790 - height) / 2;
        }
        return new int[]{left, top, width, height};
    }

    /**
     * Screen-space top-left corner of a projected slot, or {@code null} when the index
     * is not an interactive slot of the open menu.
     */
    public static int[] slotScreenCoords(class_465<?> screen, int holoSlotIndex) {
        if (screen == null || holoSlotIndex < 0) {
            return null;
        }
        class_1703 menu = screen.method_17577();
        if (menu == null || holoSlotIndex >= menu.field_7761.size()) {
            return null;
        }
        // Uses PlayerStatus.NONE, so for known menu types the result depends only on the menu
        // type. For other menus it is whatever defaultFor gives for NONE, or GENERIC_PANEL.
        LayoutKind layout = detectContainerLayout(menu, PlayerStatus.NONE);
        int limit = HoloGeometry.maxInteractiveSlot(layout);
        // Uses the same interactive limit as capture, so only indices that capture could have
        // encoded resolve to coordinates.
        if (limit < 0 || holoSlotIndex > limit) {
            return null;
        }
        class_1735 slot = (class_1735) menu.field_7761.get(holoSlotIndex);
        if (slot == null) {
            return null;
        }
        int[] bounds = containerBounds(screen);
        // Slot positions are relative to the panel origin, so adding left and top gives screen
        // coordinates.
        return new int[]{bounds[0] + slot.field_7873, bounds[1] + slot.field_7872};
    }

    /** Reception banner line, built from the sender's display name. */
    public static class_2561 pingBannerComponent(class_310 mc, HoloState.Event event) {
        String senderName = ClientSide.playerName(mc, event.sender());
        // KNOCK_AFK events get their own line with no item. Every other action shows the sender
        // together with the ghost item id.
        if (event.action() == HoloState.Action.KNOCK_AFK) {
            return StatusText.holoKnockReceived(senderName);
        }
        return StatusText.holoPingBanner(senderName, event.ghostItemDescId());
    }

    /**
     * Centered banner rectangle above a container panel:
     * {@code [x, y, width, height]} in GUI coordinates.
     */
    public static int[] bannerGeometry(class_465<?> screen, int textWidth) {
        int[] bounds = containerBounds(screen);
        // Width is the text plus 18 pixels, with a minimum of 96, so text 100 wide gives 118.
        int w = Math.max(96, textWidth + 18);
        int h = 16;
        int centerX = bounds[0] + bounds[2] / 2;
        // Centred over the panel, then kept at least 4 pixels from the right edge and finally from
        // the left. For example, panel left 100, width 176 and w 118 give x = 188 - 59 = 129; on a
        // screen too narrow for the banner, the left limit of 4 wins.
        int x = Math.max(4, Math.min(screen.field_22789 - w - 4, centerX - w / 2));
        // Sits 4 pixels above the panel's top edge, but never above y = 4.
        int y = Math.max(4, bounds[1] - h - 4);
        return new int[]{x, y, w, h};
    }

    /**
     * Draws the slot ping during its 4 s lifetime: an accent-colored cell tint, a pulsing
     * ring, brighter corner brackets and, in the first 650 ms, an expanding ripple.
     * Everything fades out over the final 600 ms.
     */
    public static void drawSlotPingRects(RectIntSink sink, int sx, int sy, int accentRgb, long ageMs) {
        // Nothing is drawn outside 0 ≤ ageMs < 4000, so a caller can keep calling after the ping
        // expires.
        if (sink == null || ageMs < 0L || ageMs >= 4000L) {
            return;
        }
        float fade = 1.0F;
        long remain = 4000L - ageMs;
        if (remain < 600L) {
            // Linear fade over the last 600 ms: at ageMs 3700, remain is 300 and fade is 0.5.
            fade = Math.max(0.0F, remain / 600.0F);
        }
        // The pulse swings between 0.3 and 1.0, with a period of about 571 ms (2π / 0.011).
        float pulse = 0.65F + 0.35F * (float) Math.sin(ageMs * 0.011);
        int tintAlpha = HoloState.clampByte(Math.round(34.0F * fade * pulse));
        int ringAlpha = HoloState.clampByte(Math.round(230.0F * fade * pulse));
        // The corner brackets ignore the pulse and only fade.
        int cornerAlpha = HoloState.clampByte(Math.round(255.0F * fade));
        // The alpha byte of accentRgb is dropped and replaced by the computed alpha.
        int tint = (tintAlpha << 24) | (accentRgb & 0x00FFFFFF);
        int ring = (ringAlpha << 24) | (accentRgb & 0x00FFFFFF);
        int bright = (cornerAlpha << 24) | brightenRgb(accentRgb);
        // Filled tint over the 16px cell.
        sink.fill(sx, sy, sx + 16, sy + 16, tint);
        // 2px ring around the cell.
        sink.fill(sx - 2, sy - 2, sx + 18, sy, ring);
        sink.fill(sx - 2, sy + 16, sx + 18, sy + 18, ring);
        sink.fill(sx - 2, sy, sx, sy + 16, ring);
        sink.fill(sx + 16, sy, sx + 18, sy + 16, ring);
        // Brighter corner brackets.
        sink.fill(sx - 3, sy - 3, sx + 2, sy - 2, bright);
        sink.fill(sx - 3, sy - 3, sx - 2, sy + 2, bright);
        sink.fill(sx + 14, sy - 3, sx + 19, sy - 2, bright);
        sink.fill(sx + 18, sy - 3, sx + 19, sy + 2, bright);
        sink.fill(sx - 3, sy + 18, sx + 2, sy + 19, bright);
        sink.fill(sx - 3, sy + 14, sx - 2, sy + 19, bright);
        sink.fill(sx + 14, sy + 18, sx + 19, sy + 19, bright);
        sink.fill(sx + 18, sy + 14, sx + 19, sy + 19, bright);
        // One-shot expanding ripple right after the ping lands.
        if (ageMs < 650L) {
            float t = ageMs / 650.0F;
            // At ageMs 325, t is 0.5, so the ring grows by round(3.5) = 4 pixels on each side and
            // its alpha is round(0.5 × 190) = 95 before the fade.
            int expand = Math.round(t * 7.0F);
            int rAlpha = HoloState.clampByte(Math.round((1.0F - t) * 190.0F * fade));
            int ripple = (rAlpha << 24) | (brightenRgb(accentRgb) & 0x00FFFFFF);
            int rx0 = sx - 2 - expand;
            int ry0 = sy - 2 - expand;
            int rx1 = sx + 18 + expand;
            int ry1 = sy + 18 + expand;
            // Four 1px strips form a hollow square. The side strips skip the top and bottom rows,
            // so each corner pixel is drawn once.
            sink.fill(rx0, ry0, rx1, ry0 + 1, ripple);
            sink.fill(rx0, ry1 - 1, rx1, ry1, ripple);
            sink.fill(rx0, ry0 + 1, rx0 + 1, ry1 - 1, ripple);
            sink.fill(rx1 - 1, ry0 + 1, rx1, ry1 - 1, ripple);
        }
    }

    /** Draws the banner panel with an accent top edge during the 4 s lifetime. */
    public static void drawBannerBox(RectIntSink sink, int x, int y, int w, int h, int accentRgb, long ageMs) {
        if (sink == null || ageMs < 0L || ageMs >= 4000L) {
            return;
        }
        float fade = 1.0F;
        long remain = 4000L - ageMs;
        if (remain < 600L) {
            fade = Math.max(0.0F, remain / 600.0F);
        }
        // Uses the same fade curve as the slot ping. The background color is fixed and only its
        // alpha fades.
        int bg = (HoloState.clampByte(Math.round(216.0F * fade)) << 24) | 0x10141D;
        int accent = (HoloState.clampByte(Math.round(235.0F * fade)) << 24) | (accentRgb & 0x00FFFFFF);
        int border = (HoloState.clampByte(Math.round(130.0F * fade)) << 24) | (accentRgb & 0x00FFFFFF);
        sink.fill(x, y, x + w, y + h, bg);
        // A 2px accent strip runs along the top. The 1px border covers the bottom and sides,
        // starting below the accent strip.
        sink.fill(x, y, x + w, y + 2, accent);
        sink.fill(x, y + h - 1, x + w, y + h, border);
        sink.fill(x, y + 2, x + 1, y + h - 1, border);
        sink.fill(x + w - 1, y + 2, x + w, y + h - 1, border);
    }

    /** Fades a text color's alpha over the final 600 ms of the 4 s highlight window. */
    public static int fadeTextColor(int rgb, long ageMs) {
        long remain = 4000L - ageMs;
        float fade = remain < 600L ? Math.max(0.0F, remain / 600.0F) : 1.0F;
        // Alpha never drops below 8. At or past 4000 ms, where fade is 0, the color keeps alpha 8,
        // and a negative age gives full alpha.
        int a = Math.max(8, HoloState.clampByte(Math.round(255.0F * fade)));
        return (a << 24) | (rgb & 0x00FFFFFF);
    }

    /**
     * Adds 55 to each channel, caps each at 255 and drops alpha, so 0xFF8000 becomes 0xFFB737.
     */
    private static int brightenRgb(int rgb) {
        int r = Math.min(255, (rgb >>> 16 & 0xFF) + 55);
        int g = Math.min(255, (rgb >>> 8 & 0xFF) + 55);
        int b = Math.min(255, (rgb & 0xFF) + 55);
        return (r << 16) | (g << 8) | b;
    }

    private static int[] estimateSizeFromSlots(class_1703 menu) {
        if (menu == null || menu.field_7761.isEmpty()) {
            return new int[]{176, 166};
        }
        int maxX = 0;
        int maxY = 0;
        for (int i = 0; i < menu.field_7761.size(); i++) {
            class_1735 slot = (class_1735) menu.field_7761.get(i);
            if (slot == null) {
                continue;
            }
            maxX = Math.max(maxX, slot.field_7873);
            maxY = Math.max(maxY, slot.field_7872);
        }
        // Furthest slot corner plus 18 for the slot and 7 of margin, never below 176×166. A
        // farthest slot at x 152 gives a width of 177.
        int w = Math.max(176, maxX + 18 + 7);
        int h = Math.max(166, maxY + 18 + 7);
        return new int[]{w, h};
    }

    /**
     * Returns Integer.MIN_VALUE for a null field or target or when the read throws; callers treat
     * that value as not found.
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
     * Resolved once at class initialization. It is null when class_1720 declares no
     * class_3913-typed field, and readFurnaceData then returns zeros.
     */
    private static final Field FURNACE_DATA_FIELD = findFurnaceDataField();

    /**
     * Reads the furnace's property data (lit time, lit duration, cook progress, cook total
     * at indices 0–3) and returns {@code [progress, burn]} scaled to 0–255. Missing or
     * short data yields {@code [0, 0]}.
     */
    private static int[] readFurnaceData(class_1720 menu) {
        if (FURNACE_DATA_FIELD == null || menu == null) {
            return new int[]{0, 0};
        }
        try {
            Object holder = FURNACE_DATA_FIELD.get(menu);
            if (!(holder instanceof class_3913 data) || data.method_17389() < 4) {
                return new int[]{0, 0};
            }
            int litTime = Math.max(0, data.method_17390(0));
            int litDuration = Math.max(0, data.method_17390(1));
            int cookProgress = Math.max(0, data.method_17390(2));
            int cookTotal = Math.max(0, data.method_17390(3));
            // Scaled to 0–255: cook progress 100 of 200 gives round(127.5) = 128.
            int progress = cookTotal > 0 ? HoloState.clampByte(Math.round(cookProgress * 255.0F / cookTotal)) : 0;
            // With no lit duration but a positive lit time, burn is a fixed 180; with neither, it
            // is 0.
            int burn = litDuration > 0 ? HoloState.clampByte(Math.round(litTime * 255.0F / litDuration))
                    : (litTime > 0 ? 180 : 0);
            return new int[]{progress, burn};
        } catch (ReflectiveOperationException ignored) {
            return new int[]{0, 0};
        }
    }

    /**
     * Takes the first declared field whose type is class_3913 or a subtype of it. Fields of
     * superclasses are not searched.
     */
    private static Field findFurnaceDataField() {
        for (Field candidate : class_1720.class.getDeclaredFields()) {
            if (class_3913.class.isAssignableFrom(candidate.getType())) {
                candidate.setAccessible(true);
                return candidate;
            }
        }
        return null;
    }
}
