/*
 * Attaches a renderable to container screens that draws local screen pings: a highlight on each
 * pinged slot and one banner for the newest ping. attachIfNeeded reads the screen's renderable
 * list through a field found once at class load. It skips screens that already carry an
 * OverlayRenderable and otherwise adds one through the located add method, or straight into the
 * list. When the list can't be read, the lastAttached weak reference serves as a once-per-screen
 * guard. Each frame, OverlayRenderable.render pulls the active pings from the StatusClient and
 * hands rectangle drawing to HoloCapture through a sink that fills on the GuiGraphics.
 */
package com.peltatix.playerstatuses.b.forge_1_21_1.client;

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
 * Paints screen pings over container screens.
 *
 * <p>Attached once per open screen: a {@link Renderable} appended to the
 * screen's renderables draws the slot highlights and the ping banner.</p>
 *
 * <p>The {@code Screen} renderable list is private, so it is found reflectively
 * by its generic type {@code List<Renderable>}, falling back to the field name.
 * A per-screen identity guard keeps the overlay from being added repeatedly when
 * the list cannot be inspected.</p>
 */
public final class HoloScreenOverlay {

    /**
     * Resolved once when the class loads. It is null when neither the typed search nor the name
     * fallback finds the field, which sends attachIfNeeded down the guard-only path.
     */
    private static final Field RENDERABLES_FIELD = findListField();
    /**
     * Null when no matching method exists. Then the overlay is appended to the list directly, or
     * not attached at all if the list is also unreachable.
     */
    private static final Method ADD_RENDERABLE_ONLY = findAddMethod();

    /**
     * Weak, so a closed screen can still be collected. It is compared by identity and holds only
     * the most recent screen, so on the fallback path two screens opened in turn would each pass
     * the guard again.
     */
    private static WeakReference<Screen> lastAttached = new WeakReference<>(null);

    private HoloScreenOverlay() {
    }

    /** Attach the pings overlay to a screen opening now, when it is a container. */
    public static void attachIfNeeded(Screen screen) {
        // Non-container screens get nothing. The pattern binding gives the overlay the typed
        // screen it needs for slot coordinates.
        if (!(screen instanceof AbstractContainerScreen<?> acs)) return;
        try {
            if (RENDERABLES_FIELD != null) {
                Object raw = RENDERABLES_FIELD.get(screen);
                if (raw instanceof List<?> list) {
                    // Scanning the live list means repeated calls for the same screen add nothing.
                    for (int i = 0; i < list.size(); i++) {
                        if (list.get(i) instanceof OverlayRenderable) return; // already on
                    }
                    OverlayRenderable overlay = new OverlayRenderable(acs);
                    // Uses the located Screen method when there is one; otherwise the list is cast
                    // and appended to directly.
                    if (ADD_RENDERABLE_ONLY != null) {
                        ADD_RENDERABLE_ONLY.invoke(screen, overlay);
                    } else {
                        @SuppressWarnings("unchecked")
                        List<Object> mutable = (List<Object>) list;
                        mutable.add(overlay);
                    }
                    // Recorded on this path too, so the fallback guard always names the last
                    // screen that got an overlay.
                    lastAttached = new WeakReference<>(screen);
                    return;
                }
            }
            // Renderable list unavailable: best-effort, fire once per screen instance.
            if (lastAttached.get() == screen) return;
            // With no add method there is nothing to attach, and the guard is left unchanged.
            if (ADD_RENDERABLE_ONLY != null) {
                ADD_RENDERABLE_ONLY.invoke(screen, new OverlayRenderable(acs));
                lastAttached = new WeakReference<>(screen);
            }
        } catch (ReflectiveOperationException ignored) {
            // Overlay is best-effort; never break screen rendering for it.
        }
    }

    /**
     * Takes the ping colour from the sender's current status. A sender with no status, or a none
     * status, gets a fixed fallback accent instead of the StatusIcon colour.
     */
    private static int accentFor(StatusClient client, UUID sender, long now) {
        PlayerStatus status = client.statusOf(sender, now);
        if (status == null || status.isNone()) return 4581119;
        return StatusIcon.accentRgb(status);
    }

