/*
 * Attaches a renderable to an open container screen, and on each frame it highlights the slots
 * pinged in that screen and draws a banner for the newest screen ping. attachIfNeeded is the entry
 * point. It uses two reflection handles resolved once at class load: the screen's renderables list
 * field and an adder method. When the list can't be read, it falls back to a weak reference to the
 * last screen to avoid duplicate attachment. The overlay reads the holo-ping setting and the
 * active pings from ClientSide.core() each frame. It maps slot indices through HoloCapture and
 * draws every rect through a sink backed by the graphics fill.
 */
package com.peltatix.playerstatuses.b.neoforge_26.client;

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

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;

/**
 * Draws slot pings over an open container screen: a highlight on every pinged slot of that screen
 * and a banner describing the latest ping.
 *
 * <p>It is attached as a plain {@link Renderable} to the screen's {@code renderables}, either through
 * {@code addRenderableOnly} when that method can be found, or by appending to the list directly.</p>
 */
public final class HoloScreenOverlay {

  /**
   * Resolved {@link Screen}{@code .renderables} field (the {@code List<Renderable>}), or {@code null}
   * when it can't be found. Used to check whether the overlay is already attached.
   */
  private static final Field RENDERABLES_FIELD = findListField();

  /**
   * Resolved {@code Screen#addRenderableOnly(Renderable)} (or another one-arg {@link Renderable}
   * adder returning {@link Renderable}), or {@code null} if absent.
   */
  private static final Method ADD_RENDERABLE_ONLY = findAddMethod();

  /**
   * The last screen the overlay was attached to — the duplicate-append guard when the
   * {@code renderables} list can't be read. Held weakly so a closed screen is never pinned.
   */
  private static WeakReference<Screen> lastAttached = new WeakReference<>(null);

  private HoloScreenOverlay() {
  }

  /**
   * Attaches the overlay to {@code screen} if it's a container screen and the overlay isn't already
   * there. Reflection failures are swallowed — never break a menu.
   */
  public static void attachIfNeeded(final Screen screen) {
    // Non-container screens are ignored; the typed pattern variable is what the overlay needs to
    // turn slot indices into screen coordinates.
    if (!(screen instanceof AbstractContainerScreen<?> containerScreen)) {
      return;
    }
    // ReflectiveOperationException covers IllegalAccessException from the field read and
    // InvocationTargetException from the adder; other runtime exceptions are not caught here.
    try {
      // With a readable list, the list itself is the duplicate guard: any OverlayRenderable
      // already in it means repeated calls on the same screen attach at most one overlay.
      if (RENDERABLES_FIELD != null) {
        final Object raw = RENDERABLES_FIELD.get(screen);
        // A null or non-List field value skips this block and falls through to the weak-reference
        // path.
        if (raw instanceof List<?> list) {
          // Already present → nothing to do.
          for (final Object r : list) {
            if (r instanceof OverlayRenderable) {
              return;
            }
          }
          final OverlayRenderable overlay = new OverlayRenderable(containerScreen);
          if (ADD_RENDERABLE_ONLY != null) {
            // Going through the screen's own adder lets it do whatever it normally does for
            // renderables; the returned value is not used.
            ADD_RENDERABLE_ONLY.invoke(screen, overlay);
          } else {
            // No adder method: append to the list directly.
            @SuppressWarnings("unchecked") final List<Object> live = (List<Object>) list;
            // The list is the object held in the screen's field, not a copy, so the appended
            // overlay is drawn on the screen's next render pass.
            live.add(overlay);
          }
          // Recorded on this path as well, so lastAttached always names the most recently attached
          // screen whichever path was taken.
          lastAttached = new WeakReference<>(screen);
          return;
        }
      }
      // The list couldn't be read: attach through the adder, deduplicated via `lastAttached`.
      if (lastAttached.get() == screen) {
        return;
      }
      // With neither the list nor the adder available, nothing is attached and lastAttached is
      // left unchanged, so a later call tries again.
      if (ADD_RENDERABLE_ONLY != null) {
        ADD_RENDERABLE_ONLY.invoke(screen, new OverlayRenderable(containerScreen));
        lastAttached = new WeakReference<>(screen);
      }
    } catch (final ReflectiveOperationException ignored) {
      // Best-effort — a failed attach leaves the slot un-indicated, never broken.
    }
  }

  /**
   * The accent colour for a ping from {@code sender}: the sender's status accent, or a default cyan
   * when they show no status.
   */
  private static int accentFor(final Minecraft mc, final StatusClient sc, final UUID sender, final long now) {
    // A null status and a "none" status both fall through to the default accent.
    final PlayerStatus status = sc.statusOf(sender, now);
    if (status != null && !status.isNone()) {
      return StatusIcon.accentRgb(status);
    }
    return 0x45E6FF;
  }

  // ── binding ────────────────────────────────────────────────────────────────

