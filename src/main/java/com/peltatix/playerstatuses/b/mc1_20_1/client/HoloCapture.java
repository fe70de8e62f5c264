/*
 * Builds a HoloState.Projection from the local client's open screen and draws the timed ping
 * overlays. capture picks a layout from the menu's type and packs up to 54 slot states into one
 * byte each. It maps the cursor into a 0..1 frame over the container or its interactive slot area,
 * then adds layout-specific progress and aux values. Screen bounds and furnace data are read
 * through fields found by reflection once at class load. The pulse counter is static state that
 * advances on each press edge seen by capture, and resetPulse clears it. The draw helpers emit
 * rectangles through RectIntSink and fade out over the last 600 ms of a 4000 ms life.
 */
package com.peltatix.playerstatuses.b.mc1_20_1.client;

import com.peltatix.playerstatuses.Activity;
import com.peltatix.playerstatuses.HoloGeometry;
import com.peltatix.playerstatuses.HoloState;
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
 * Captures the local player's open screen (layout, slot states, cursor position)
 * as a compact hologram projection, and draws ping overlays.
 */
public final class HoloCapture {
  /**
   * Resolved once at class load; null when class_1720 declares no class_3913-typed field, and then
   * readFurnaceData reports zeros.
   */
  private static final Field FURNACE_DATA_FIELD = findFurnaceDataField();
  /**
   * Any of the four fields may be null; readIntField turns that into Integer.MIN_VALUE so
   * containerBounds can fall back.
   */
  private static final BoundsFields BOUNDS_FIELDS = resolveBoundsFields();
  /**
   * Previous mouseDown value, so capture counts only the change from up to down, not every call
   * while held.
   */
  private static boolean lastMouseDown;
  /**
   * Sent in every projection; wraps from 65535 back to 0.
   */
  private static int localPulseSeq;

  private HoloCapture() {}

  /**
   * Clears the edge detector and counter so the next press yields sequence 1.
   */
  public static void resetPulse() {
    lastMouseDown = false;
    localPulseSeq = 0;
  }

  /**
   * Returns an empty string for a null player or a null or empty stack from method_6047.
   */
  public static String heldGhostHint(class_746 player) {
    if (player == null) return "";
    class_1799 held = player.method_6047();
    return held == null || held.method_7960() ? "" : HoloState.sanitizeDescId(held.method_7909().method_7876());
  }

