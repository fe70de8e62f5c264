/*
 * Adds a draw-only overlay to container screens. Each frame, the overlay draws frames around the
 * slots named in local holo pings and a banner for the newest ping. The screen's renderables list
 * field and a single-Renderable adder method are found by reflection once, when the class loads.
 * attachIfNeeded uses them to add at most one overlay per screen. The overlay holds no state of
 * its own beyond its screen: every frame it reads settings and active pings from
 * ClientSide.core(), and it draws nothing unless holo pings are allowed and at least one ping is
 * active.
 */
package com.peltatix.playerstatuses.b.forge_1_20_1.client;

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
 * Draws holo ping frames and a banner over open container screens.
 */
public final class HoloScreenOverlay {
    /**
     * Null when Screen has neither a List<Renderable> field nor a field named renderables. In that
     * case attachIfNeeded can only use lastAttached to avoid duplicates.
     */
    private static final Field RENDERABLES_FIELD = findListField();
    /**
     * May be null, in which case the overlay is added straight into the list read through
     * RENDERABLES_FIELD.
     */
    private static final Method ADD_RENDERABLE_ONLY = findAddMethod();
    /**
     * Held weakly so a closed screen is not kept alive. It is consulted only when the renderables
     * list cannot be read.
     */
    private static WeakReference<Screen> lastAttached = new WeakReference<>(null);

    private HoloScreenOverlay() {
    }

    public static void attachIfNeeded(Screen screen) {
        // Only container screens qualify, because the overlay needs AbstractContainerScreen to
        // place frames on slots.
        if (!(screen instanceof AbstractContainerScreen<?> containerScreen)) {
            return;
        }
        // Any reflective access or invocation failure is swallowed, and the screen is left without
        // an overlay.
        try {
            if (RENDERABLES_FIELD != null) {
                Object raw = RENDERABLES_FIELD.get(screen);
                if (raw instanceof List<?> list) {
                    // Scanning the live list makes repeated calls add nothing while an overlay is
                    // present. If the screen's list has been cleared since, a fresh overlay is
                    // added again.
                    for (int i = 0; i < list.size(); i++) {
                        if (list.get(i) instanceof OverlayRenderable) {
                            return;
                        }
                    }
                    OverlayRenderable overlay = new OverlayRenderable(containerScreen);
                    if (ADD_RENDERABLE_ONLY != null) {
                        ADD_RENDERABLE_ONLY.invoke(screen, overlay);
                    } else {
                        @SuppressWarnings("unchecked") List<Object> mutable = (List<Object>) list;
                        mutable.add(overlay);
                    }
                    lastAttached = new WeakReference<>(screen);
                    return;
                }
            }
            // Reached when the field is missing or does not hold a List. Identity with the last
            // attached screen is then the only duplicate guard.
            if (lastAttached.get() == screen) {
                return;
            }
            // With neither the list nor the adder available, nothing is attached and lastAttached
            // stays unchanged.
            if (ADD_RENDERABLE_ONLY != null) {
                ADD_RENDERABLE_ONLY.invoke(screen, new OverlayRenderable(containerScreen));
                lastAttached = new WeakReference<>(screen);
            }
        } catch (ReflectiveOperationException ignored) {
        }
    }

    /**
     * A null or none status falls back to a fixed default accent. Any other status takes its
     * colour from StatusIcon.accentRgb.
     */
    private static int accentFor(StatusClient client, UUID sender, long now) {
        PlayerStatus status = client.statusOf(sender, now);
        return status == null || status.isNone() ? 0x45E6FF : StatusIcon.accentRgb(status);
    }

    /** Finds a single-{@code Renderable} adder, preferring {@code addRenderableOnly}. */
    private static Method findAddMethod() {
        // Only methods declared on Screen itself are scanned. A method named addRenderableOnly
        // ends the scan at once; otherwise the first one-argument method that also returns
        // Renderable is kept.
        Method byName = null;
        Method byType = null;
        for (Method m : Screen.class.getDeclaredMethods()) {
            Class<?>[] params = m.getParameterTypes();
            if (params.length != 1 || params[0] != Renderable.class) {
                continue;
            }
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
     * Matching on the generic type List<Renderable> first finds the field whatever its name. Only
     * if that fails is the field looked up by the name renderables, and null is returned if that
     * is also absent.
     */
    private static Field findListField() {
        for (Field f : Screen.class.getDeclaredFields()) {
            if (f.getType() != List.class) {
                continue;
            }
            // A raw List field has no ParameterizedType, so it is skipped here.
            Type generic = f.getGenericType();
            if (generic instanceof ParameterizedType paramType) {
                Type[] args = paramType.getActualTypeArguments();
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
     * Holds the screen it was created for, so slot coordinates are always computed against that
     * screen.
     */
    private static final class OverlayRenderable implements Renderable {
        private final AbstractContainerScreen<?> screen;

        OverlayRenderable(AbstractContainerScreen<?> screen) {
            this.screen = screen;
        }

        @Override
        public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            StatusClient client = ClientSide.core();
            // Boolean.TRUE.equals treats a null or missing setting as disabled.
            if (!Boolean.TRUE.equals(client.settings().get(ClientSettings.ALLOW_HOLO_PINGS))) {
                return;
            }
            long now = System.currentTimeMillis();
            List<HoloState.Event> pings = client.activeLocalScreenPings(now);
            // This return is required, because the banner below reads the last element of the
            // list.
            if (pings.isEmpty()) {
                return;
            }
            Minecraft mc = Minecraft.m_91087_();
            // Every rectangle HoloCapture draws is forwarded to the graphics fill call.
            HoloCapture.RectIntSink sink = graphics::m_280509_;
            // Ping frames around pinged slots.
            for (int i = 0; i < pings.size(); i++) {
                HoloState.Event event = pings.get(i);
                if (event.action() != HoloState.Action.PING_SLOT) {
                    continue;
                }
                int[] coords = HoloCapture.slotScreenCoords(screen, event.slotIndex());
                // Events whose slot yields no coordinates draw no frame but can still supply the
                // banner.
                if (coords == null) {
                    continue;
                }
                // Clamped so that an event stamped later than now animates as if it were brand new
                // (age 0).
                long age = Math.max(0L, now - event.createdAtMs());
                int accent = accentFor(client, event.sender(), now);
                HoloCapture.drawSlotPingRects(sink, coords[0], coords[1], accent, age);
            }
            // Banner for the latest ping.
            HoloState.Event latest = pings.get(pings.size() - 1);
            // The banner always describes the last list element, whatever its action, including
            // non-slot pings.
            Component banner = HoloCapture.pingBannerComponent(mc, latest);
            // The box is sized from the banner's text width. The text is centred at box[0] +
            // box[2] / 2, so x 100 with box[2] 80 gives 140, and it sits 4 pixels below box[1].
            int[] box = HoloCapture.bannerGeometry(screen, mc.f_91062_.m_92852_(banner));
            long age = Math.max(0L, now - latest.createdAtMs());
            int accent = accentFor(client, latest.sender(), now);
            HoloCapture.drawBannerBox(sink, box[0], box[1], box[2], box[3], accent, age);
            // The text fades with the same age as the box, so both disappear together.
            graphics.m_280653_(mc.f_91062_, banner, box[0] + box[2] / 2, box[1] + 4, HoloCapture.fadeTextColor(0xF6F8FC, age));
        }
    }
}
