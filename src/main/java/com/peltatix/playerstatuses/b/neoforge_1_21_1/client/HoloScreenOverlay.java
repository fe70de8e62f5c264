/*
 * Attaches one renderable to an open container screen so local screen pings are painted over it on
 * every frame: a highlight for each slot ping, then a banner for the latest ping. Reflective
 * handles to the screen's renderable list and its add method are resolved once, in static
 * initialisers. attachIfNeeded uses them to inject the renderable only when none is present yet.
 * On each render the renderable reads the setting, the active pings and each sender's status from
 * the client core. It draws through the HoloCapture helpers with a rectangle sink that forwards to
 * GuiGraphics.fill.
 */
package com.peltatix.playerstatuses.b.neoforge_1_21_1.client;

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
 * Draws the local screen-ping overlay (slot highlights and banner) on top of an open
 * {@link AbstractContainerScreen}. Attached once per screen by adding one
 * {@link Renderable} to the screen's render list via reflection.
 *
 * <p>Reflection is required because the {@code renderables} list and the
 * {@code addRenderableOnly} method are not public. Lookup happens once at class-load;
 * if neither is found, attaching becomes a no-op rather than a crash.
 */
public final class HoloScreenOverlay {

    /**
     * Resolved when the class is initialised; null when Screen has no matching list field, which
     * sends attachIfNeeded down its add-method-only path.
     */
    private static final Field RENDERABLES_FIELD = findListField();
    /**
     * Null when no suitable method is found; the overlay is then appended to the list directly, or
     * nothing is attached if the list field is also missing.
     */
    private static final Method ADD_RENDERABLE_ONLY = findAddMethod();

    /** Last screen we attached the overlay to — guards against double-add if
     *  the renderables-list lookup ever fails and we have to remember the
     *  instance across frames. */
    private static WeakReference<Screen> lastAttached = new WeakReference<>(null);

    private HoloScreenOverlay() {}

    /** Attach the overlay to {@code screen} once per instance. No-op for
     *  non-container screens. */
    public static void attachIfNeeded(Screen screen) {
        // Only container screens have the slot grid that ping coordinates are taken from, and the
        // narrowed reference is what the renderable keeps.
        if (!(screen instanceof AbstractContainerScreen<?> acs)) return;
        try {
            if (RENDERABLES_FIELD != null) {
                // A field value that is not a List leaves list null and drops through to the
                // fallback path below.
                Object raw = RENDERABLES_FIELD.get(screen);
                @SuppressWarnings("unchecked")
                List<Object> list = (raw instanceof List<?>) ? (List<Object>) (List<?>) raw : null;
                if (list != null) {
                    for (int i = 0; i < list.size(); i++) {
                        // Scanning for an existing instance means repeated calls for the same
                        // screen add nothing, so a screen never holds two overlays through this
                        // path.
                        if (list.get(i) instanceof OverlayRenderable) return; // already injected for this instance
                    }
                    OverlayRenderable overlay = new OverlayRenderable(acs);
                    // The screen's own add method is preferred when found; the raw list is
                    // appended to only otherwise.
                    if (ADD_RENDERABLE_ONLY != null) {
                        ADD_RENDERABLE_ONLY.invoke(screen, overlay);
                    } else {
                        list.add(overlay);
                    }
                    // Recorded here as well, so the fallback branch recognises this screen if the
                    // list field later yields nothing for it.
                    lastAttached = new WeakReference<>(screen);
                    return;
                }
            }
            // Last-resort best-effort: only attach once per distinct screen instance so a single
            // open menu can never accumulate a duplicate of our overlay across frames.
            if (lastAttached.get() == screen) return;
            // With neither the list nor the add method available, this path attaches nothing.
            if (ADD_RENDERABLE_ONLY != null) {
                ADD_RENDERABLE_ONLY.invoke(screen, new OverlayRenderable(acs));
                // A weak reference lets a closed screen be garbage-collected even though it is
                // remembered here.
                lastAttached = new WeakReference<>(screen);
            }
        } catch (ReflectiveOperationException ignored) {
            // graceful no-op — the overlay simply isn't attached
        }
    }

    /** Accent colour for a ping: the sender's cached status accent, or a teal fallback
     *  when they have no status. */
    private static int accentFor(StatusClient client, UUID sender, long now) {
        // The current time is passed with the sender, so the lookup is for that sender's status at
        // this moment.
        PlayerStatus st = client.statusOf(sender, now);
        // Both a missing status and an explicit none status get the fallback colour.
        if (st == null || st.isNone()) return 0x45E6FF; // teal fallback
        return StatusIcon.accentRgb(st);
    }

