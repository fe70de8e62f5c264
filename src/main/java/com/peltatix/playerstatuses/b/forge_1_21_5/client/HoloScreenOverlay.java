/*
 * Adds a per-screen renderable to container screens so that active slot pings and a ping banner
 * are drawn on top of the vanilla UI. attachIfNeeded reads Screen's renderable list by reflection
 * to see whether an OverlayRenderable is already present. If not, it adds one through the screen's
 * own add method or straight into the list. The reflected field and method are looked up once at
 * class load and may be null; in that case a weak reference to the last attached screen becomes
 * the duplicate check. Each frame the overlay pulls pings from StatusClient and draws them with
 * HoloCapture helpers.
 */
package com.peltatix.playerstatuses.b.forge_1_21_5.client;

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

public final class HoloScreenOverlay {
    /** The private {@code renderables} widget list on Screen (validated by generic type). */
    private static final Field RENDERABLES_FIELD = findListField();
    /**
     * Resolved once at class load. When null, the main branch appends to the list directly and the
     * fallback branch attaches nothing.
     */
    private static final Method ADD_RENDERABLE_ONLY = findAddMethod();

    /**
     * Held weakly so a closed screen can still be collected. It is reset on every successful
     * attach and only guards against duplicates when the list cannot be read.
     */
    private static WeakReference<Screen> lastAttached = new WeakReference<>(null);

    private HoloScreenOverlay() {}

    /** Attach once per screen instance; keeps vanilla rendering fully intact. */
    public static void attachIfNeeded(Screen screen) {
        // Only container screens get the overlay, because slot and banner coordinates are computed
        // from a container screen.
        if (!(screen instanceof AbstractContainerScreen<?> container)) return;
        try {
            if (RENDERABLES_FIELD != null) {
                Object raw = RENDERABLES_FIELD.get(screen);
                if (raw instanceof List<?> list) {
                    // Scanning the live list makes repeated calls add at most one overlay per
                    // list. If the screen clears its widget list, the next call attaches a fresh
                    // one.
                    for (int i = 0; i < list.size(); i++) {
                        if (list.get(i) instanceof OverlayRenderable) return; // already attached
                    }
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
            // Reflection unavailable on this build -> safe fallback: attach once per screen.
            if (lastAttached.get() == screen) return;
            if (ADD_RENDERABLE_ONLY != null) {
                ADD_RENDERABLE_ONLY.invoke(screen, new OverlayRenderable(container));
                lastAttached = new WeakReference<>(screen);
            }
        } catch (ReflectiveOperationException ignored) {
            // Never break the player's screen because of the ping effect.
        }
    }

    /**
     * Colours a ping by the sender's current status, falling back to a fixed accent when the
     * status is null or a none status.
     */
    private static int accentFor(StatusClient client, UUID sender, long now) {
        PlayerStatus status = client.statusOf(sender, now);
        return (status == null || status.isNone()) ? 0x45E6FF : StatusIcon.accentRgb(status);
    }

    /**
     * Prefers a declared List field whose single type argument is exactly Renderable, so a renamed
     * field is still found. Only if none matches does it try the name renderables, and it returns
     * null if that also fails.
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
        try { // fall back to looking the field up by name
            Field fallback = Screen.class.getDeclaredField("renderables");
            fallback.setAccessible(true);
            return fallback;
        } catch (ReflectiveOperationException ignored) {
            return null;
        }
    }

    /**
     * Considers only declared methods taking exactly one Renderable, making each accessible as it
     * is seen. A method named addRenderableOnly wins and ends the loop; otherwise the first such
     * method returning Renderable is kept.
     */
    private static Method findAddMethod() {
        Method byName = null, byType = null;
        for (Method m : Screen.class.getDeclaredMethods()) {
            Class<?>[] params = m.getParameterTypes();
            if (params.length != 1 || params[0] != Renderable.class) continue;
            m.setAccessible(true);
            if ("addRenderableOnly".equals(m.getName())) { byName = m; break; }
            if (m.getReturnType() == Renderable.class && byType == null) byType = m;
        }
        return byName != null ? byName : byType;
    }

    /**
     * Keeps the screen it was created for, so slot positions and banner placement are computed
     * against that screen's layout.
     */
    private static final class OverlayRenderable implements Renderable {
        private final AbstractContainerScreen<?> screen;

        OverlayRenderable(AbstractContainerScreen<?> screen) {
            this.screen = screen;
        }

        @Override
        public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            StatusClient client = ClientSide.core();
            // Checked every frame, so toggling the setting takes effect without reattaching.
            if (!Boolean.TRUE.equals(client.settings().get(ClientSettings.ALLOW_HOLO_PINGS))) return;
            long now = System.currentTimeMillis();
            List<HoloState.Event> pings = client.activeLocalScreenPings(now);
            if (pings.isEmpty()) return;
            Minecraft mc = Minecraft.getInstance();
            // Adapts GuiGraphics.fill to the rectangle sink that the HoloCapture drawing helpers
            // take.
            HoloCapture.RectIntSink sink = graphics::fill;
            for (int i = 0; i < pings.size(); i++) {
                HoloState.Event ev = pings.get(i);
                // Only slot pings get a slot highlight; events of other kinds can still become the
                // banner below.
                if (ev.action() != HoloState.Action.PING_SLOT) continue;
                int[] coords = HoloCapture.slotScreenCoords(screen, ev.slotIndex());
                // A null result means the slot index has no position on this screen, so that ping
                // is skipped.
                if (coords == null) continue;
                // Clamped at zero so a creation time ahead of the local clock starts the animation
                // at age 0. For example, a ping created at 1200 with now at 1000 gets age 0, not
                // -200.
                long age = Math.max(0L, now - ev.createdAtMs());
                int accent = accentFor(client, ev.sender(), now);
                HoloCapture.drawSlotPingRects(sink, coords[0], coords[1], accent, age);
            }
            // The banner describes only the last event in the list, whatever its action. Its box
            // is sized from the rendered text width.
            HoloState.Event latest = pings.get(pings.size() - 1);
            Component banner = HoloCapture.pingBannerComponent(mc, latest);
            int[] box = HoloCapture.bannerGeometry(screen, mc.font.width(banner));
            long age = Math.max(0L, now - latest.createdAtMs());
            int accent = accentFor(client, latest.sender(), now);
            HoloCapture.drawBannerBox(sink, box[0], box[1], box[2], box[3], accent, age);
            // The text is centred in the box, 4 pixels below its top, and fades by the same age as
            // the box.
            graphics.drawCenteredString(mc.font, banner, box[0] + box[2] / 2, box[1] + 4,
                    HoloCapture.fadeTextColor(0xF6F8FC, age));
        }
    }
}
