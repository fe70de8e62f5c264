/*
 * Puts a ping overlay inside an open container screen's own renderables list, so pings draw over
 * the screen's contents each frame without a separate render hook. The screen's internals are
 * reached by reflection that is resolved once when the class loads: the list field and a
 * registration method are each found by their shape, with a fallback. attachIfNeeded may be called
 * many times for the same screen, because it checks for an existing overlay first. Each frame the
 * overlay reads live pings from the client core, draws slot highlights through HoloCapture, then
 * draws a banner for the last ping, coloured by the sender's status accent.
 */
package com.peltatix.playerstatuses.b.forge_1_20_6.client;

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
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;

/**
 * Draws hologram pings on an open container screen. A single Renderable is appended
 * to the screen's renderables, so it draws after the screen's own contents and only
 * while that screen is open.
 */
public final class HoloScreenOverlay {
    // The screen's renderables list, found by its List<Renderable> shape, with a
    // fallback to the name "renderables".
    private static final Field RENDERABLES_FIELD = findListField();
    // addRenderableOnly when available; otherwise a declared Renderable-returning
    // method taking a single Renderable.
    private static final Method ADD_RENDERABLE_ONLY = findAddMethod();
    /**
     * The screen that last received an overlay; only the fallback path reads it. Because it is
     * held weakly, this static field does not keep a closed screen reachable.
     */
    private static WeakReference<Screen> lastAttached = new WeakReference<>(null);

    private HoloScreenOverlay() {
    }

    /**
     * Adds the ping overlay to the open container screen unless it is already there.
     * Uses the add method when found, otherwise appends to the renderables list directly.
     */
    public static void attachIfNeeded(Screen screen) {
        // Only container screens have slots to ping, so any other screen returns unchanged.
        if (!(screen instanceof AbstractContainerScreen<?> acs)) return;
        try {
            if (RENDERABLES_FIELD != null) {
                Object raw = RENDERABLES_FIELD.get(screen);
                if (raw instanceof List<?> list) {
                    // Check membership in the current list rather than trusting a
                    // per-screen flag, since the list may have been replaced.
                    for (int i = 0; i < list.size(); i++) {
                        // One overlay is enough, since a second would draw every ping twice.
                        if (list.get(i) instanceof OverlayRenderable) return;
                    }
                    final OverlayRenderable overlay = new OverlayRenderable(acs);
                    if (ADD_RENDERABLE_ONLY != null) {
                        // The screen's own registration method is preferred when it was found; the
                        // direct list add below is used only when no such method exists.
                        ADD_RENDERABLE_ONLY.invoke(screen, overlay);
                    } else {
                        @SuppressWarnings("unchecked")
                        final List<Object> mutable = (List<Object>) list;
                        mutable.add(overlay);
                    }
                    // Recorded on this path too, so the fallback check below stays in step with
                    // what was last attached.
                    lastAttached = new WeakReference<>(screen);
                    return;
                }
            }
            // List not discoverable: fall back to the identity flag + standard add
            // (one screen must not stack duplicates).
            if (lastAttached.get() == screen) return;
            // With no add method here either, nothing is attached and lastAttached is left as it
            // was, so a later call tries again.
            if (ADD_RENDERABLE_ONLY != null) {
                ADD_RENDERABLE_ONLY.invoke(screen, new OverlayRenderable(acs));
                lastAttached = new WeakReference<>(screen);
            }
        } catch (final ReflectiveOperationException ignored) {
            // Reflection failed: skip pings rather than risk the screen.
        }
    }

    /**
     * Returns the sender's status accent, or a fixed default colour when the sender has no status
     * or a status of none.
     */
    private static int accentFor(final StatusClient client, final UUID sender, final long now) {
        final PlayerStatus status = client.statusOf(sender, now);
        if (status == null || status.isNone()) return 0x45E6FF;
        return StatusIcon.accentRgb(status);
    }

