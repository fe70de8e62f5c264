/*
 * Injects a drawable into open container screens so that active local slot pings are painted over
 * the screen. attachIfNeeded reads the screen's renderable list by reflection, stops if an
 * OverlayRenderable is already present, and otherwise adds one, either through the screen's add
 * method or straight into the list. On every draw the overlay reads the setting and the active
 * pings from the client core, highlights each pinged slot and draws one banner for the newest
 * ping. The Field and Method are resolved once at class load, and when both are missing nothing is
 * ever attached.
 */
package com.peltatix.playerstatuses.b.forge_1_19_4.client;

import com.peltatix.playerstatuses.ClientSettings;
import com.peltatix.playerstatuses.HoloState;
import com.peltatix.playerstatuses.PlayerStatus;
import com.peltatix.playerstatuses.StatusClient;
import com.peltatix.playerstatuses.StatusIcon;
import com.mojang.blaze3d.vertex.PoseStack;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiComponent;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;

public final class HoloScreenOverlay {
  /**
   * Resolved once at class load. It is null when no matching field exists, and then attachIfNeeded
   * falls back to the lastAttached identity check.
   */
  private static final Field RENDERABLES_FIELD = findListField();
  private static final Method ADD_RENDERABLE_ONLY = findAddMethod();
  /**
   * Used only when the renderables list cannot be read. It is held weakly so a closed screen can
   * still be collected, and it is compared by identity so the same screen is not attached twice.
   */
  private static WeakReference<Screen> lastAttached = new WeakReference<>(null);

  private HoloScreenOverlay() {}

  @SuppressWarnings("unchecked")
  public static void attachIfNeeded(Screen screen) {
    // Non-container screens get nothing, because the overlay needs the container screen to locate
    // slots and place the banner.
    if (!(screen instanceof AbstractContainerScreen<?> acs)) {
      return;
    }
    try {
      if (RENDERABLES_FIELD != null) {
        Object raw = RENDERABLES_FIELD.get(screen);
        if (raw instanceof List<?> list) {
          // Scanning for an existing overlay lets this method be called repeatedly for the same
          // screen without stacking duplicate overlays.
          for (int i = 0; i < list.size(); i++) {
            if (list.get(i) instanceof OverlayRenderable) {
              return;
            }
          }
          OverlayRenderable overlay = new OverlayRenderable(acs);
          if (ADD_RENDERABLE_ONLY != null) {
            ADD_RENDERABLE_ONLY.invoke(screen, overlay);
          } else {
            // The unchecked cast lets the overlay go straight into the screen's own renderables
            // list when no add method was found.
            List<Object> mutable = (List<Object>) list;
            mutable.add(overlay);
          }
          lastAttached = new WeakReference<>(screen);
          return;
        }
      }
      // Without a readable list, identity with the last attached screen is the only duplicate
      // check available.
      if (lastAttached.get() == screen) {
        return;
      }
      if (ADD_RENDERABLE_ONLY != null) {
        ADD_RENDERABLE_ONLY.invoke(screen, new OverlayRenderable(acs));
        lastAttached = new WeakReference<>(screen);
      }
    } catch (ReflectiveOperationException ignored) {
    }
  }

  /**
   * Returns the sender's status accent colour, or a fixed fallback colour when the sender has no
   * status or a none status.
   */
  private static int accentFor(StatusClient client, UUID sender, long now) {
    PlayerStatus status = client.statusOf(sender, now);
    if (status == null || status.isNone()) return 0x45E6FF;
    return StatusIcon.accentRgb(status);
  }

  /**
   * Prefers a declared List<Renderable> field matched by its generic type, then falls back to a
   * field named renderables, and returns null if neither exists. The field is made accessible
   * before it is returned so that get() can read it.
   */
  private static Field findListField() {
    for (Field f : Screen.class.getDeclaredFields()) {
      if (f.getType() == List.class) {
        Type generic = f.getGenericType();
        if (generic instanceof ParameterizedType pt) {
          Type[] args = pt.getActualTypeArguments();
          if (args.length == 1 && args[0] == Renderable.class) {
            f.setAccessible(true);
            return f;
          }
        }
      }
    }
    try {
      Field fallback = Screen.class.getDeclaredField("renderables");
      fallback.setAccessible(true);
      return fallback;
    } catch (ReflectiveOperationException ignored) {
      return null;
    }
  }

