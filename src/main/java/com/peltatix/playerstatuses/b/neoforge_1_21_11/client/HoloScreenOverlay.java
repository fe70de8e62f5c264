/*
 * Adds a renderable to open container screens that draws highlights on pinged slots and a banner
 * for the newest ping, using the local player's active screen pings. attachIfNeeded reads the
 * screen's list of renderables through reflection; the field and the add method are looked up
 * once, when the class loads. Because it first checks that list for an OverlayRenderable, repeated
 * calls for one screen add only one overlay. When the list can't be read, a weak reference to the
 * last screen attached serves as the duplicate check. Each frame, the overlay reads settings and
 * pings from ClientSide.core() and draws through the HoloCapture helpers.
 */
package com.peltatix.playerstatuses.b.neoforge_1_21_11.client;

import com.peltatix.playerstatuses.PlayerStatus;
import com.peltatix.playerstatuses.StatusClient;
import com.peltatix.playerstatuses.StatusIcon;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;

public final class HoloScreenOverlay {
    /**
     * Null when neither a List<Renderable> field nor a field named "renderables" exists on Screen.
     * In that case attachIfNeeded falls through to the path that uses the weak reference.
     */
    private static final Field RENDERABLES_FIELD = findListField();
    /**
     * Null when no one-parameter Renderable method is found. The overlay is then appended to the
     * list directly, or, if the list can't be read either, never attached.
     */
    private static final Method ADD_RENDERABLE_ONLY = findAddMethod();
    /**
     * Held weakly so that remembering a screen doesn't keep it reachable after it closes. It is
     * read only on the path where the renderable list is unavailable.
     */
    private static WeakReference<Screen> lastAttached = new WeakReference<Screen>(null);

    private HoloScreenOverlay() {
    }

    public static void attachIfNeeded(Screen screen) {
        // Only container screens get an overlay, because the overlay maps slot indices to
        // positions on that screen.
        if (!(screen instanceof AbstractContainerScreen<?> containerScreen)) return;
        try {
            if (RENDERABLES_FIELD != null) {
                Object raw = RENDERABLES_FIELD.get(screen);
                if (raw instanceof List<?> list) {
                    // An overlay already in the list ends the call, so calling this every frame
                    // for the same screen still adds just one.
                    for (int i = 0; i < list.size(); i++) {
                        if (list.get(i) instanceof OverlayRenderable) return;
                    }
                    OverlayRenderable overlay = new OverlayRenderable(containerScreen);
                    // The screen's own add method is preferred when it was found; otherwise the
                    // raw list is mutated directly.
                    if (ADD_RENDERABLE_ONLY != null) {
                        ADD_RENDERABLE_ONLY.invoke(screen, overlay);
                    } else {
                        @SuppressWarnings("unchecked")
                        List<Object> mutable = (List<Object>) list;
                        mutable.add(overlay);
                    }
                    lastAttached = new WeakReference<Screen>(screen);
                    return;
                }
            }

            // Without the list, the last screen attached is the only way to tell whether this
            // screen already has an overlay.
            if (lastAttached.get() == screen) return;
            if (ADD_RENDERABLE_ONLY != null) {
                ADD_RENDERABLE_ONLY.invoke(screen, new OverlayRenderable(containerScreen));
                lastAttached = new WeakReference<Screen>(screen);
            }
        } catch (ReflectiveOperationException ignored) {
        }
    }

    /**
     * Pings are tinted with the sender's status accent, or with 0x45E6FF when the sender has no
     * status or a none status.
     */
    private static int accentFor(StatusClient client, java.util.UUID sender, long now) {
        PlayerStatus status = client.statusOf(sender, now);
        return status == null || status.isNone() ? 0x45E6FF : StatusIcon.accentRgb(status);
    }