  /**
   * With includeSlots false the slot array is empty, but layout, cursor, pulse and aux are still
   * filled in. Returns Projection.EMPTY for a null client, player or status, for a container whose
   * menu is null or whose layout is none, and when no container is open and the status gives no
   * default layout.
   */
  public static HoloState.Projection capture(class_310 mc, PlayerStatus own, boolean includeSlots) {
    if (mc == null || mc.field_1724 == null || own == null) return HoloState.Projection.EMPTY;
    class_437 screen = ClientAccess.screen(mc);

    // Computed before the layout checks, so the pulse edge is still tracked when a later check
    // returns EMPTY.
    boolean mouseDown = screen != null
        && mc.field_1729 != null
        && (mc.field_1729.method_1608() || mc.field_1729.method_1609());
    if (mouseDown && !lastMouseDown) localPulseSeq = (localPulseSeq + 1) & 0xffff;
    lastMouseDown = mouseDown;

    if (screen instanceof class_465<?> containerScreen) {
      class_1703 menu = containerScreen.method_17577();
      if (menu == null) return HoloState.Projection.EMPTY;
      HoloState.LayoutKind layout = detectContainerLayout(menu, own);
      if (layout.isNone()) return HoloState.Projection.EMPTY;

      int[] bounds = containerBounds(containerScreen);
      int maxSlot = HoloGeometry.maxInteractiveSlot(layout);
      // Slots sent are capped by the layout's last interactive index, the menu size and 54.
      // Example: maxSlot 26 and 63 menu slots give min(27, min(54, 63)) = 27; a negative maxSlot
      // gives 0.
      int slotLimit = Math.min(Math.max(0, maxSlot + 1), Math.min(54, menu.field_7761.size()));
      byte[] slots;
      if (includeSlots && maxSlot >= 0 && slotLimit > 0) {
        slots = new byte[slotLimit];
        for (int i = 0; i < slotLimit; i++) {
          class_1735 slot = menu.field_7761.get(i);
          // A null slot is encoded as the empty stack constant, which encodeSlotState maps to 0.
          class_1799 stack = slot == null ? class_1799.field_8037 : slot.method_7677();
          slots[i] = (byte) encodeSlotState(slot, stack);
        }
      } else {
        slots = new byte[0];
      }

      float[] uv = computeContainerCursorUv(mc, containerScreen, menu, bounds, maxSlot);
      int progress = 0;
      int aux = 0;
      // Checked by menu type rather than layout, so every class_1720 menu gets progress and burn
      // from readFurnaceData.
      if (menu instanceof class_1720) {
        int[] furnace = readFurnaceData((class_1720) menu);
        progress = furnace[0];
        aux = furnace[1];
      } else if (layout == HoloState.LayoutKind.CRAFTING) {
        aux = hasItem(menu, 0) ? 1 : 0;
      } else if (layout == HoloState.LayoutKind.ANVIL || layout == HoloState.LayoutKind.TRADING) {
        aux = hasItem(menu, 2) ? 1 : 0;
      }
      return new HoloState.Projection(layout, slots, uv[0], uv[1], localPulseSeq, progress, aux);
    }

    // Without a container screen the layout comes only from the status, and the cursor is relative
    // to the whole screen, defaulting to the centre.
    HoloState.LayoutKind fallback = HoloState.LayoutKind.defaultFor(own);
    if (fallback.isNone()) return HoloState.Projection.EMPTY;
    float u = 0.5f;
    float v = 0.5f;
    if (screen != null && mc.field_1729 != null && mc.method_22683() != null) {
      // Scales raw mouse coordinates from window pixels to screen units; Math.max(1, ...) guards
      // against zero sizes. Example: x 960 in a 1920-wide window with a 480-wide screen gives mx
      // 240 and u 0.5.
      double mx = mc.field_1729.method_1603() * Math.max(1, screen.field_22789) / Math.max(1, mc.method_22683().method_4480());
      double my = mc.field_1729.method_1604() * Math.max(1, screen.field_22790) / Math.max(1, mc.method_22683().method_4507());
      u = HoloState.clamp01((float) (mx / Math.max(1, screen.field_22789)));
      v = HoloState.clamp01((float) (my / Math.max(1, screen.field_22790)));
    }
    // aux 1 marks a TYPING layout whose activity is COMMAND.
    int aux = fallback == HoloState.LayoutKind.TYPING && own.activity() == Activity.COMMAND ? 1 : 0;
    return new HoloState.Projection(fallback, new byte[0], u, v, localPulseSeq, 0, aux);
  }

  /**
   * Unrecognised menu types take the status default, and GENERIC_PANEL when that is none, so such
   * a screen is still captured.
   */
  private static HoloState.LayoutKind detectContainerLayout(class_1703 menu, PlayerStatus own) {
    if (menu instanceof class_1723) return HoloState.LayoutKind.INVENTORY;
    // Example: 90 slots give CONTAINER_54, 63 give CONTAINER_27.
    if (menu instanceof class_1707) return menu.field_7761.size() >= 80 ? HoloState.LayoutKind.CONTAINER_54 : HoloState.LayoutKind.CONTAINER_27;
    if (menu instanceof class_1733) return HoloState.LayoutKind.CONTAINER_27;
    if (menu instanceof class_1714) return HoloState.LayoutKind.CRAFTING;
    if (menu instanceof class_1720) return HoloState.LayoutKind.FURNACE;
    if (menu instanceof class_1718) return HoloState.LayoutKind.ENCHANTING;
    if (menu instanceof class_1706) return HoloState.LayoutKind.ANVIL;
    if (menu instanceof class_1728) return HoloState.LayoutKind.TRADING;
    HoloState.LayoutKind fromStatus = HoloState.LayoutKind.defaultFor(own);
    return fromStatus.isNone() ? HoloState.LayoutKind.GENERIC_PANEL : fromStatus;
  }