  /**
   * The first {@link List}{@code <Renderable>} declared on {@link Screen}, falling back to the field
   * named {@code renderables}, or {@code null} if neither can be found.
   */
  @SuppressWarnings("unchecked")
  private static Field findListField() {
    // A field matches only if its declared type is exactly List and its single type argument is
    // exactly Renderable; a wildcard such as List<? extends Renderable> does not match.
    for (final Field f : Screen.class.getDeclaredFields()) {
      if (f.getType() != List.class) {
        continue;
      }
      final Type g = f.getGenericType();
      if (g instanceof ParameterizedType pt) {
        final Type[] args = pt.getActualTypeArguments();
        if (args.length == 1 && args[0] == Renderable.class) {
          f.setAccessible(true);
          return f;
        }
      }
    }
    // Fallback by name when no field carried the exact List<Renderable> signature; a missing field
    // yields null rather than an exception.
    try {
      final Field f = Screen.class.getDeclaredField("renderables");
      f.setAccessible(true);
      return f;
    } catch (final ReflectiveOperationException odd) {
      return null;
    }
  }

  /**
   * The {@code Screen#addRenderableOnly(Renderable)} method, else the first one-arg
   * {@link Renderable} method returning {@link Renderable}, or {@code null} if neither exists.
   */
  private static Method findAddMethod() {
    Method onlyEff = null;
    Method parametric = null;
    // Only methods declared on Screen itself are scanned, not inherited ones. Each one-arg
    // Renderable candidate is made accessible before its name is checked.
    for (final Method m : Screen.class.getDeclaredMethods()) {
      final Class<?>[] p = m.getParameterTypes();
      if (p.length != 1 || p[0] != Renderable.class) {
        continue;
      }
      m.setAccessible(true);
      if ("addRenderableOnly".equals(m.getName())) {
        onlyEff = m;
        // Stopping at the first addRenderableOnly gives it priority over any parametric candidate
        // found earlier in the scan.
        break;
      }
      // Only the first one-arg method that returns Renderable is kept, as the fallback.
      if (m.getReturnType() == Renderable.class && parametric == null) {
        parametric = m;
      }
    }
    return onlyEff != null ? onlyEff : parametric;
  }

  // ── overlay drawn over the container ──────────────────────────────────────

  /**
   * The overlay drawn over the open container: a highlight on every slot pinged in this screen and
   * a banner for the latest ping.
   */
  private static final class OverlayRenderable implements Renderable {

    /**
     * The open container this indication belongs to.
     */
    private final AbstractContainerScreen<?> screen;

    OverlayRenderable(final AbstractContainerScreen<?> screen) {
      this.screen = screen;
    }

    @Override
    public void extractRenderState(final GuiGraphicsExtractor g, final int mouseX, final int mouseY, final float partialTick) {
      // Only draw when the player allows holo pings.
      final StatusClient sc = ClientSide.core();
      // Boolean.TRUE.equals treats a missing or null setting as off.
      if (!Boolean.TRUE.equals(sc.settings().get(ClientSettings.ALLOW_HOLO_PINGS))) {
        return;
      }

      // One timestamp per frame is shared by the ping query, the ages and the accent lookups, so
      // they all agree.
      final long now = System.currentTimeMillis();
      // The active screen pings; each slot ping is placed on its own slot in this screen, and the
      // latest one additionally renders the banner.
      final List<HoloState.Event> pings = sc.activeLocalScreenPings(now);
      // This early return also protects pings.get(size − 1) below from an empty list.
      if (pings.isEmpty()) {
        return;
      }

      final Minecraft mc = Minecraft.getInstance();
      // The method reference adapts the graphics fill to HoloCapture's rect sink, so its drawing
      // helpers write straight into this frame.
      final HoloCapture.RectIntSink sink = g::fill;
      for (final HoloState.Event ev : pings) {
        // Non-slot events get no highlight, but if one is last in the list it still gets the
        // banner.
        if (ev.action() != HoloState.Action.PING_SLOT) {
          continue;
        }
        final int[] slotXy = HoloCapture.slotScreenCoords(screen, ev.slotIndex());
        if (slotXy == null) {
          continue; // not part of this screen
        }
        // Clamped so an event stamped later than now gets age 0 instead of a negative age; for
        // example, created at 1500 with now at 1000 gives 0.
        final long age = Math.max(0L, now - ev.createdAtMs());
        final int accent = accentFor(mc, sc, ev.sender(), now);
        HoloCapture.drawSlotPingRects(sink, slotXy[0], slotXy[1], accent, age);
      }

      // Banner for the latest ping.
      final HoloState.Event current = pings.get(pings.size() - 1);
      final Component label = HoloCapture.pingBannerComponent(mc, current);
      // box is read as x, y, width, height: for x = 100 and width = 80 the label below is centred
      // at 140, 4 pixels under the box top.
      final int[] box = HoloCapture.bannerGeometry(screen, mc.font.width(label));
      final long age = Math.max(0L, now - current.createdAtMs());
      final int accent = accentFor(mc, sc, current.sender(), now);
      HoloCapture.drawBannerBox(sink, box[0], box[1], box[2], box[3], accent, age);
      // The label colour fades with the same age as the banner box, so text and box fade together.
      g.centeredText(mc.font, label, box[0] + box[2] / 2, box[1] + 4, HoloCapture.fadeTextColor(0xF6F8FC, age));
    }
  }

}