    /**
     * Matches by generic type first, so the field is found even if its name differs: the type must
     * be exactly List and its single type argument exactly Renderable. Only after that does it
     * fall back to the name "renderables". setAccessible lets get() read a private field.
     */
    private static Field findListField() {
        for (Field f : Screen.class.getDeclaredFields()) {
            if (f.getType() != List.class) continue;
            Type generic = f.getGenericType();
            if (!(generic instanceof ParameterizedType pt)) continue;
            Type[] args = pt.getActualTypeArguments();
            if (args.length == 1 && args[0] == Renderable.class) {
                f.setAccessible(true);
                return f;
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
     * A method named addRenderableOnly wins and ends the scan. Failing that, the first
     * one-parameter Renderable method returning Renderable in the order getDeclaredMethods yields
     * is used. Every candidate is made accessible, including ones that are not chosen.
     */
    private static Method findAddMethod() {
        Method byName = null;
        Method byType = null;
        for (Method m : Screen.class.getDeclaredMethods()) {
            Class<?>[] params = m.getParameterTypes();
            if (params.length != 1 || params[0] != Renderable.class) continue;
            m.setAccessible(true);
            if ("addRenderableOnly".equals(m.getName())) {
                byName = m;
                break;
            }
            if (m.getReturnType() == Renderable.class && byType == null) {
                byType = m;
            }
        }
        return byName != null ? byName : byType;
    }

    /**
     * Keeps the screen it was attached to, so slot positions and the banner box are computed
     * against that screen's layout.
     */
    private static final class OverlayRenderable implements Renderable {
        private final AbstractContainerScreen<?> screen;

        OverlayRenderable(AbstractContainerScreen<?> screen) {
            this.screen = screen;
        }

        public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            com.peltatix.playerstatuses.StatusClient client = com.peltatix.playerstatuses.b.neoforge_1_21_11.client.ClientSide.core();
            // Drawing is skipped unless the setting is exactly Boolean.TRUE, so a null value
            // counts as off.
            if (!Boolean.TRUE.equals(client.settings().get(com.peltatix.playerstatuses.ClientSettings.ALLOW_HOLO_PINGS))) return;
            long now = System.currentTimeMillis();
            List<com.peltatix.playerstatuses.HoloState.Event> pings = client.activeLocalScreenPings(now);
            // Returning here on an empty list also keeps the later pings.get(size - 1) from
            // running on an empty list.
            if (pings.isEmpty()) return;

            Minecraft mc = Minecraft.getInstance();
            // Adapts HoloCapture's rectangle callback to this frame's GuiGraphics.fill.
            HoloCapture.RectIntSink sink = new HoloCapture.RectIntSink() {
                public void fill(int x0, int y0, int x1, int y1, int argb) {
                    graphics.fill(x0, y0, x1, y1, argb);
                }
            };

            for (int i = 0; i < pings.size(); i++) {
                com.peltatix.playerstatuses.HoloState.Event ev = pings.get(i);
                // Only PING_SLOT events get slot highlights, but any action can still supply the
                // banner below.
                if (ev.action() != com.peltatix.playerstatuses.HoloState.Action.PING_SLOT) continue;
                int[] coords = HoloCapture.slotScreenCoords(screen, ev.slotIndex());
                // A null result means the slot index has no position on this screen, so that ping
                // draws nothing.
                if (coords == null) continue;
                // An event stamped later than now gets age 0 instead of a negative age.
                long age = Math.max(0L, now - ev.createdAtMs());
                int accent = HoloScreenOverlay.accentFor(client, ev.sender(), now);
                HoloCapture.drawSlotPingRects(sink, coords[0], coords[1], accent, age);
            }

            // The banner always shows the last element of the list, whatever its action.
            com.peltatix.playerstatuses.HoloState.Event latest = pings.get(pings.size() - 1);
            Component banner = HoloCapture.pingBannerComponent(mc, latest);
            int[] box = HoloCapture.bannerGeometry(screen, mc.font.width(banner));
            long age = Math.max(0L, now - latest.createdAtMs());
            int accent = HoloScreenOverlay.accentFor(client, latest.sender(), now);
            HoloCapture.drawBannerBox(sink, box[0], box[1], box[2], box[3], accent, age);
            // Text is centred on the box and placed 4 px below its top. For a box at x 100 with
            // width 80, the centre is 100 + 40 = 140. Its colour fades with the same age as the
            // box.
            graphics.drawCenteredString(mc.font, banner, box[0] + box[2] / 2, box[1] + 4, HoloCapture.fadeTextColor(0xF6F8FC, age));
        }
    }
}
