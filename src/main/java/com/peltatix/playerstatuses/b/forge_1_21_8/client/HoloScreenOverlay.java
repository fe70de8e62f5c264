/*
 * Attaches one overlay renderable to an open container screen, and that overlay paints slot
 * highlights plus a banner for local holo screen pings each time the screen renders. The screen's
 * renderables field and its add method are found by reflection once, at class load; attachIfNeeded
 * uses them to check for an existing overlay and to add a new one. When the list can't be read,
 * the shared lastAttached reference is the only guard against attaching twice to the same screen.
 * Drawing is gated by the holo-ping setting and takes pings, slot positions and banner geometry
 * from StatusClient and HoloCapture.
 */
package com.peltatix.playerstatuses.b.forge_1_21_8.client;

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
 * Draws local holo screen pings over container screens by adding a small overlay
 * renderable to the screen, which delegates to {@link HoloCapture}'s helpers.
 *
 * <p>The renderables-list field is found by reflection:
 * <ol>
 *   <li><b>Structural:</b> the {@code List<Renderable>} field of {@link Screen}.
 *   <li><b>Fallback:</b> the {@code renderables} name, then null.
 * </ol>
 */
public final class HoloScreenOverlay {

    /**
     * Null when neither the typed field nor the named fallback exists; attachIfNeeded then falls
     * back to the lastAttached identity check.
     */
    private static final Field RENDERABLES_FIELD = findListField();
    /**
     * Null when Screen declares no one-argument method taking a Renderable; the list is then
     * written directly, or nothing is attached.
     */
    private static final Method ADD_RENDERABLE_ONLY = findAddMethod();

    /** Last screen the overlay was attached to. */
    private static WeakReference<Screen> lastAttached = new WeakReference<>(null);

    private HoloScreenOverlay() {}

    /**
     * May be called repeatedly for the same screen; the list scan or lastAttached keeps it to one
     * overlay. Non-container screens are skipped because the overlay needs the menu to map slots
     * to coordinates.
     */
    public static void attachIfNeeded(Screen screen) {
        if (!(screen instanceof AbstractContainerScreen<?> acs)) return;

        try {
            if (RENDERABLES_FIELD != null) {
                Object raw = RENDERABLES_FIELD.get(screen);
                if (raw instanceof List<?> list) {
                    for (int i = 0; i < list.size(); i++) {
                        // Matching by type means a screen re-initialised with the same list keeps
                        // its single overlay.
                        if (list.get(i) instanceof OverlayRenderable) return; // already present via list
                    }
                    OverlayRenderable overlay = new OverlayRenderable(acs);
                    if (ADD_RENDERABLE_ONLY != null) {
                        ADD_RENDERABLE_ONLY.invoke(screen, overlay);
                    } else {
                        @SuppressWarnings("unchecked")
                        List<Object> mutable = (List<Object>) (List<?>) list;
                        mutable.add(overlay);
                    }
                    lastAttached = new WeakReference<>(screen);
                    return;
                }
            }
            // Without a readable list, attach at most once per screen.
            if (lastAttached.get() == screen) return;
            // Reached only when the field is missing or not a List; with no add method as well, no
            // overlay is attached. Reflective failures are swallowed by the catch below.
            if (ADD_RENDERABLE_ONLY != null) {
                ADD_RENDERABLE_ONLY.invoke(screen, new OverlayRenderable(acs));
                lastAttached = new WeakReference<>(screen);
            }
        } catch (ReflectiveOperationException ignored) {
            // No overlay this screen; harmless.
        }
    }

    /**
     * A null or none status falls back to one fixed colour; any other status uses its StatusIcon
     * accent.
     */
    private static int accentFor(StatusClient client, UUID sender, long now) {
        PlayerStatus status = client.statusOf(sender, now);
        return (status == null || status.isNone())
                ? 0x45E6FF
                : StatusIcon.accentRgb(status);
    }

