/*
 * Adds a render widget to container screens that highlights locally pinged slots and draws a
 * banner for the newest ping every frame. attachIfNeeded is the entry point: it uses the
 * widget-list field and add method found by reflection at class load, injects one OverlayWidget
 * per screen, and remembers the last screen it attached to through a weak reference. When the
 * widget renders, it asks the StatusClient for active pings and sends every rectangle through a
 * sink that fills with GuiComponent.
 */
package com.peltatix.playerstatuses.b.forge_1_19.client;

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
 * Draws local HoloPings on container screens using vanilla GuiComponent fills. The geometry and
 * banner logic come from {@link HoloCapture}.
 */
public final class HoloScreenOverlay {
    /**
     * Resolved once at class initialisation and null when no matching field exists; in that case
     * attachIfNeeded can only use lastAttached to avoid attaching twice.
     */
    private static final Field RENDERABLES_FIELD = findListField();
    /**
     * Null when Screen declares no one-argument Widget method; the widget is then appended
     * straight to the list, if the list was found.
     */
    private static final Method ADD_RENDERABLE_ONLY = findAddMethod();
    /**
     * Weak so that a closed screen can still be collected; it is only compared by identity.
     */
    private static WeakReference<Screen> lastAttached = new WeakReference<>(null);

    private HoloScreenOverlay() {
    }

    /**
     * Calling this repeatedly for the same screen adds at most one overlay, because it first scans
     * the renderable list for an existing OverlayWidget. Non-container screens are ignored, and
     * reflection failures are swallowed, which leaves the screen without the overlay.
     */
    public static void attachIfNeeded(Screen screen) {
        if (!(screen instanceof AbstractContainerScreen<?> acs)) return;
        try {
            if (RENDERABLES_FIELD != null) {
                Object raw = RENDERABLES_FIELD.get(screen);
                if (raw instanceof List<?> list) {
                    for (int i = 0; i < list.size(); i++) {
                        // Already attached; a second widget would draw every ping twice.
                        if (list.get(i) instanceof OverlayWidget) return;
                    }
                    OverlayWidget overlay = new OverlayWidget(acs);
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
            // Reached only when the list field is missing or its value isn't a List; with no list
            // to scan, the weak reference is the only guard against a duplicate.
            if (lastAttached.get() == screen) return;
            if (ADD_RENDERABLE_ONLY != null) {
                ADD_RENDERABLE_ONLY.invoke(screen, new OverlayWidget(acs));
                lastAttached = new WeakReference<>(screen);
            }
        } catch (ReflectiveOperationException ignored) {
        }
    }

    /**
     * A sender with no status, or one where status isNone, gets the fixed default colour;
     * otherwise the accent comes from StatusIcon.
     */
    private static int accentFor(StatusClient client, UUID sender, long now) {
        PlayerStatus status = client.statusOf(sender, now);
        if (status == null || status.isNone()) return 0x45E6FF;
        return StatusIcon.accentRgb(status);
    }

    /**
     * Prefers a Screen field whose generic type is exactly List<Widget>, so the match doesn't
     * depend on the field's name. Otherwise it tries a field named renderables, and returns null
     * if neither exists.
     */
    private static java.lang.reflect.Field findListField() {
        for (java.lang.reflect.Field f : Screen.class.getDeclaredFields()) {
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
            java.lang.reflect.Field fallback = Screen.class.getDeclaredField("renderables");
            fallback.setAccessible(true);
            return fallback;
        } catch (ReflectiveOperationException ignored) {
            return null;
        }
    }

    /**
     * Returns the one-parameter Widget method named addRenderableOnly if there is one, otherwise
     * the first such method that also returns Widget, otherwise null. Each inspected candidate is
     * made accessible before the name check.
     */
    private static Method findAddMethod() {
        Method byName = null;
        Method byType = null;
        for (Method m : Screen.class.getDeclaredMethods()) {
            Class<?>[] params = m.getParameterTypes();
            if (params.length != 1 || params[0] != Widget.class) continue;
            m.setAccessible(true);
            if ("addRenderableOnly".equals(m.getName())) { byName = m; break; }
            if (m.getReturnType() == Widget.class && byType == null) byType = m;
        }
        return byName != null ? byName : byType;
    }

    /**
     * Keeps the container screen so that slot and banner positions can be computed from it on
     * every frame.
     */
    private static final class OverlayWidget implements Widget {
        private final AbstractContainerScreen<?> screen;

        OverlayWidget(AbstractContainerScreen<?> screen) {
            this.screen = screen;
        }

        /**
         * Draws nothing when holo pings are disabled or when there are no active pings. Slot pings
         * are drawn first, and the banner for the newest ping is drawn over them.
         */
        @Override
        public void m_6305_(PoseStack poseStack, int mouseX, int mouseY, float partialTick) {
            StatusClient client = ClientSide.core();
            // Boolean.TRUE.equals treats a null setting as disabled.
            if (!Boolean.TRUE.equals(client.settings().get(ClientSettings.ALLOW_HOLO_PINGS))) return;
            long now = System.currentTimeMillis();
            List<HoloState.Event> pings = client.activeLocalScreenPings(now);
            if (pings.isEmpty()) return;
            Minecraft mc = Minecraft.m_91087_();
            HoloCapture.RectIntSink sink = new HoloCapture.RectIntSink() {
                @Override
                public void fill(int x0, int y0, int x1, int y1, int argb) {
                    GuiComponent.m_93172_(poseStack, x0, y0, x1, y1, argb);
                }
            };
            for (int i = 0; i < pings.size(); i++) {
                HoloState.Event ev = pings.get(i);
                // Only slot pings have a slot to highlight; pings with other actions still feed
                // the banner below.
                if (ev.action() != HoloState.Action.PING_SLOT) continue;
                int[] coords = HoloCapture.slotScreenCoords(screen, ev.slotIndex());
                // Null means the slot index can't be placed on this screen, so that ping gets no
                // highlight.
                if (coords == null) continue;
                // Clamped so that a creation time later than now counts as age 0 rather than a
                // negative age.
                long age = Math.max(0L, now - ev.createdAtMs());
                int accent = HoloScreenOverlay.accentFor(client, ev.sender(), now);
                HoloCapture.drawSlotPingRects(sink, coords[0], coords[1], accent, age);
            }
            // The last entry is treated as the newest ping, and the banner shows only that ping,
            // whatever its action; the emptiness check above guarantees it exists.
            HoloState.Event latest = pings.get(pings.size() - 1);
            net.minecraft.network.chat.Component banner = HoloCapture.pingBannerComponent(mc, latest);
            int[] box = HoloCapture.bannerGeometry(screen, mc.f_91062_.m_92852_(banner));
            long age = Math.max(0L, now - latest.createdAtMs());
            int accent = HoloScreenOverlay.accentFor(client, latest.sender(), now);
            HoloCapture.drawBannerBox(sink, box[0], box[1], box[2], box[3], accent, age);
            // The text is placed at box[0] plus half of box[2], 4 pixels below box[1], with a
            // colour that fadeTextColor derives from the banner's age.
            GuiComponent.m_93215_(poseStack, mc.f_91062_, banner,
                    box[0] + box[2] / 2, box[1] + 4, HoloCapture.fadeTextColor(0x00F6F8FC, age));
        }
    }
}