  /**
   * Out-of-range indexes and null slots count as empty instead of throwing.
   */
  private static boolean hasItem(class_1703 menu, int index) {
    if (index < 0 || index >= menu.field_7761.size()) return false;
    class_1735 s = menu.field_7761.get(index);
    return s != null && !s.method_7677().method_7960();
  }

  /**
   * Checks run in a fixed order: 0 for empty, 3 when method_7942 holds, 4 when method_7946 holds
   * and the count reaches a slot limit above 1, 2 when method_7963 or method_7986 holds or
   * method_7946 is false, else 1. Example: 64 of a 64 limit with method_7946 true gives 4; 10 of
   * them gives 1.
   */
  private static int encodeSlotState(class_1735 slot, class_1799 stack) {
    if (stack == null || stack.method_7960()) return 0;
    if (stack.method_7942()) return 3;
    // A null slot assumes a limit of 64.
    int maxStack = slot == null ? 64 : slot.method_7676(stack);
    if (stack.method_7946() && maxStack > 1 && stack.method_7947() >= maxStack) return 4;
    if ((stack.method_7963() || stack.method_7986()) || !stack.method_7946()) return 2;
    return 1;
  }

  /**
   * Example: bounds left 100 and slots spanning x 8 to 168 give x0 100 and x1 276, so a mouse at
   * 188 yields u = 88 / 176 = 0.5.
   */
  private static float[] computeContainerCursorUv(class_310 mc, class_465<?> screen, class_1703 menu,
                                                  int[] bounds, int maxInteractive) {
    // Without a mouse handler or window the cursor is reported at the centre.
    if (mc.field_1729 == null || mc.method_22683() == null) return new float[] { 0.5f, 0.5f };
    double mx = mc.field_1729.method_1603() * Math.max(1, screen.field_22789) / Math.max(1, mc.method_22683().method_4480());
    double my = mc.field_1729.method_1604() * Math.max(1, screen.field_22790) / Math.max(1, mc.method_22683().method_4507());
    double x0 = bounds[0];
    double y0 = bounds[1];
    double x1 = x0 + Math.max(1, bounds[2]);
    double y1 = y0 + Math.max(1, bounds[3]);
    // With maxInteractive below 1, or fewer than two non-null slots, the full container rectangle
    // is the frame.
    if (maxInteractive >= 1 && !menu.field_7761.isEmpty()) {
      int limit = Math.min(maxInteractive + 1, menu.field_7761.size());
      int minSx = Integer.MAX_VALUE;
      int minSy = Integer.MAX_VALUE;
      int maxSx = Integer.MIN_VALUE;
      int maxSy = Integer.MIN_VALUE;
      int count = 0;
      for (int i = 0; i < limit; i++) {
        class_1735 slot = menu.field_7761.get(i);
        if (slot == null) continue;
        minSx = Math.min(minSx, slot.field_7873);
        minSy = Math.min(minSy, slot.field_7872);
        // Slot positions are top-left corners, so 16 is added for the far edge.
        maxSx = Math.max(maxSx, slot.field_7873 + 16);
        maxSy = Math.max(maxSy, slot.field_7872 + 16);
        count++;
      }
      // Narrow the cursor frame to the interactive slot area, padded by half a slot.
      if (count >= 2 && maxSx > minSx && maxSy > minSy) {
        x0 = bounds[0] + minSx - 8.0;
        y0 = bounds[1] + minSy - 8.0;
        x1 = bounds[0] + maxSx + 8.0;
        y1 = bounds[1] + maxSy + 8.0;
      }
    }
    // Dividing by at least 1.0 avoids division by zero, and clamping pins a cursor outside the
    // frame to its nearest edge.
    float u = HoloState.clamp01((float) ((mx - x0) / Math.max(1.0, x1 - x0)));
    float v = HoloState.clamp01((float) ((my - y0) / Math.max(1.0, y1 - y0)));
    return new float[] { u, v };
  }

