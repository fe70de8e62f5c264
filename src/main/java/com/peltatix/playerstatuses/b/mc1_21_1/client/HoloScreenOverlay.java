/*
 * Attaches one extra renderable to container screens, which draws holo-ping frames over pinged
 * slots and a banner for the newest ping. The screen's renderable list field and its add method
 * are found by reflection once, when the class loads. attachIfNeeded scans that list so it never
 * adds a second overlay. When the list cannot be read, it falls back to remembering the last
 * screen it attached to. After that, the screen's own render pass calls OverlayRenderable each
 * frame, and that call reads live ping state from ClientSide.core().
 */
package com.peltatix.playerstatuses.b.mc1_21_1.client;

import com.peltatix.playerstatuses.ClientSettings;
import com.peltatix.playerstatuses.HoloState;
import com.peltatix.playerstatuses.PlayerStatus;
import com.peltatix.playerstatuses.StatusClient;
import com.peltatix.playerstatuses.StatusIcon;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.List;
import java.util.UUID;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_4068;
import net.minecraft.class_437;
import net.minecraft.class_465;

/**
 * Draws incoming holo-ping callouts over the local player's open container screen. Attached
 * once per screen as an extra renderable, found and added reflectively.
 */
public final class HoloScreenOverlay {

  /**
   * Resolved once, when the class loads. Null when neither a List<class_4068> field nor a field
   * named "renderables" is declared directly on class_437.
   */
  private static final Field RENDERABLES_FIELD = findListField();
  /**
   * Null when class_437 declares no method that takes exactly one class_4068. In that case
   * attachIfNeeded appends to the raw list instead, or attaches nothing.
   */
  private static final Method ADD_RENDERABLE_ONLY = findAddMethod();
  /**
   * Held weakly so that a closed screen can still be collected. It is only compared on the
   * fallback path, where the list cannot be scanned.
   */
  private static WeakReference<class_437> lastAttached = new WeakReference<>(null);

  private HoloScreenOverlay() {
  }

  /** Inserts the overlay into a container screen exactly once. */
  public static void attachIfNeeded(class_437 screen) {
    // Only container screens get an overlay, because OverlayRenderable needs a class_465 to find
    // slot positions.
    if (!(screen instanceof class_465<?> container)) {
      return;
    }
    // Any reflective failure in here is swallowed, and the screen is simply left without an
    // overlay.
    try {
      if (RENDERABLES_FIELD != null) {
        Object raw = RENDERABLES_FIELD.get(screen);
        if (raw instanceof List<?> list) {
          // never attach twice to the same renderable list
          for (int i = 0; i < list.size(); i++) {
            if (list.get(i) instanceof OverlayRenderable) {
              return;
            }
          }
          // The add method is preferred over a direct list add, since it may also register the
          // renderable elsewhere in the screen.
          OverlayRenderable overlay = new OverlayRenderable(container);
          if (ADD_RENDERABLE_ONLY != null) {
            ADD_RENDERABLE_ONLY.invoke(screen, overlay);
          } else {
            @SuppressWarnings("unchecked")
            List<Object> mutable = (List<Object>) list;
            mutable.add(overlay);
          }
          lastAttached = new WeakReference<>(screen);
          return;
        }
      }
      // no accessible list: once per screen instance, via the add method
      if (lastAttached.get() == screen) {
        return;
      }
      if (ADD_RENDERABLE_ONLY != null) {
        ADD_RENDERABLE_ONLY.invoke(screen, new OverlayRenderable(container));
        lastAttached = new WeakReference<>(screen);
      }
    } catch (ReflectiveOperationException ignored) {
    }
  }

  /**
   * Picks the ping colour from the sender's current status. A missing or none status falls back to
   * one fixed colour, so pings from players without a status still draw.
   */
  private static int accentFor(StatusClient client, UUID sender, long now) {
    PlayerStatus status = client.statusOf(sender, now);
    return status == null || status.isNone()
        ? 4581119
        : StatusIcon.accentRgb(status);
  }

