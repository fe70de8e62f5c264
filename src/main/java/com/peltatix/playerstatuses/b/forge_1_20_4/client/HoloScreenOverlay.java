/*
 * Hooks a drawing layer into any open container screen so that fresh slot pings from other players
 * are painted over it each frame. The reflection lookups run once at class load: a
 * List<Renderable> field on Screen and a one-argument add method, and either may be null.
 * attachIfNeeded must be called every frame with the current screen and adds at most one
 * OverlayRenderable per screen. That renderable re-reads the active pings from the client core on
 * every draw and paints slot markers and a banner through the HoloCapture helpers.
 */
package com.peltatix.playerstatuses.b.forge_1_20_4.client;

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
 * Renders transient holographic ping overlays on top of the open container screen while a
 * received holo ping is still fresh. Attaches a {@link Renderable} into the screen's renderable
 * list (resolved tolerantly via reflection) and draws via the 2D capture sink.
 */
public final class HoloScreenOverlay {
    /**
     * Null when neither a List<Renderable> field nor a field named renderables exists;
     * attachIfNeeded then takes its fallback path.
     */
    private static final Field RENDERABLES_FIELD = findListField();
    /**
     * When this is null, the list path appends straight to the list and the fallback path attaches
     * nothing.
     */
    private static final Method ADD_RENDERABLE_ONLY = findAddMethod();
    /**
     * Held weakly so that remembering a screen never keeps a closed screen reachable; it is
     * compared by identity on the fallback path.
     */
    private static WeakReference<Screen> lastAttached = new WeakReference<>(null);

    private HoloScreenOverlay() {
    }

    /** Per-frame: ensure the overlay renderable is present on a container screen (no-op otherwise). */
    public static void attachIfNeeded(Screen screen) {
        if (!(screen instanceof AbstractContainerScreen<?> acs)) return;
        // InvocationTargetException is a ReflectiveOperationException, so a failing add method is
        // swallowed here too.
        try {
            if (RENDERABLES_FIELD != null) {
                Object raw = RENDERABLES_FIELD.get(screen);
                if (raw instanceof List<?> list) {
                    // The scan makes repeated per-frame calls idempotent; if the list no longer
                    // holds an overlay, for example after it was cleared, a new one is added.
                    for (int i = 0; i < list.size(); i++) {
                        if (list.get(i) instanceof OverlayRenderable) return; // already attached
                    }
                    OverlayRenderable overlay = new OverlayRenderable(acs);
                    // The screen's own add method is preferred; the raw add below works only if
                    // the list is mutable.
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
            // Fallback: without list access we can't safely dedupe, so only attach once per screen.
            if (lastAttached.get() == screen) return;
            if (ADD_RENDERABLE_ONLY != null) {
                ADD_RENDERABLE_ONLY.invoke(screen, new OverlayRenderable(acs));
                lastAttached = new WeakReference<>(screen);
            }
        } catch (ReflectiveOperationException ignored) {
            // ignore — leave the screen untouched
        }
    }

    private static int accentFor(StatusClient client, UUID sender, long now) {
        PlayerStatus st = client.statusOf(sender, now);
        if (st == null || st.isNone()) return 0x45E6FF;
        return StatusIcon.accentRgb(st);
    }

    private static Field findListField() {
        // Matching on the generic signature works whatever the field is called; a raw List or a
        // wildcard List field does not match and falls through to the name lookup.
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

    private static Method findAddMethod() {
        Method byName = null;
        Method byType = null;
        for (Method m : Screen.class.getDeclaredMethods()) {
            Class<?>[] params = m.getParameterTypes();
            // Only a method literally named addRenderableOnly ends the scan; otherwise the first
            // one-Renderable method that returns Renderable is kept.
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
        public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            StatusClient client = ClientSide.core();
            if (!Boolean.TRUE.equals(client.settings().get(ClientSettings.ALLOW_HOLO_PINGS))) return;
            long now = System.currentTimeMillis();
            List<HoloState.Event> pings = client.activeLocalScreenPings(now);
            if (pings.isEmpty()) return;
            Minecraft mc = Minecraft.m_91087_();
            HoloCapture.RectIntSink sink = new HoloCapture.RectIntSink() {
                @Override
                public void fill(int x0, int y0, int x1, int y1, int argb) {
                    graphics.m_280509_(x0, y0, x1, y1, argb);
                }
            };
            // Every fresh slot ping draws its own marker in that sender's accent.
            for (int i = 0; i < pings.size(); i++) {
                HoloState.Event ev = pings.get(i);
                if (ev.action() != HoloState.Action.PING_SLOT) continue;
                int[] coords = HoloCapture.slotScreenCoords(screen, ev.slotIndex());
                if (coords == null) continue;
                // Clamped at zero so that a creation time slightly ahead of the local clock draws
                // as brand new rather than feeding a negative age into the fade.
                long age = Math.max(0L, now - ev.createdAtMs());
                int accent = accentFor(client, ev.sender(), now);
                HoloCapture.drawSlotPingRects(sink, coords[0], coords[1], accent, age);
            }
            // One banner for the most recent ping, with centered text.
            HoloState.Event latest = pings.get(pings.size() - 1);
            Component banner = HoloCapture.pingBannerComponent(mc, latest);
            int[] box = HoloCapture.bannerGeometry(screen, mc.f_91062_.m_92852_(banner));
            long age = Math.max(0L, now - latest.createdAtMs());
            int accent = accentFor(client, latest.sender(), now);
            HoloCapture.drawBannerBox(sink, box[0], box[1], box[2], box[3], accent, age);
            // Text is centred at box[0] + box[2] / 2 and 4 units below the box top; for box {100,
            // 20, 80, 16} that is x 140, y 24, faded by the same age as the box.
            graphics.m_280653_(mc.f_91062_, banner, box[0] + box[2] / 2, box[1] + 4,
                    HoloCapture.fadeTextColor(0xF6F8FC, age));
        }
    }
}