  /**
   * Returns left, top, width, height in screen units. Non-positive or unreadable sizes are
   * estimated from slot positions, and an unreadable position centres the container; e.g. width
   * 176 on a 480-wide screen gives left 152.
   */
  public static int[] containerBounds(class_465<?> screen) {
    if (screen == null) return new int[] { 0, 0, 176, 166 };
    int width = readIntField(BOUNDS_FIELDS.imageWidth, screen);
    int height = readIntField(BOUNDS_FIELDS.imageHeight, screen);
    if (width <= 0 || height <= 0) {
      int[] slotExtent = estimateSizeFromSlots(screen.method_17577());
      if (width <= 0) width = slotExtent[0];
      if (height <= 0) height = slotExtent[1];
    }
    int left = readIntField(BOUNDS_FIELDS.leftPos, screen);
    int top = readIntField(BOUNDS_FIELDS.topPos, screen);
    if (left == Integer.MIN_VALUE) left = (screen.field_22789 - width) / 2;
    if (top == Integer.MIN_VALUE) top = (screen.field_22790 - height) / 2;
    return new int[] { left, top, width, height };
  }

  /**
   * Returns null for a negative index, one outside the menu or beyond the layout's interactive
   * range, or a null slot. PlayerStatus.NONE makes the layout depend on the menu type instead of
   * any player's status.
   */
  public static int[] slotScreenCoords(class_465<?> screen, int holoSlotIndex) {
    if (screen == null || holoSlotIndex < 0) return null;
    class_1703 menu = screen.method_17577();
    if (menu == null || holoSlotIndex >= menu.field_7761.size()) return null;
    HoloState.LayoutKind layout = detectContainerLayout(menu, PlayerStatus.NONE);
    int limit = HoloGeometry.maxInteractiveSlot(layout);
    if (limit < 0 || holoSlotIndex > limit) return null;
    class_1735 slot = menu.field_7761.get(holoSlotIndex);
    if (slot == null) return null;
    int[] bounds = containerBounds(screen);
    return new int[] { bounds[0] + slot.field_7873, bounds[1] + slot.field_7872 };
  }

  /**
   * Knock events get their own message; every other action names the sender and the ghost item id.
   */
  public static class_2561 pingBannerComponent(class_310 mc, HoloState.Event event) {
    String senderName = ClientSide.playerName(mc, event.sender());
    if (event.action() == HoloState.Action.KNOCK_AFK) return StatusText.holoKnockReceived(senderName);
    return StatusText.holoPingBanner(senderName, event.ghostItemDescId());
  }

  /**
   * Centres the banner above the container, at least 96 wide, keeping 4 units from the screen
   * edges. Example: text 120 wide gives w 138; bounds 152,40,176,166 on a 480-wide screen give
   * centre 240, x 171 and y max(4, 20) = 20.
   */
  public static int[] bannerGeometry(class_465<?> screen, int textWidth) {
    int[] bounds = containerBounds(screen);
    int w = Math.max(96, textWidth + 18);
    int h = 16;
    int centerX = bounds[0] + bounds[2] / 2;
    int x = Math.max(4, Math.min(screen.field_22789 - w - 4, centerX - w / 2));
    int y = Math.max(4, bounds[1] - h - 4);
    return new int[] { x, y, w, h };
  }