  /**
   * The first declared List field whose single type argument is exactly class_4068 wins.
   * Superclass fields are never searched. The name lookup is the last resort, and null is returned
   * when that fails too.
   */
  private static Field findListField() {
    for (Field f : class_437.class.getDeclaredFields()) {
      if (f.getType() == List.class) {
        Type generic = f.getGenericType();
        if (generic instanceof ParameterizedType pt) {
          Type[] args = pt.getActualTypeArguments();
          if (args.length == 1 && args[0] == class_4068.class) {
            f.setAccessible(true);
            return f;
          }
        }
      }
    }
    try {
      Field fallback = class_437.class.getDeclaredField("renderables");
      fallback.setAccessible(true);
      return fallback;
    } catch (ReflectiveOperationException ignored) {
      return null;
    }
  }

  /**
   * A method named addRenderableOnly ends the search at once. Otherwise the first method in
   * reflection order that also returns class_4068 is kept. That order is unspecified, so with
   * several candidates the choice is arbitrary.
   */
  private static Method findAddMethod() {
    Method byName = null;
    Method byType = null;
    for (Method m : class_437.class.getDeclaredMethods()) {
      Class<?>[] params = m.getParameterTypes();
      if (params.length != 1 || params[0] != class_4068.class) {
        continue;
      }
      m.setAccessible(true);
      if ("addRenderableOnly".equals(m.getName())) {
        byName = m;
        break;
      }
      if (m.getReturnType() == class_4068.class && byType == null) {
        byType = m;
      }
    }
    return byName != null ? byName : byType;
  }

  /** Overlay renderable: each active slot ping as a slot frame, plus a banner for the newest ping. */
  private static final class OverlayRenderable implements class_4068 {

    private final class_465<?> screen;

    OverlayRenderable(class_465<?> screen) {
      this.screen = screen;
    }

    /**
     * Runs every frame as part of the screen's render pass. It exits early when holo pings are
     * disabled or none are active.
     */
    @Override
    public void method_25394(class_332 graphics, int mouseX, int mouseY, float partialTick) {
      StatusClient client = ClientSide.core();
      // Comparing against Boolean.TRUE treats a missing or null setting as disabled.
      if (!Boolean.TRUE.equals(client.settings().get(ClientSettings.ALLOW_HOLO_PINGS))) {
        return;
      }
      long now = System.currentTimeMillis();
      List<HoloState.Event> pings = client.activeLocalScreenPings(now);
      if (pings.isEmpty()) {
        return;
      }
      class_310 mc = class_310.method_1551();
      // All rectangles go through graphics::method_25294, so the HoloCapture helpers draw without
      // touching the graphics object themselves.
      HoloCapture.RectIntSink sink = graphics::method_25294;
      for (int i = 0; i < pings.size(); i++) {
        HoloState.Event ev = pings.get(i);
        if (ev.action() != HoloState.Action.PING_SLOT) {
          continue; // only slot pings get a frame
        }
        // A null result means the slot index has no on-screen position in this screen, so that
        // ping is skipped.
        int[] coords = HoloCapture.slotScreenCoords(screen, ev.slotIndex());
        if (coords == null) {
          continue;
        }
        // Age is clamped at zero, so a creation time slightly ahead of now does not give a
        // negative fade input.
        long age = Math.max(0L, now - ev.createdAtMs());
        int accent = accentFor(client, ev.sender(), now);
        HoloCapture.drawSlotPingRects(sink, coords[0], coords[1], accent, age);
      }
      // one banner for the newest ping
      HoloState.Event latest = pings.get(pings.size() - 1);
      // The last element of the list is treated as the newest. The banner is drawn even when that
      // ping is not a slot ping.
      class_2561 banner = HoloCapture.pingBannerComponent(mc, latest);
      // The box holds x, y, width and height, sized from the banner's text width. The text below
      // is centred horizontally in the box and sits 4 units below its top.
      int[] box = HoloCapture.bannerGeometry(screen, mc.field_1772.method_27525(banner));
      long age = Math.max(0L, now - latest.createdAtMs());
      int accent = accentFor(client, latest.sender(), now);
      HoloCapture.drawBannerBox(sink, box[0], box[1], box[2], box[3], accent, age);
      graphics.method_27534(
          mc.field_1772,
          banner,
          box[0] + box[2] / 2,
          box[1] + 4,
          HoloCapture.fadeTextColor(16185596, age));
    }

  }
}
