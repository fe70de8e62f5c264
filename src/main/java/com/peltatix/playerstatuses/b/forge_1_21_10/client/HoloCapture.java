/*
 * Builds a compact snapshot of what the local player sees on screen, for a hologram view: a layout
 * kind, per-slot state bytes, a cursor position normalised to 0..1, a click pulse counter and two
 * extra values. capture is the entry point and relies on containerBounds, which reads the
 * container screen's position and size fields through reflection and falls back to estimates.
 * slotScreenCoords and bannerGeometry reuse the same bounds to place ping overlays, which the draw
 * helpers paint through a RectIntSink with a shared 4-second lifetime and 600ms fade. The
 * click-edge state is static, so capture should be called once per game-thread update and
 * resetPulse clears it.
 */
package com.peltatix.playerstatuses.b.forge_1_21_10.client;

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
 * Captures the container layout, slot contents and cursor UV for the Holo
 * projection, plus the local-click pulse counter, and draws the slot ping and
 * ping banner rectangles.
 */
public final class HoloCapture {
    /** Furnace-family ContainerData (declared as the raw `ContainerData` interface). */
    private static final Field FURNACE_DATA_FIELD = findFurnaceDataField();
    /** AbstractContainerScreen layout-origin/size fields, resolved once and cached. */
    private static final BoundsFields BOUNDS_FIELDS = resolveBoundsFields();
    /** Local left/right-click edge detector for the Holo click pulse (game thread). */
    private static boolean lastMouseDown;
    /** Bumped once per fresh local click; wraps at 16 bits. */
    private static int localPulseSeq;

    private HoloCapture() {
    }

    /**
     * Clears the edge detector and counter, so the next press seen by capture counts as a fresh
     * click and the sequence restarts from 1.
     */
    public static void resetPulse() {
        lastMouseDown = false;
        localPulseSeq = 0;
    }

    /**
     * Returns an empty string when there is no player or the main hand is empty; otherwise returns
     * the held item's description id after HoloState.sanitizeDescId.
     */
    public static String heldGhostHint(LocalPlayer player) {
        if (player == null) {
            return "";
        }
        ItemStack held = player.getMainHandItem();
        return held == null || held.isEmpty()
                ? ""
                : HoloState.sanitizeDescId(held.getItem().getDescriptionId());
    }

