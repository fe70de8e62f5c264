/*
 * Draws holo pings on top of container screens by adding one extra Renderable to each screen's
 * renderable list, so the screen's own render pass calls it every frame. Screen's list field and
 * add method are found once by reflection when the class loads, and attachIfNeeded uses them. At
 * draw time the overlay reads the setting and the active local screen pings from the client core.
 * It outlines each pinged slot and shows a banner for the last ping, colored by the sender's
 * status accent and faded by age.
 */
package com.peltatix.playerstatuses.b.neoforge_1_20_4.client;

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

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;

/**
 * Draws slot pings and the latest ping banner on container screens by attaching an extra
 * {@link Renderable} to the screen's renderable list (found by reflection).
 */
public final class HoloScreenOverlay {

    /**
     * Screen's List<Renderable> field, or null when neither the type scan nor the name lookup
     * finds it; when null, attachIfNeeded cannot inspect the list and relies on lastAttached
     * instead.
     */
    private static final Field RENDERABLES_FIELD = findListField();

    private static final Method ADD_RENDERABLE_ONLY = findAddMethod();

    /**
     * Held weakly so remembering a screen does not keep it alive after it closes; consulted only
     * when the list field is unavailable.
     */
    private static WeakReference<Screen> lastAttached = new WeakReference<>(null);

    private HoloScreenOverlay() {}

    public static void attachIfNeeded(Screen screen) {
        if (!(screen instanceof AbstractContainerScreen<?> acs)) {
            return;
        }
        // Reflective failures are swallowed, so the screen simply gets no overlay rather than
        // failing.
        try {
            if (RENDERABLES_FIELD != null) {
                Object raw = RENDERABLES_FIELD.get(screen);
                if (raw instanceof java.util.List<?> list) {
                    // Scanning for an existing overlay keeps repeated calls from stacking
                    // duplicates; a screen that already has one returns here.
                    for (int i = 0; i < list.size(); i++) {
                        if (list.get(i) instanceof OverlayRenderable) {
                            return;
                        }
                    }
                    OverlayRenderable overlay = new OverlayRenderable(acs);
                    if (ADD_RENDERABLE_ONLY != null) {
                        ADD_RENDERABLE_ONLY.invoke(screen, overlay);
                    } else {
                        @SuppressWarnings("unchecked")
                        java.util.List<Object> mutable = (java.util.List<Object>) list;
                        mutable.add(overlay);
                    }
                    lastAttached = new WeakReference<>(screen);
                    return;
                }
            }
            // When the list cannot be read, duplicates are avoided only against the most recently
            // attached screen.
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
     * Colors a ping by its sender's current status; a null or none status falls back to a fixed
     * accent, so pings from players without a status still draw.
     */
    private static int accentFor(StatusClient client, java.util.UUID sender, long now) {
        PlayerStatus status = client.statusOf(sender, now);
        if (status == null || status.isNone()) {
            return 0x45E6FF;
        }
        return StatusIcon.accentRgb(status);
    }

    /**
     * Matches by generic type first, which finds the field whatever it is called, and only then
     * tries the name renderables; null means neither worked.
     */
    private static Field findListField() {
        for (Field f : Screen.class.getDeclaredFields()) {
            if (f.getType() == java.util.List.class) {
                Type generic = f.getGenericType();
                if (generic instanceof ParameterizedType p) {
                    Type[] args = p.getActualTypeArguments();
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
     * Among Screen's methods taking one Renderable, one named addRenderableOnly wins and ends the
     * scan; otherwise the first returning Renderable in reflection order is kept, or null if none
     * does.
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

    private static final class OverlayRenderable implements Renderable {

        private final AbstractContainerScreen<?> screen;

        OverlayRenderable(AbstractContainerScreen<?> screen) {
            this.screen = screen;
        }

        @Override
        public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            StatusClient client = ClientSide.core();
            // Comparing with Boolean.TRUE makes a null setting count as off.
            if (!Boolean.TRUE.equals(client.settings().get(ClientSettings.ALLOW_HOLO_PINGS))) {
                return;
            }
            long now = System.currentTimeMillis();
            java.util.List<HoloState.Event> pings = client.activeLocalScreenPings(now);
            if (pings.isEmpty()) {
                return;
            }
            Minecraft mc = Minecraft.getInstance();
            // Routes HoloCapture's rectangle callbacks into this frame's GuiGraphics.
            HoloCapture.RectIntSink sink = new HoloCapture.RectIntSink() {
                @Override
                public void fill(int x0, int y0, int x1, int y1, int argb) {
                    graphics.fill(x0, y0, x1, y1, argb);
                }
            };
            for (int i = 0; i < pings.size(); i++) {
                HoloState.Event e = pings.get(i);
                // Only slot pings get outlines; other actions still reach the banner if they are
                // last in the list.
                if (e.action() != HoloState.Action.PING_SLOT) {
                    continue;
                }
                int[] c = HoloCapture.slotScreenCoords(screen, e.slotIndex());
                if (c == null) {
                    continue;
                }
                // Clamped so a creation time later than now gives age 0 instead of a negative fade
                // input.
                long age = Math.max(0L, now - e.createdAtMs());
                int accent = accentFor(client, e.sender(), now);
                HoloCapture.drawSlotPingRects(sink, c[0], c[1], accent, age);
            }
            // The banner always describes the list's last element; the list is non-empty here
            // because of the early return above.
            HoloState.Event latest = pings.get(pings.size() - 1);
            net.minecraft.network.chat.Component banner = HoloCapture.pingBannerComponent(mc, latest);
            // box holds x, y, width and height, as the centering below shows: for x = 100 and
            // width 80 the text is centered at 140, four pixels below the box top.
            int[] box = HoloCapture.bannerGeometry(screen, mc.font.width(banner));
            long age = Math.max(0L, now - latest.createdAtMs());
            int accent = accentFor(client, latest.sender(), now);
            HoloCapture.drawBannerBox(sink, box[0], box[1], box[2], box[3], accent, age);
            graphics.drawCenteredString(
                    mc.font, banner, box[0] + box[2] / 2, box[1] + 4, HoloCapture.fadeTextColor(0xF6F8FC, age));
        }
    }
}