    /** Locates a List<Renderable> field of the Screen class, structurally. */
    private static Field findListField() {
        // Only fields declared directly on Screen are scanned. The first field whose raw type is
        // List and whose single type argument is exactly Renderable wins, so a raw List or List<?
        // extends Renderable> does not match.
        for (final Field f : Screen.class.getDeclaredFields()) {
            if (f.getType() != List.class) continue;
            final Type generic = f.getGenericType();
            if (generic instanceof ParameterizedType pt) {
                final Type[] args = pt.getActualTypeArguments();
                if (args.length == 1 && args[0] == Renderable.class) {
                    f.setAccessible(true);
                    return f;
                }
            }
        }
        // Name fallback.
        try {
            // This is reached only when no field matched by shape; returning null makes
            // attachIfNeeded skip the list path.
            final Field fallback = Screen.class.getDeclaredField("renderables");
            fallback.setAccessible(true);
            return fallback;
        } catch (final ReflectiveOperationException ignored) {
            return null;
        }
    }

    /**
     * The method used to register the overlay: among Screen's declared methods taking a
     * single Renderable, addRenderableOnly by name, otherwise the first one returning
     * Renderable; null when absent.
     */
    private static Method findAddMethod() {
        Method byName = null;
        Method byType = null;
        for (final Method m : Screen.class.getDeclaredMethods()) {
            final Class<?>[] p = m.getParameterTypes();
            if (p.length != 1 || p[0] != Renderable.class) continue;
            // The method is made accessible before the name test, so whichever one is returned can
            // be invoked even if it is not public.
            m.setAccessible(true);
            if ("addRenderableOnly".equals(m.getName())) {
                byName = m;
                // A name match ends the search at once; otherwise byType keeps the first candidate
                // in declaration order that returns Renderable.
                break;
            }
            if (m.getReturnType() == Renderable.class && byType == null) byType = m;
        }
        return byName != null ? byName : byType;
    }

    /**
     * Renderable drawing slot pings and the latest ping's banner. Self-gates on the
     * setting and live pings, so attaching it once per screen is safe.
     */
    private static final class OverlayRenderable implements Renderable {
        private final AbstractContainerScreen<?> screen;

        OverlayRenderable(final AbstractContainerScreen<?> screen) {
            this.screen = screen;
        }

        @Override
        public void render(final GuiGraphics graphics, final int mouseX, final int mouseY,
                           final float partialTick) {
            final StatusClient client = ClientSide.core();
            // A missing or null setting counts as off.
            if (!Boolean.TRUE.equals(client.settings().get(ClientSettings.ALLOW_HOLO_PINGS))) {
                return;
            }
            final long now = System.currentTimeMillis();
            final List<HoloState.Event> pings = client.activeLocalScreenPings(now);
            // This also guarantees that the list has a last element for the banner below.
            if (pings.isEmpty()) return;
            final Minecraft mc = Minecraft.getInstance();

            // Adapts HoloCapture's rectangle callback to GuiGraphics.fill.
            final HoloCapture.RectIntSink sink = (x0, y0, x1, y1, argb) ->
                    graphics.fill(x0, y0, x1, y1, argb);
            for (int i = 0; i < pings.size(); i++) {
                final HoloState.Event ev = pings.get(i);
                // Only slot pings get a slot highlight, but every ping can still supply the
                // banner.
                if (ev.action() != HoloState.Action.PING_SLOT) continue;
                final int[] coords = HoloCapture.slotScreenCoords(screen, ev.slotIndex());
                // Null means the slot index has no on-screen position in this screen, so that ping
                // is skipped.
                if (coords == null) continue;
                // A ping stamped later than this clock is clamped to age 0, so the fade never
                // receives a negative age.
                final long age = Math.max(0, now - ev.createdAtMs());
                final int accent = HoloScreenOverlay.accentFor(client, ev.sender(), now);
                HoloCapture.drawSlotPingRects(sink, coords[0], coords[1], accent, age);
            }
            // The banner always uses the list's last entry, whatever its action.
            final HoloState.Event latest = pings.get(pings.size() - 1);
            final Component banner = HoloCapture.pingBannerComponent(mc, latest);
            final int[] box = HoloCapture.bannerGeometry(screen, mc.font.width(banner));
            final long age = Math.max(0, now - latest.createdAtMs());
            final int accent = HoloScreenOverlay.accentFor(client, latest.sender(), now);
            HoloCapture.drawBannerBox(sink, box[0], box[1], box[2], box[3], accent, age);
            // box is read as x, y, width, height. For example, box[0]=100 and box[2]=60 centre the
            // text at x=130, 4 pixels below the box top, faded by the same age as the box.
            graphics.drawCenteredString(mc.font, banner, box[0] + box[2] / 2, box[1] + 4,
                    HoloCapture.fadeTextColor(0xF6F8FC, age));
        }
    }
}