    /** Projection of the local player's current screen state. */
    public static HoloState.Projection capture(Minecraft mc, PlayerStatus own, boolean includeSlots) {
        // Returning here skips the edge detector, so lastMouseDown keeps its previous value until
        // a player is present again.
        if (mc == null || mc.player == null || own == null) {
            return HoloState.Projection.EMPTY;
        }
        Screen screen = ClientAccess.screen(mc);
        // A press only counts while some screen is open, so clicks in the world never bump the
        // pulse.
        boolean mouseDown = screen != null && mc.mouseHandler != null
                && (mc.mouseHandler.isLeftPressed() || mc.mouseHandler.isRightPressed());
        // Counts only an up-to-down transition, so holding a button across many calls adds one.
        // The mask wraps the counter, e.g. 65535 + 1 becomes 0.
        if (mouseDown && !lastMouseDown) {
            localPulseSeq = (localPulseSeq + 1) & 0xFFFF;
        }
        // The edge detection runs before any early return below, so the counter stays in step even
        // when the result is EMPTY.
        lastMouseDown = mouseDown;

        if (screen instanceof AbstractContainerScreen<?> acs) {
            AbstractContainerMenu menu = acs.getMenu();
            if (menu == null) {
                return HoloState.Projection.EMPTY;
            }
            HoloState.LayoutKind layout = detectContainerLayout(menu, own);
            if (layout.isNone()) {
                return HoloState.Projection.EMPTY;
            }

            // Bounds are fetched even when slots are skipped, because the cursor UV below is
            // measured against them.
            int[] bounds = containerBounds(acs);
            int maxSlot = HoloGeometry.maxInteractiveSlot(layout);
            // Caps the number of encoded slots at the interactive count, the menu size and 54. For
            // example, maxSlot 26 in a menu of 63 slots gives min(27, min(54, 63)) = 27. A maxSlot
            // of -1 gives 0 and no slot bytes.
            int slotLimit = Math.min(Math.max(0, maxSlot + 1), Math.min(54, menu.slots.size()));
            byte[] slots;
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

            // maxSlot is passed so the UV can be measured against the interactive slot grid rather
            // than the whole panel.
            float[] uv = computeContainerCursorUv(mc, acs, menu, bounds, maxSlot);

            int progress = 0;
            int aux = 0;
            // aux is layout-specific. For furnace-family menus, progress and aux are cook progress
            // and burn, each 0..255. For crafting, aux is 1 when slot 0 holds an item. For anvil
            // and trading, aux is 1 when slot 2 holds an item.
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

        // Non-container screens never carry slot data; the layout comes from the status
        // and the UV from the cursor position over the whole screen.
        HoloState.LayoutKind fb = HoloState.LayoutKind.defaultFor(own);
        if (fb.isNone()) {
            return HoloState.Projection.EMPTY;
        }
        float u = 0.5f;
        float v = 0.5f;
        if (screen != null && mc.mouseHandler != null && mc.getWindow() != null) {
            // Converts window pixels into the screen's scaled coordinate space. For example, xpos
            // 960 in a 1920-wide window with screen.width 480 gives 240. The Math.max(1, ...)
            // guards keep a zero size from dividing by zero.
            double mx = mc.mouseHandler.xpos()
                    * Math.max(1, screen.width) / Math.max(1, mc.getWindow().getScreenWidth());
            double my = mc.mouseHandler.ypos()
                    * Math.max(1, screen.height) / Math.max(1, mc.getWindow().getScreenHeight());
            // Dividing again by screen.width makes u the cursor's fraction of the window width,
            // e.g. 240 / 480 = 0.5. The clamp keeps a cursor outside the window within 0..1.
            u = HoloState.clamp01((float) (mx / Math.max(1, screen.width)));
            v = HoloState.clamp01((float) (my / Math.max(1, screen.height)));
        }
        // aux marks a command being typed, as opposed to plain chat.
        int aux = fb == HoloState.LayoutKind.TYPING && own.activity() == Activity.COMMAND ? 1 : 0;
        return new HoloState.Projection(fb, new byte[0], u, v, localPulseSeq, 0, aux);
    }

    /**
     * Menu classes are matched first. Only an unrecognised menu consults the status, and if that
     * yields no layout it becomes GENERIC_PANEL. That keeps any container screen from being
     * dropped at the isNone check in capture unless GENERIC_PANEL itself reports none.
     */
    private static HoloState.LayoutKind detectContainerLayout(AbstractContainerMenu menu, PlayerStatus own) {
        if (menu instanceof InventoryMenu) {
            return HoloState.LayoutKind.INVENTORY;
        }
        if (menu instanceof ChestMenu) {
            // The total slot count includes the player inventory slots, so 80 separates the large
            // chest menu from the small one rather than counting chest slots directly.
            return menu.slots.size() >= 80
                    ? HoloState.LayoutKind.CONTAINER_54
                    : HoloState.LayoutKind.CONTAINER_27;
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

    private static boolean hasItem(AbstractContainerMenu menu, int index) {
        // The bounds check lets callers probe a fixed index on menus with fewer slots without an
        // exception.
        if (index < 0 || index >= menu.slots.size()) {
            return false;
        }
        Slot s = menu.slots.get(index);
        return s != null && !s.getItem().isEmpty();
    }

    /**
     * Encodes a slot item's holo state: 0 empty, 3 enchanted, 4 full stack,
     * 1 plain stackable item, 2 anything else.
     */
    private static int encodeSlotState(Slot slot, ItemStack stack) {
        // The checks run in priority order. An enchanted item is reported as 3 even when its stack
        // is full.
        if (stack == null || stack.isEmpty()) {
            return 0;
        }
        if (stack.isEnchanted()) {
            return 3;
        }
        // Without a slot the limit falls back to 64. The maxStack > 1 test keeps single-item slots
        // from reporting every occupant as full. For example, 64 of a 64-limit item gives 4, while
        // 63 falls through to 1.
        int maxStack = slot == null ? 64 : slot.getMaxStackSize(stack);
        if (stack.isStackable() && maxStack > 1 && stack.getCount() >= maxStack) {
            return 4;
        }
        // Items that take damage, or are damaged or unstackable, end up as 2.
        if (!stack.isDamageableItem() && !stack.isDamaged() && stack.isStackable()) {
            return 1;
        }
        return 2;
    }

    private static float[] computeContainerCursorUv(
            Minecraft mc,
            AbstractContainerScreen<?> screen,
            AbstractContainerMenu menu,
            int[] bounds,
            int maxInteractive) {
        // Without a mouse or window there is no position to map, so the centre of the grid is
        // reported.
        if (mc.mouseHandler == null || mc.getWindow() == null) {
            return new float[]{0.5f, 0.5f};
        }
        double mx = mc.mouseHandler.xpos()
                * Math.max(1, screen.width) / Math.max(1, mc.getWindow().getScreenWidth());
        double my = mc.mouseHandler.ypos()
                * Math.max(1, screen.height) / Math.max(1, mc.getWindow().getScreenHeight());
        double x0 = bounds[0];
        double y0 = bounds[1];
        // The panel rectangle is the default target; Math.max(1, ...) keeps a zero-width panel
        // from collapsing x1 onto x0.
        double x1 = bounds[0] + Math.max(1, bounds[2]);
        double y1 = bounds[1] + Math.max(1, bounds[3]);
        // Prefer the real slot grid extents so the cursor maps onto the hologram's
        // slot grid regardless of how the declared panel is padded.
        if (maxInteractive >= 1 && !menu.slots.isEmpty()) {
            int limit = Math.min(maxInteractive + 1, menu.slots.size());
            int minSx = Integer.MAX_VALUE;
            int minSy = Integer.MAX_VALUE;
            int maxSx = Integer.MIN_VALUE;
            int maxSy = Integer.MIN_VALUE;
            int count = 0;
            for (int i = 0; i < limit; i++) {
                Slot slot = menu.slots.get(i);
                if (slot == null) {
                    continue;
                }
                minSx = Math.min(minSx, slot.x);
                minSy = Math.min(minSy, slot.y);
                // Slot positions are top-left corners, so 16 is added to cover the slot's drawn
                // area.
                maxSx = Math.max(maxSx, slot.x + 16);
                maxSy = Math.max(maxSy, slot.y + 16);
                count++;
            }
            // At least two slots are needed for the extent to span a grid. The 8px margin lets the
            // cursor reach 0 or 1 just outside the outer slots. For example, slots from x 8 to 170
            // with left 100 map x 100..278 onto u 0..1.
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

    /**
     * Container panel origin (x, y) and size (w, h) in screen pixels, read from the
     * screen's fields where possible and estimated otherwise.
     */
    public static int[] containerBounds(AbstractContainerScreen<?> screen) {
        // Without a screen, a fixed default panel at the origin is returned.
        if (screen == null) {
            return new int[]{0, 0, 176, 166};
        }
        // readIntField reports failure as Integer.MIN_VALUE, which the <= 0 test also catches, so
        // a missing field and a zero size both trigger the slot-based estimate.
        int width = readIntField(BOUNDS_FIELDS.imageWidth, screen);
        int height = readIntField(BOUNDS_FIELDS.imageHeight, screen);
        if (width <= 0 || height <= 0) {
            int[] slotExtent = estimateSizeFromSlots(screen.getMenu());
            if (width <= 0) {
                width = slotExtent[0];
            }
            if (height <= 0) {
                height = slotExtent[1];
            }
        }
        int left = readIntField(BOUNDS_FIELDS.leftPos, screen);
        int top = readIntField(BOUNDS_FIELDS.topPos, screen);
        // Unreadable origin: assume the panel is centred on the screen.
        if (left == Integer.MIN_VALUE) {
            // For example, screen.width 480 and width 176 give left (480 - 176) / 2 = 152.
            left = (screen.width - width) / 2;
        }
        if (top == Integer.MIN_VALUE) {
            top = (screen.height - height) / 2;
        }
        return new int[]{left, top, width, height};
    }

    /**
     * Projects a holo slot index into current screen pixel space using the same
     * origin logic as {@link #capture}, or returns null if the slot is not an
     * interactive one.
     */
    public static int[] slotScreenCoords(AbstractContainerScreen<?> screen, int holoSlotIndex) {
        if (screen == null || holoSlotIndex < 0) {
            return null;
        }
        AbstractContainerMenu menu = screen.getMenu();
        if (menu == null || holoSlotIndex >= menu.slots.size()) {
            return null;
        }
        // PlayerStatus.NONE is passed because only the menu's own type should decide which slots
        // count as interactive here.
        HoloState.LayoutKind layout = detectContainerLayout(menu, PlayerStatus.NONE);
        int limit = HoloGeometry.maxInteractiveSlot(layout);
        if (limit < 0 || holoSlotIndex > limit) {
            return null;
        }
        Slot slot = menu.slots.get(holoSlotIndex);
        if (slot == null) {
            return null;
        }
        int[] bounds = containerBounds(screen);
        // The result is the slot's top-left corner in screen pixels, the same sx/sy form that
        // drawSlotPingRects uses for a 16px slot.
        return new int[]{bounds[0] + slot.x, bounds[1] + slot.y};
    }

    /**
     * Rectangle fill sink for the ping drawing helpers; rings and outlines are
     * composed from filled strips.
     */
    public interface RectIntSink {
        /**
         * Callers give the end coordinates one past the last pixel, as in fill(sx, sy, sx + 16, sy
         * + 16) for a 16px square. Colours are packed ARGB.
         */
        void fill(int x1, int y1, int x2, int y2, int argb);
    }

    /**
     * Any of the four fields may be null when resolution fails; readIntField then returns
     * Integer.MIN_VALUE and containerBounds estimates that value instead.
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
        // Walks the class chain from AbstractContainerScreen up to, but excluding, Screen. Only
        // non-static int fields are considered, and the first field found under each name wins.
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
        // Names not found: fall back to the declaration order of the non-final,
        // protected/public instance int fields.
        if (left == null || top == null || w == null || h == null) {
            // Only fields declared directly on AbstractContainerScreen are collected, keeping
            // their getDeclaredFields order.
            List<Field> ints = new ArrayList<>();
            for (Field f : AbstractContainerScreen.class.getDeclaredFields()) {
                int m = f.getModifiers();
                if (f.getType() != int.class || Modifier.isStatic(m)
                        || !(Modifier.isProtected(m) || Modifier.isPublic(m)) || Modifier.isFinal(m)) {
                    continue;
                }
                f.setAccessible(true);
                ints.add(f);
            }
            // With eight or more candidates, positions 0 and 1 fill the size and 6 and 7 fill the
            // origin. With exactly six, only the origin is filled from positions 4 and 5. Any
            // other count leaves the missing fields null.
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
     * Text shown when a container ping arrives: a knock message for an AFK knock,
     * otherwise the ping banner naming the sender and the ghost item.
     */
    public static Component pingBannerComponent(Minecraft mc, HoloState.Event event) {
        // A knock on an AFK player gets its own message; every other action shows the banner with
        // the ghost item id.
        String senderName = ClientSide.playerName(mc, event.sender());
        if (event.action() == HoloState.Action.KNOCK_AFK) {
            return StatusText.holoKnockReceived(senderName);
        }
        return StatusText.holoPingBanner(senderName, event.ghostItemDescId());
    }

    /**
     * (screen x, y, width, height) for the ping banner box, sized to the given text
     * width, centred horizontally over the open container and placed just above its
     * top edge, kept at least 4px inside the screen.
     */
    public static int[] bannerGeometry(AbstractContainerScreen<?> screen, int textWidth) {
        int[] bounds = containerBounds(screen);
        // The box is never narrower than 96px. Otherwise it is the text plus 18px of padding, e.g.
        // text width 120 gives 138.
        int w = Math.max(96, textWidth + 18);
        int h = 16;
        int centerX = bounds[0] + bounds[2] / 2;
        // The inner min keeps the box 4px from the right edge and the outer max keeps it 4px from
        // the left. When the screen is too narrow for both, the left margin wins.
        int x = Math.max(4, Math.min(screen.width - w - 4, centerX - w / 2));
        // The box sits 4px above the panel, i.e. top - 20, but is pushed down to y 4 when the
        // panel is too close to the top.
        int y = Math.max(4, bounds[1] - h - 4);
        return new int[]{x, y, w, h};
    }

    /**
     * Paints a layered sender-colored highlight over a container slot: a
     * translucent fill, a pulsing outer ring, brighter corner accents and an
     * entrance ripple. The whole effect fades out over its last 600ms and ends
     * after 4 seconds.
     */
    public static void drawSlotPingRects(RectIntSink sink, int sx, int sy, int accentRgb, long ageMs) {
        // Negative ages and ages from 4000ms on draw nothing, which ends the effect.
        if (sink == null || ageMs < 0L || ageMs >= 4000L) {
            return;
        }
        float fade = 1f;
        long remain = 4000L - ageMs;
        if (remain < 600L) {
            // The fade runs linearly over the last 600ms, e.g. age 3700 leaves 300ms and gives
            // fade 0.5.
            fade = Math.max(0f, remain / 600f);
        }
        // A gentle slow pulse so the ping reads as an active receiving wave rather
        // than a static box.
        float pulse = 0.65f + 0.35f * (float) Math.sin(ageMs * 0.011);
        int tintAlpha = HoloState.clampByte(Math.round(34f * fade * pulse));
        int ringAlpha = HoloState.clampByte(Math.round(230f * fade * pulse));
        // The corner accents fade but do not pulse, so they stay steady while the tint and ring
        // breathe.
        int cornerAlpha = HoloState.clampByte(Math.round(255f * fade));
        int tint = (tintAlpha << 24) | (accentRgb & 0x00FFFFFF);
        int ring = (ringAlpha << 24) | (accentRgb & 0x00FFFFFF);
        // brightenRgb drops the alpha byte, so OR-ing in cornerAlpha cannot clash with alpha bits
        // in accentRgb.
        int bright = (cornerAlpha << 24) | brightenRgb(accentRgb);

        sink.fill(sx, sy, sx + 16, sy + 16, tint);
        // 2px outer ring
        sink.fill(sx - 2, sy - 2, sx + 18, sy, ring);
        // The top and bottom strips span the full 20px, and the side strips cover only the 16px
        // between them, so the ring's corners are not drawn twice at doubled alpha.
        sink.fill(sx - 2, sy + 16, sx + 18, sy + 18, ring);
        sink.fill(sx - 2, sy, sx, sy + 16, ring);
        sink.fill(sx + 16, sy, sx + 18, sy + 16, ring);
        // brighter corner accents
        sink.fill(sx - 3, sy - 3, sx + 2, sy - 2, bright);
        sink.fill(sx - 3, sy - 3, sx - 2, sy + 2, bright);
        sink.fill(sx + 14, sy - 3, sx + 19, sy - 2, bright);
        sink.fill(sx + 18, sy - 3, sx + 19, sy + 2, bright);
        sink.fill(sx - 3, sy + 18, sx + 2, sy + 19, bright);
        sink.fill(sx - 3, sy + 14, sx - 2, sy + 19, bright);
        sink.fill(sx + 14, sy + 18, sx + 19, sy + 19, bright);
        sink.fill(sx + 18, sy + 14, sx + 19, sy + 19, bright);

        // One-shot entrance ripple: an expanding, fading outer band for the first
        // 650ms so a fresh ping visibly "arrives" at the slot.
        if (ageMs < 650L) {
            float t = ageMs / 650f;
            // For example, age 325 gives t 0.5, expand round(3.5) = 4 and alpha round(0.5 × 190) =
            // 95. The band grows by up to 7px as its alpha falls toward 0.
            int expand = Math.round(t * 7f);
            int rAlpha = HoloState.clampByte(Math.round((1f - t) * 190f * fade));
            int ripple = (rAlpha << 24) | (bright & 0x00FFFFFF);
            int x0 = sx - 2 - expand;
            int y0 = sy - 2 - expand;
            int x1 = sx + 18 + expand;
            int y1 = sy + 18 + expand;
            // The side strips skip the top and bottom rows, so the ripple's corners are not drawn
            // twice.
            sink.fill(x0, y0, x1, y0 + 1, ripple);
            sink.fill(x0, y1 - 1, x1, y1, ripple);
            sink.fill(x0, y0 + 1, x0 + 1, y1 - 1, ripple);
            sink.fill(x1 - 1, y0 + 1, x1, y1 - 1, ripple);
        }
    }

    /**
     * Draws the backing panel (fill + top status-accent bar + 1px outline) for the
     * ping banner. The caller renders the text on top with a matching fade-out
     * text color.
     */
    public static void drawBannerBox(RectIntSink sink, int x, int y, int w, int h, int accentRgb, long ageMs) {
        // Uses the same 4-second lifetime and 600ms linear fade as drawSlotPingRects, so the
        // banner and the slot highlight disappear together.
        if (sink == null || ageMs < 0L || ageMs >= 4000L) {
            return;
        }
        float fade = 1f;
        long remain = 4000L - ageMs;
        if (remain < 600L) {
            fade = Math.max(0f, remain / 600f);
        }
        int bgAlpha = HoloState.clampByte(Math.round(216f * fade));
        int borderAlpha = HoloState.clampByte(Math.round(235f * fade));
        int bg = (bgAlpha << 24) | 0x10141D;
        int accent = (borderAlpha << 24) | (accentRgb & 0x00FFFFFF);
        // The outline stays at lower alpha than the accent bar, so the bar stands out as the
        // strongest edge.
        int border = HoloState.clampByte(Math.round(130f * fade));
        int dimBorder = (border << 24) | (accentRgb & 0x00FFFFFF);

        sink.fill(x, y, x + w, y + h, bg);
        // Top status-accent bar: signals the pinging status by color.
        sink.fill(x, y, x + w, y + 2, accent);
        // 1px outline so the panel edge reads crisply against the screen.
        sink.fill(x, y + h - 1, x + w, y + h, dimBorder);
        sink.fill(x, y + 2, x + 1, y + h - 1, dimBorder);
        sink.fill(x + w - 1, y + 2, x + w, y + h - 1, dimBorder);
    }

    /** Fade-out text color (matches {@link #drawBannerBox}'s alpha curve). */
    public static int fadeTextColor(int rgb, long ageMs) {
        // There is no age guard here. From 4000ms on, remain is zero or negative, fade is 0, and
        // alpha is held at the floor of 8 rather than 0.
        long remain = 4000L - ageMs;
        float fade = remain < 600L ? Math.max(0f, remain / 600f) : 1f;
        int a = Math.max(8, HoloState.clampByte(Math.round(255f * fade)));
        return (a << 24) | (rgb & 0x00FFFFFF);
    }

    private static int brightenRgb(int rgb) {
        // Each channel gains 55 and is capped at 255. For example, 0x3080F0 becomes 0x67B7FF.
        int r = Math.min(255, ((rgb >>> 16) & 0xFF) + 55);
        int g = Math.min(255, ((rgb >>> 8) & 0xFF) + 55);
        int b = Math.min(255, (rgb & 0xFF) + 55);
        return (r << 16) | (g << 8) | b;
    }

    /** Best-effort panel size from the slot positions when the size fields are unreadable. */
    private static int[] estimateSizeFromSlots(AbstractContainerMenu menu) {
        if (menu == null || menu.slots.isEmpty()) {
            return new int[]{176, 166};
        }
        int maxX = 0;
        int maxY = 0;
        for (int i = 0; i < menu.slots.size(); i++) {
            Slot s = menu.slots.get(i);
            if (s == null) {
                continue;
            }
            maxX = Math.max(maxX, s.x);
            maxY = Math.max(maxY, s.y);
        }
        // The largest slot top-left corner plus 18 and 7 more pixels sets the extent, and the
        // result is never smaller than 176 by 166.
        int w = Math.max(176, maxX + 18 + 7);
        int h = Math.max(166, maxY + 18 + 7);
        return new int[]{w, h};
    }

    private static int readIntField(Field field, Object target) {
        // Integer.MIN_VALUE is the failure marker that containerBounds checks, both for an
        // unresolved field and for a failed read.
        if (field == null || target == null) {
            return Integer.MIN_VALUE;
        }
        try {
            return field.getInt(target);
        } catch (ReflectiveOperationException ignored) {
            return Integer.MIN_VALUE;
        }
    }

    /** Reads (progress, burn) 0..255 from a furnace-family menu's synced ContainerData. */
    private static int[] readFurnaceData(AbstractFurnaceMenu menu) {
        if (FURNACE_DATA_FIELD == null || menu == null) {
            return new int[]{0, 0};
        }
        try {
            // The field is typed as the ContainerData interface, so the value is checked before
            // use, and a menu whose data has fewer than four entries yields zeros.
            Object obj = FURNACE_DATA_FIELD.get(menu);
            if (!(obj instanceof ContainerData data)) {
                return new int[]{0, 0};
            }
            if (data.getCount() < 4) {
                return new int[]{0, 0};
            }
            int litTime = Math.max(0, data.get(0));
            int litDuration = Math.max(0, data.get(1));
            int cookProgress = Math.max(0, data.get(2));
            int cookTotal = Math.max(0, data.get(3));
            // For example, cookProgress 100 of cookTotal 200 gives round(127.5) = 128. A zero
            // total reports no progress instead of dividing by zero.
            int progress = cookTotal > 0
                    ? HoloState.clampByte(Math.round(cookProgress * 255f / cookTotal))
                    : 0;
            int burn = litDuration > 0
                    ? HoloState.clampByte(Math.round(litTime * 255f / litDuration))
                    : (litTime > 0 ? 180 : 0);
            return new int[]{progress, burn};
        } catch (ReflectiveOperationException ignored) {
            return new int[]{0, 0};
        }
    }

    /** Finds the first ContainerData-typed field declared on the furnace-family base class. */
    private static Field findFurnaceDataField() {
        // Runs once during class initialisation. It returns null when no declared field is
        // assignable to ContainerData, and readFurnaceData then reports zeros.
        for (Field f : AbstractFurnaceMenu.class.getDeclaredFields()) {
            if (ContainerData.class.isAssignableFrom(f.getType())) {
                f.setAccessible(true);
                return f;
            }
        }
        return null;
    }
}