    /**
     * A field matches only if its declared type is exactly List and its single type argument is
     * exactly Renderable, so lists of other element types are passed over. If nothing matches, the
     * name lookup is tried, and null is returned if that fails too.
     */
    private static Field findListField() {
        for (Field f : Screen.class.getDeclaredFields()) {
            if (f.getType() != List.class) continue;
            Type generic = f.getGenericType();
            if (generic instanceof ParameterizedType pt) {
                Type[] args = pt.getActualTypeArguments();
                if (args.length == 1 && args[0] == Renderable.class) {
                    f.setAccessible(true);
                    return f;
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
     * Every one-argument Renderable method is made accessible as it is checked. An exact name
     * match ends the scan at once; otherwise the first such method that returns Renderable is kept
     * as the fallback.
     */
    private static Method findAddMethod() {
        Method byName = null;
        Method byType = null;
        for (Method m : Screen.class.getDeclaredMethods()) {
            Class<?>[] params = m.getParameterTypes();
            if (params.length != 1 || params[0] != Renderable.class) continue;
            m.setAccessible(true);
            if ("addRenderableOnly".equals(m.getName())) { byName = m; break; }
            if (m.getReturnType() == Renderable.class && byType == null) byType = m;
        }
        return byName != null ? byName : byType;
    }

    /** Minimal renderable carrying the screen so it can map menu slots to GUI coords. */
    private static final class OverlayRenderable implements Renderable {

        /**
         * Kept so that slot indices can be turned into this screen's GUI coordinates on each
         * render.
         */
        private final AbstractContainerScreen<?> screen;

        OverlayRenderable(AbstractContainerScreen<?> screen) {
            this.screen = screen;
        }

        @Override
        public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            StatusClient client = ClientSide.core();
            // Boolean.TRUE.equals treats a null setting as off.
            if (!Boolean.TRUE.equals(client.settings().get(ClientSettings.ALLOW_HOLO_PINGS))) return;

            long now = System.currentTimeMillis();
            // The last entry is treated as the newest and drives the banner at the end.
            List<HoloState.Event> pings = client.activeLocalScreenPings(now);
            if (pings.isEmpty()) return;

            var mc = Minecraft.getInstance();
            // Adapts GuiGraphics.fill to the sink, so HoloCapture draws its rectangles without
            // depending on GuiGraphics.
            HoloCapture.RectIntSink sink = graphics::fill;

            for (int i = 0; i < pings.size(); i++) {
                HoloState.Event ev = pings.get(i);
                // Only slot pings get a highlight, but a ping of another kind still produces the
                // banner if it is the last one.
                if (ev.action() != HoloState.Action.PING_SLOT) continue;
                int[] coords = HoloCapture.slotScreenCoords(screen, ev.slotIndex());
                if (coords == null) continue;
                // Clamped so that a creation time ahead of the clock gives age 0 instead of a
                // negative fade input.
                long age = Math.max(0L, now - ev.createdAtMs());
                int accent = accentFor(client, ev.sender(), now);
                HoloCapture.drawSlotPingRects(sink, coords[0], coords[1], accent, age);
            }

            // The list can't be empty here because of the early return above.
            HoloState.Event latest = pings.get(pings.size() - 1);
            Component banner = HoloCapture.pingBannerComponent(mc, latest);
            // box is read as x, y, width, height: the text is centred at x + width/2 and sits 4
            // pixels below the top.
            int[] box = HoloCapture.bannerGeometry(screen, mc.font.width(banner));
            long age = Math.max(0L, now - latest.createdAtMs());
            int accent = accentFor(client, latest.sender(), now);
            HoloCapture.drawBannerBox(sink, box[0], box[1], box[2], box[3], accent, age);
            graphics.drawCenteredString(mc.font, banner,
                    box[0] + box[2] / 2, box[1] + 4, HoloCapture.fadeTextColor(0xF6F8FC, age));
        }
    }
}