    /** Resolve the {@code Screen.renderables}-equivalent list field by its
     *  {@code List<Renderable>} generic type, falling back to the field name.
     *  Returns {@code null} if no such field is found. */
    private static Field findListField() {
        // The first declared field typed exactly List with a single type argument of exactly
        // Renderable wins; a raw List or a List of a Renderable subtype is skipped.
        for (Field f : Screen.class.getDeclaredFields()) {
            // getType gives the declared class, so fields declared as ArrayList or another List
            // type don't qualify.
            if (f.getType() != List.class) continue;
            Type generic = f.getGenericType();
            if (!(generic instanceof ParameterizedType pt)) continue;
            Type[] args = pt.getActualTypeArguments();
            if (args.length != 1 || args[0] != Renderable.class) continue;
            f.setAccessible(true);
            return f;
        }
        // Fallback: a field literally named "renderables".
        try {
            // Reached only when the generic-type scan found nothing.
            Field f = Screen.class.getDeclaredField("renderables");
            f.setAccessible(true);
            return f;
        } catch (ReflectiveOperationException ignored) {
            return null;
        }
    }

    /** Prefer the {@code addRenderableOnly} explicitly-named method; fall back
     *  to any method taking one {@link Renderable} and returning it. */
    private static Method findAddMethod() {
        // A method named addRenderableOnly wins outright and ends the scan; otherwise byType keeps
        // the first method, in getDeclaredMethods order, that takes one Renderable and returns
        // Renderable.
        Method byName = null;
        Method byType = null;
        for (Method m : Screen.class.getDeclaredMethods()) {
            Class<?>[] params = m.getParameterTypes();
            if (params.length != 1 || params[0] != Renderable.class) continue;
            // Made accessible before the name check so whichever method is returned can be invoked
            // later.
            m.setAccessible(true);
            if ("addRenderableOnly".equals(m.getName())) {
                byName = m;
                break;
            }
            if (m.getReturnType() == Renderable.class && byType == null) {
                byType = m;
            }
        }
        return byName != null ? byName : byType; // may still be null — local-ping overlay is a graceful no-op
    }

    /** The injected renderable — paints the slot ping highlights on the
     *  menu's slots + the screen-ping banner/box. */
    private static final class OverlayRenderable implements Renderable {
        /**
         * Used for both slot coordinates and banner placement.
         */
        private final AbstractContainerScreen<?> screen;

        OverlayRenderable(AbstractContainerScreen<?> screen) {
            this.screen = screen;
        }

        @Override
        public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            // Everything is re-read on each render, so a toggled setting or a new ping shows on
            // the next frame without reattaching.
            StatusClient client = ClientSide.core();
            // A null setting value counts as off.
            if (!Boolean.TRUE.equals(client.settings().get(ClientSettings.ALLOW_HOLO_PINGS))) return;
            long now = System.currentTimeMillis();
            List<HoloState.Event> pings = client.activeLocalScreenPings(now);
            // The early return also keeps the pings.size() - 1 index below valid.
            if (pings.isEmpty()) return;
            Minecraft mc = Minecraft.getInstance();
            // Routes every rectangle the HoloCapture helpers produce into GuiGraphics.fill.
            HoloCapture.RectIntSink sink = (x0, y0, x1, y1, argb) -> graphics.fill(x0, y0, x1, y1, argb);
            for (int i = 0; i < pings.size(); i++) {
                HoloState.Event ev = pings.get(i);
                // Only slot pings get a highlight, but the banner below uses the last event
                // whatever its action.
                if (ev.action() != HoloState.Action.PING_SLOT) continue;
                // A ping whose slot index gives no coordinates is skipped.
                int[] c = HoloCapture.slotScreenCoords(screen, ev.slotIndex());
                if (c == null) continue;
                // Clamped at zero, so an event stamped slightly ahead counts as brand new:
                // createdAt 1005 at now 1000 gives age 0.
                long age = Math.max(0, now - ev.createdAtMs());
                int accent = accentFor(client, ev.sender(), now);
                HoloCapture.drawSlotPingRects(sink, c[0], c[1], accent, age);
            }
            // The banner describes only the last element of the list, which is taken as the latest
            // ping.
            HoloState.Event latest = pings.get(pings.size() - 1);
            Component banner = HoloCapture.pingBannerComponent(mc, latest);
            // box holds x, y, width and height: the text is centred at x plus half the width and
            // placed 4 units below the top.
            int[] box = HoloCapture.bannerGeometry(screen, mc.font.width(banner));
            long age = Math.max(0, now - latest.createdAtMs());
            int accent = accentFor(client, latest.sender(), now);
            HoloCapture.drawBannerBox(sink, box[0], box[1], box[2], box[3], accent, age);
            // The text fades with the same age that drives the banner box.
            graphics.drawCenteredString(mc.font, banner, box[0] + box[2] / 2, box[1] + 4,
                    HoloCapture.fadeTextColor(0xF6F8FC, age));
        }
    }
}