  /**
   * Draws a tint on the 16-square slot, a 2-unit ring, bright corner brackets and, during the
   * first 650 ms, an expanding ripple. Nothing is drawn for a null sink or an age outside 0..3999
   * ms.
   */
  public static void drawSlotPingRects(RectIntSink sink, int sx, int sy, int accentRgb, long ageMs) {
    if (sink == null || ageMs < 0L || ageMs >= 4000L) return;
    float fade = 1.0f;
    long remain = 4000L - ageMs;
    // Linear fade over the last 600 ms; at age 3700, remain 300 gives fade 0.5.
    if (remain < 600L) fade = Math.max(0.0f, remain / 600.0f);
    // Swings between 0.3 and 1.0, so tint and ring pulse while the corners only fade.
    float pulse = 0.65f + 0.35f * (float) Math.sin(ageMs * 0.011);
    int tintAlpha = HoloState.clampByte(Math.round(34.0f * fade * pulse));
    int ringAlpha = HoloState.clampByte(Math.round(230.0f * fade * pulse));
    int cornerAlpha = HoloState.clampByte(Math.round(255.0f * fade));
    int tint = (tintAlpha << 24) | (accentRgb & 0x00ffffff);
    int ring = (ringAlpha << 24) | (accentRgb & 0x00ffffff);
    int bright = (cornerAlpha << 24) | brightenRgb(accentRgb);

    sink.fill(sx, sy, sx + 16, sy + 16, tint);
    // The four ring strips sit 2 units outside the slot without overlapping: top and bottom span
    // the full width, the sides only the slot height.
    sink.fill(sx - 2, sy - 2, sx + 18, sy, ring);
    sink.fill(sx - 2, sy + 16, sx + 18, sy + 18, ring);
    sink.fill(sx - 2, sy, sx, sy + 16, ring);
    sink.fill(sx + 16, sy, sx + 18, sy + 16, ring);
    // Each corner bracket is a 5-long horizontal and a 5-long vertical strip placed 3 units
    // outside the slot.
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
      // Grows outward from the ring by up to 7 units as its alpha falls from 190; at 325 ms t is
      // 0.5, giving expand 4 and alpha 95 before fade.
      int expand = Math.round(t * 7.0f);
      int rAlpha = HoloState.clampByte(Math.round((1.0f - t) * 190.0f * fade));
      int ripple = (rAlpha << 24) | (bright & 0x00ffffff);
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
   * Same 4000 ms life and 600 ms fade as the slot ping, with a 2-unit accent bar on top and dimmer
   * 1-unit borders elsewhere.
   */
  public static void drawBannerBox(RectIntSink sink, int x, int y, int w, int h, int accentRgb, long ageMs) {
    if (sink == null || ageMs < 0L || ageMs >= 4000L) return;
    float fade = 1.0f;
    long remain = 4000L - ageMs;
    if (remain < 600L) fade = Math.max(0.0f, remain / 600.0f);
    int bgAlpha = HoloState.clampByte(Math.round(216.0f * fade));
    int borderAlpha = HoloState.clampByte(Math.round(235.0f * fade));
    int bg = (bgAlpha << 24) | 0x0010141d;
    int accent = (borderAlpha << 24) | (accentRgb & 0x00ffffff);
    int dimBorder = (HoloState.clampByte(Math.round(130.0f * fade)) << 24) | (accentRgb & 0x00ffffff);
    sink.fill(x, y, x + w, y + h, bg);
    sink.fill(x, y, x + w, y + 2, accent);
    sink.fill(x, y + h - 1, x + w, y + h, dimBorder);
    sink.fill(x, y + 2, x + 1, y + h - 1, dimBorder);
    sink.fill(x + w - 1, y + 2, x + w, y + h - 1, dimBorder);
  }

  /**
   * Ages of 4000 or more give fade 0, yet alpha never drops below 8; ages up to 3400 keep 255, and
   * age 3700 gives 128.
   */
  public static int fadeTextColor(int rgb, long ageMs) {
    long remain = 4000L - ageMs;
    float fade = remain < 600L
        ? Math.max(0.0f, remain / 600.0f)
        : 1.0f;
    int a = Math.max(8, HoloState.clampByte(Math.round(255.0f * fade)));
    return (a << 24) | (rgb & 0x00ffffff);
  }

  /**
   * Adds 55 per channel, capped at 255, and drops any alpha bits; a channel of 220 becomes 255,
   * one of 100 becomes 155.
   */
  private static int brightenRgb(int rgb) {
    int r = Math.min(255, ((rgb >>> 16) & 0xff) + 55);
    int g = Math.min(255, ((rgb >>> 8) & 0xff) + 55);
    int b = Math.min(255, (rgb & 0xff) + 55);
    return (r << 16) | (g << 8) | b;
  }

  /**
   * Uses the largest slot corner coordinates plus 18 and 7, never below 176 by 166; a furthest
   * slot at x 200 gives width 225.
   */
  private static int[] estimateSizeFromSlots(class_1703 menu) {
    if (menu == null || menu.field_7761.isEmpty()) return new int[] { 176, 166 };
    int maxX = 0;
    int maxY = 0;
    for (int i = 0; i < menu.field_7761.size(); i++) {
      class_1735 s = menu.field_7761.get(i);
      if (s == null) continue;
      maxX = Math.max(maxX, s.field_7873);
      maxY = Math.max(maxY, s.field_7872);
    }
    int w = Math.max(176, maxX + 18 + 7);
    int h = Math.max(166, maxY + 18 + 7);
    return new int[] { w, h };
  }

  /**
   * Integer.MIN_VALUE means a missing field, null target or failed read; containerBounds tests for
   * it on positions and treats it as non-positive for sizes.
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
   * Returns progress and burn scaled to 0..255, or zeros when the field is missing, holds no
   * class_3913, has fewer than four values or can't be read. Example: cookProgress 100 of
   * cookTotal 200 gives 128.
   */
  private static int[] readFurnaceData(class_1720 menu) {
    if (FURNACE_DATA_FIELD == null || menu == null) return new int[] { 0, 0 };
    try {
      Object obj = FURNACE_DATA_FIELD.get(menu);
      if (!(obj instanceof class_3913 data)) return new int[] { 0, 0 };
      if (data.method_17389() < 4) return new int[] { 0, 0 };
      int litTime = Math.max(0, data.method_17390(0));
      int litDuration = Math.max(0, data.method_17390(1));
      int cookProgress = Math.max(0, data.method_17390(2));
      int cookTotal = Math.max(0, data.method_17390(3));
      int progress = cookTotal > 0 ? HoloState.clampByte(Math.round(cookProgress * 255.0f / cookTotal)) : 0;
      // With no known duration but positive lit time, burn is reported as 180.
      int burn = litDuration > 0
          ? HoloState.clampByte(Math.round(litTime * 255.0f / litDuration))
          : (litTime > 0 ? 180 : 0);
      return new int[] { progress, burn };
    } catch (ReflectiveOperationException ignored) {
      return new int[] { 0, 0 };
    }
  }

  /**
   * Takes the first declared field whose type is class_3913 or a subtype and opens it for
   * readFurnaceData.
   */
  private static Field findFurnaceDataField() {
    for (Field f : class_1720.class.getDeclaredFields()) {
      if (class_3913.class.isAssignableFrom(f.getType())) {
        f.setAccessible(true);
        return f;
      }
    }
    return null;
  }

  /**
   * Takes two corner points and a colour with alpha in the top byte, so the draw helpers need no
   * specific drawing API.
   */
  public interface RectIntSink {
    void fill(int x1, int y1, int x2, int y2, int color);
  }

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
   * Walks from class_465 up to, but not including, class_437, keeping the first non-static int
   * field with each expected name.
   */
  private static BoundsFields resolveBoundsFields() {
    Field left = null;
    Field top = null;
    Field w = null;
    Field h = null;
    for (Class<?> cls = class_465.class; cls != null && cls != class_437.class; cls = cls.getSuperclass()) {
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
    // Names not found (obfuscated runtime): fall back to declaration order of the mutable int fields.
    if (left == null || top == null || w == null || h == null) {
      List<Field> ints = new ArrayList<Field>();
      for (Field f : class_465.class.getDeclaredFields()) {
        int mod = f.getModifiers();
        // The indexes below count only fields passing this filter on class_465 itself.
        if (f.getType() != int.class || Modifier.isStatic(mod) || (!Modifier.isProtected(mod) && !Modifier.isPublic(mod)) || Modifier.isFinal(mod)) continue;
        f.setAccessible(true);
        ints.add(f);
      }
      // With 8 or more such fields, indexes 0 and 1 give width and height and 6 and 7 give left
      // and top; with exactly 6, only left and top come from 4 and 5. Other counts leave the gaps
      // null.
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
