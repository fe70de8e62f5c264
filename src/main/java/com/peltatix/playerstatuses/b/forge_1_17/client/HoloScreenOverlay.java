/*
 * Attaches one overlay widget to each open container screen and, every frame, draws highlight
 * rectangles over pinged slots plus a banner for the last active ping. The Screen field and method
 * used to attach are looked up by reflection once, at class load. attachIfNeeded is meant to be
 * called repeatedly: it avoids duplicates by scanning the renderables list for an existing
 * OverlayWidget, or, when that list cannot be read, by comparing against the weakly held last
 * screen. HoloCapture supplies all geometry and fade values, and rectangles reach the GUI through
 * a small fill sink.
 */
package com.peltatix.playerstatuses.b.forge_1_17.client;

import com.peltatix.playerstatuses.ClientSettings;
import com.peltatix.playerstatuses.HoloState;
import com.peltatix.playerstatuses.PlayerStatus;
import com.peltatix.playerstatuses.StatusClient;
import com.peltatix.playerstatuses.StatusIcon;
import com.mojang.blaze3d.vertex.PoseStack;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiComponent;
import net.minecraft.client.gui.components.Widget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;

/**
 * Renders slot pings and the latest ping banner inside an open container screen.
 * Uses an addRenderableOnly-style method plus the renderables list when present, both found by reflection.
 */
public final class HoloScreenOverlay {

    /**
     * Null when Screen has neither a List<Widget> field nor a field named "renderables"; then only
     * the add-method path can attach an overlay.
     */
    private static final Field RENDERABLES_FIELD = findListField();
    private static final Method ADD_RENDERABLE_ONLY = findAddMethod();
    /**
     * Held weakly so a closed screen can still be collected; it is only used for duplicate checks
     * when the list field is unavailable.
     */
    private static WeakReference<Screen> lastAttached = new WeakReference<>(null);

    private HoloScreenOverlay() {}

    public static void attachIfNeeded(Screen screen) {
        if (!(screen instanceof AbstractContainerScreen<?> containerScreen)) return;
        try {
            if (RENDERABLES_FIELD != null) {
                Object raw = RENDERABLES_FIELD.get(screen);
                if (raw instanceof List<?> renderableList) {
                    // Scanning the list makes repeated calls harmless: any OverlayWidget already
                    // present, on this screen or from an earlier call, stops the attach.
                    for (int i = 0; i < renderableList.size(); i++) {
                        if (renderableList.get(i) instanceof OverlayWidget) return;
                    }
                    OverlayWidget overlay = new OverlayWidget(containerScreen);
                    // The screen's own add method is preferred; appending straight to the list is
                    // used only when no such method was found.
                    if (ADD_RENDERABLE_ONLY != null) {
                        ADD_RENDERABLE_ONLY.invoke(screen, overlay);
                    } else {
                        // The list holds Widgets, so adding the overlay directly is safe.
                        @SuppressWarnings("unchecked") List<Object> mutable = (List<Object>) renderableList;
                        mutable.add(overlay);
                    }
                    lastAttached = new WeakReference<>(screen);
                    return;
                }
            }
            // Identity check only: if the remembered screen was collected or a different screen is
            // open, a new overlay is added. When no add method exists, nothing is attached and
            // lastAttached stays unchanged.
            if (lastAttached.get() == screen) return;
            if (ADD_RENDERABLE_ONLY != null) {
                ADD_RENDERABLE_ONLY.invoke(screen, new OverlayWidget(containerScreen));
                lastAttached = new WeakReference<>(screen);
            }
        } catch (ReflectiveOperationException ignored) { }
    }

    /**
     * A null or isNone status gets the fixed default accent; any other status uses its icon
     * accent.
     */
    private static int accentFor(StatusClient client, UUID sender, long now) {
        PlayerStatus st = client.statusOf(sender, now);
        return st == null || st.isNone() ? 0x45E6FF : StatusIcon.accentRgb(st);
    }