    /** The {@code Screen.renderables} field: the field typed {@code List<Renderable>}.
     *  The raw type alone is {@code List}, so the generic signature is checked. */
    private static Field findListField() {
        // Searches only Screen's own declared fields, not subclasses. The first field whose
        // generic type is exactly List<Renderable> wins.
        for (Field f : Screen.class.getDeclaredFields()) {
            if (f.getType() != List.class) continue;
            Type generic = f.getGenericType();
            if (!(generic instanceof ParameterizedType pt)) continue;
            Type[] args = pt.getActualTypeArguments();
            // This is an exact class comparison, so a wildcard such as List<? extends Renderable>
            // is not a Class and does not match.
            if (args.length == 1 && args[0] == Renderable.class) {
                f.setAccessible(true);
                return f;
            }
        }
        // Reached only when no field matched by type. A missing name yields null rather than an
        // exception.
        try {
            Field fallback = Screen.class.getDeclaredField("renderables");
            fallback.setAccessible(true);
            return fallback;
        } catch (ReflectiveOperationException ignored) {
            return null;
        }
    }

    /** Prefer {@code addRenderableOnly}; otherwise any single-{@code Renderable}
     *  method that returns a {@code Renderable}. */
    private static Method findAddMethod() {
        // Scans Screen's declared methods. A name match ends the loop; otherwise byType keeps the
        // first method that both takes and returns Renderable.
        Method byName = null;
        Method byType = null;
        for (Method m : Screen.class.getDeclaredMethods()) {
            Class<?>[] params = m.getParameterTypes();
            if (params.length != 1 || params[0] != Renderable.class) continue;
            // Made accessible before the name check, so whichever candidate is returned can be
            // invoked.
            m.setAccessible(true);
            if ("addRenderableOnly".equals(m.getName())) {
                byName = m;
                break;
            }
            if (m.getReturnType() == Renderable.class && byType == null) byType = m;
        }
        return byName != null ? byName : byType;
    }

    /**
     * Created once per attached screen and holds that container screen for slot lookups.
     */
    private static final class OverlayRenderable implements Renderable {
        private final AbstractContainerScreen<?> screen;

        OverlayRenderable(AbstractContainerScreen<?> screen) {
            this.screen = screen;
        }

        @Override
        public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            // Re-reads the setting every frame, so turning pings off hides the overlay without
            // detaching it.
            StatusClient client = ClientSide.core();
            if (!Boolean.TRUE.equals(client.settings().get(ClientSettings.ALLOW_HOLO_PINGS))) return;
            long now = System.currentTimeMillis();
            List<HoloState.Event> pings = client.activeLocalScreenPings(now);
            // With no pings there is no banner either. This also keeps the pings.get(size - 1)
            // below from reading an empty list.
            if (pings.isEmpty()) return;
            Minecraft mc = Minecraft.getInstance();
            // Adapts HoloCapture's rectangle callback to GuiGraphics.fill in screen pixels.
            HoloCapture.RectIntSink sink = (x0, y0, x1, y1, argb) -> graphics.fill(x0, y0, x1, y1, argb);

            for (int i = 0; i < pings.size(); i++) {
                HoloState.Event ev = pings.get(i);
                // Only slot pings get a per-slot highlight, but any action can become the banner
                // below.
                if (ev.action() != HoloState.Action.PING_SLOT) continue;
                int[] coords = HoloCapture.slotScreenCoords(screen, ev.slotIndex());
                if (coords == null) continue; // the slot is not on this screen
                // Clamped at zero, so a createdAtMs ahead of the local clock still gives age 0.
                // For example, created at 1000 with now at 990 gives 0 rather than -10.
                long age = Math.max(0L, now - ev.createdAtMs());
                int accent = accentFor(client, ev.sender(), now);
                HoloCapture.drawSlotPingRects(sink, coords[0], coords[1], accent, age);
            }

            // The banner shows the last element, so it follows the order in which
            // activeLocalScreenPings returns events.
            HoloState.Event latest = pings.get(pings.size() - 1);
            Component banner = HoloCapture.pingBannerComponent(mc, latest);
            // The text is centred at box[0] + box[2] / 2, so box[2] acts as a width measured from
            // box[0], and the text top sits 4 pixels below box[1].
            int[] box = HoloCapture.bannerGeometry(screen, mc.font.width(banner));
            long age = Math.max(0L, now - latest.createdAtMs());
            int accent = accentFor(client, latest.sender(), now);
            HoloCapture.drawBannerBox(sink, box[0], box[1], box[2], box[3], accent, age);
            // The text colour fades with the same age as the banner box.
            graphics.drawCenteredString(mc.font, banner, box[0] + box[2] / 2, box[1] + 4,
                    HoloCapture.fadeTextColor(16185596, age));
        }
    }
}