  /**
   * Scans declared one-argument methods that take a Renderable. One named addRenderableOnly wins
   * at once; otherwise the first that also returns Renderable is kept. A null result makes
   * attachIfNeeded add to the list directly.
   */
  private static Method findAddMethod() {
    Method byName = null;
    Method byType = null;
    for (Method m : Screen.class.getDeclaredMethods()) {
      Class<?>[] params = m.getParameterTypes();
      if (params.length == 1 && params[0] == Renderable.class) {
        m.setAccessible(true);
        if ("addRenderableOnly".equals(m.getName())) {
          byName = m;
          break;
        }
        if (m.getReturnType() == Renderable.class && byType == null) {
          byType = m;
        }
      }
    }
    return byName != null ? byName : byType;
  }

  /**
   * Keeps the container screen so slot coordinates and banner placement can be computed from it at
   * draw time.
   */
  private static final class OverlayRenderable implements Renderable {
    private final AbstractContainerScreen<?> screen;

    OverlayRenderable(AbstractContainerScreen<?> screen) {
      this.screen = screen;
    }

    @Override
    public void m_86412_(PoseStack poseStack, int mouseX, int mouseY, float partialTick) {
      StatusClient client = ClientSide.core();
      // Boolean.TRUE.equals treats both a null and a false setting as disabled.
      if (!Boolean.TRUE.equals(client.settings().get(ClientSettings.ALLOW_HOLO_PINGS))) {
        return;
      }
      long now = System.currentTimeMillis();
      // The last element of this list is used as the newest ping for the banner below.
      List<HoloState.Event> pings = client.activeLocalScreenPings(now);
      if (pings.isEmpty()) {
        return;
      }
      Minecraft mc = Minecraft.m_91087_();
      // Adapter that routes HoloCapture's rectangle fills to the GUI fill call on this frame's
      // pose stack.
      HoloCapture.RectIntSink sink =
          new HoloCapture.RectIntSink() {
            @Override
            public void fill(int x0, int y0, int x1, int y1, int argb) {
              GuiComponent.m_93172_(poseStack, x0, y0, x1, y1, argb);
            }
          };
      for (int i = 0; i < pings.size(); i++) {
        HoloState.Event ev = pings.get(i);
        // Only slot pings get a highlight, but the banner below uses the last event whatever its
        // action.
        if (ev.action() != HoloState.Action.PING_SLOT) continue;
        int[] coords = HoloCapture.slotScreenCoords(screen, ev.slotIndex());
        // Null coordinates mean the slot cannot be placed on this screen, so that ping is skipped.
        if (coords == null) continue;
        // Clamped at zero so a creation time slightly in the future cannot give a negative age to
        // the fade.
        long age = Math.max(0, now - ev.createdAtMs());
        int accent = accentFor(client, ev.sender(), now);
        HoloCapture.drawSlotPingRects(sink, coords[0], coords[1], accent, age);
      }
      // Only the most recent ping gets a banner; earlier pings keep just their slot highlight.
      HoloState.Event latest = pings.get(pings.size() - 1);
      Component banner = HoloCapture.pingBannerComponent(mc, latest);
      // box holds x, y, width and height. The text is centred at x + width / 2, 4 pixels below the
      // top; a box at x 100 with width 60 centres the text at 130.
      int[] box = HoloCapture.bannerGeometry(screen, mc.f_91062_.m_92852_(banner));
      long age = Math.max(0, now - latest.createdAtMs());
      int accent = accentFor(client, latest.sender(), now);
      HoloCapture.drawBannerBox(sink, box[0], box[1], box[2], box[3], accent, age);
      GuiComponent.m_93215_(
          poseStack,
          mc.f_91062_,
          banner,
          box[0] + box[2] / 2,
          box[1] + 4,
          HoloCapture.fadeTextColor(0xF6F8FC, age));
    }
  }
}