    /**
     * The first pass accepts only a field declared as exactly List with the single type argument
     * exactly Widget, so a raw List or List<? extends Widget> is skipped and the lookup falls back
     * to the field name.
     */
    private static Field findListField() {
        for (Field f : Screen.class.getDeclaredFields()) {
            if (f.getType() != List.class) continue;
            Type generic = f.getGenericType();
            if (generic instanceof ParameterizedType pt) {
                Type[] args = pt.getActualTypeArguments();
                if (args.length == 1 && args[0] == Widget.class) {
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
     * A method named addRenderableOnly with one Widget parameter wins at once; otherwise the first
     * candidate that also returns Widget is used. Every candidate seen before the name match is
     * made accessible, not only the one returned.
     */
    private static Method findAddMethod() {
        Method byName = null;
        Method byType = null;
        for (Method m : Screen.class.getDeclaredMethods()) {
            Class<?>[] params = m.getParameterTypes();
            if (params.length != 1 || params[0] != Widget.class) continue;
            m.setAccessible(true);
            if ("addRenderableOnly".equals(m.getName())) {
                byName = m;
                break;
            }
            if (m.getReturnType() == Widget.class && byType == null) {
                byType = m;
            }
        }
        return byName != null ? byName : byType;
    }

    /**
     * Keeps the container screen it was created for, so slot coordinates are always computed
     * against that screen.
     */
    private static final class OverlayWidget implements Widget {
        private final AbstractContainerScreen<?> screen;

        OverlayWidget(AbstractContainerScreen<?> screen) {
            this.screen = screen;
        }

        /**
         * Returns early, drawing nothing, when holo pings are disabled or no local screen ping is
         * active at the current time.
         */
        @Override
        public void m_6305_(PoseStack poseStack, int mouseX, int mouseY, float partialTick) {
            StatusClient client = ClientSide.core();
            // A missing or null setting is treated as disabled, because only Boolean.TRUE passes.
            if (!Boolean.TRUE.equals(client.settings().get(ClientSettings.ALLOW_HOLO_PINGS))) return;
            long now = System.currentTimeMillis();
            List<HoloState.Event> pings = client.activeLocalScreenPings(now);
            if (pings.isEmpty()) return;

            Minecraft mc = Minecraft.m_91087_();
            // Every rectangle HoloCapture produces is filled on this frame's pose stack.
            HoloCapture.RectIntSink sink = new HoloCapture.RectIntSink() {
                @Override
                public void fill(int x0, int y0, int x1, int y1, int argb) {
                    GuiComponent.m_93172_(poseStack, x0, y0, x1, y1, argb);
                }
            };

            for (int i = 0; i < pings.size(); i++) {
                HoloState.Event ev = pings.get(i);
                // Only PING_SLOT events get slot highlights, but an event of any action can still
                // supply the banner below.
                if (ev.action() != HoloState.Action.PING_SLOT) continue;
                int[] coords = HoloCapture.slotScreenCoords(screen, ev.slotIndex());
                // Slots that cannot be placed on this screen are skipped and do not stop the loop.
                if (coords == null) continue;
                // Age is clamped at zero, so an event stamped ahead of the local clock (created
                // 1050, now 1000) renders as age 0 rather than -50.
                long age = Math.max(0L, now - ev.createdAtMs());
                int accent = accentFor(client, ev.sender(), now);
                HoloCapture.drawSlotPingRects(sink, coords[0], coords[1], accent, age);
            }

            // The banner always uses the last event in the list, whatever its action; the list is
            // known to be non-empty here.
            HoloState.Event latest = pings.get(pings.size() - 1);
            Component banner = HoloCapture.pingBannerComponent(mc, latest);
            int[] box = HoloCapture.bannerGeometry(screen, mc.f_91062_.m_92852_(banner));
            long age = Math.max(0L, now - latest.createdAtMs());
            int accent = accentFor(client, latest.sender(), now);
            HoloCapture.drawBannerBox(sink, box[0], box[1], box[2], box[3], accent, age);
            // Text is centred on box[0] + box[2] / 2 (box at 100 with box[2] 80 gives 140), sits 4
            // units below box[1], and fades on the same age as the box.
            GuiComponent.m_93215_(poseStack, mc.f_91062_, banner, box[0] + box[2] / 2, box[1] + 4,
                    HoloCapture.fadeTextColor(0xF6F8FC, age));
        }

    }

}
