/*
 * Adds a status-ping overlay to container screens and draws slot highlights plus a banner on top
 * of the screen's own rendering. attachIfNeeded finds the screen's widget list and add method
 * through reflection, which findListField and findAddMethod resolve once when the class loads. It
 * then inserts at most one OverlayWidget per screen. Each frame the widget asks StatusClient for
 * the active local screen pings and hands the drawing to HoloCapture through a rectangle sink that
 * fills through GuiComponent. The accent colour of each ping comes from the sender's current
 * status.
 */
package com.peltatix.playerstatuses.b.forge_1_18.client;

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

public final class HoloScreenOverlay {
    /**
     * Resolved once at class load; null when Screen has neither a List<Widget> field nor a field
     * named "renderables", which sends attachIfNeeded to its identity-based path.
     */
    private static final Field RENDERABLES_FIELD = findListField();
    /**
     * Null when no single-Widget-parameter method was found; attachment then falls back to adding
     * straight into the list, or is skipped entirely when the list is also unavailable.
     */
    private static final Method ADD_RENDERABLE_ONLY = findAddMethod();
    /**
     * Remembers only the last screen attached on the identity path; the weak reference lets a
     * closed screen be collected instead of being kept alive here.
     */
    private static WeakReference<Screen> lastAttached = new WeakReference<>(null);

    private HoloScreenOverlay() {
    }

    /**
     * Safe to call repeatedly for the same screen: the list scan or the lastAttached check stops a
     * second overlay being added. Any reflective failure, including an exception thrown inside the
     * invoked add method, is swallowed and leaves the screen without an overlay.
     */
    public static void attachIfNeeded(Screen screen) {
        if (!(screen instanceof AbstractContainerScreen<?> containerScreen)) return;
        try {
            if (RENDERABLES_FIELD != null) {
                Object raw = RENDERABLES_FIELD.get(screen);
                // If the field holds something other than a List, this branch is skipped and the
                // identity path below is used instead.
                if (raw instanceof List<?> list) {
                    // Duplicate guard: one OverlayWidget already in the list means this screen is
                    // done, so repeated calls never stack overlays.
                    for (int i = 0; i < list.size(); i++) {
                        if (list.get(i) instanceof OverlayWidget) return;
                    }
                    OverlayWidget overlay = new OverlayWidget(containerScreen);
                    // The screen's own add method is preferred over raw list insertion because it
                    // may also register the widget elsewhere; the direct add only runs when no
                    // such method was found.
                    if (ADD_RENDERABLE_ONLY != null) {
                        ADD_RENDERABLE_ONLY.invoke(screen, overlay);
                    } else {
                        @SuppressWarnings("unchecked")
                        List<Object> mutable = (List<Object>) list;
                        mutable.add(overlay);
                    }
                    // Recorded so the identity check below also recognises this screen if a later
                    // call cannot read the list.
                    lastAttached = new WeakReference<>(screen);
                    return;
                }
            }
            // Without a readable list, the only duplicate guard is comparing against the single
            // last-attached screen, so alternating between two screens would attach again.
            if (lastAttached.get() == screen) return;
            if (ADD_RENDERABLE_ONLY != null) {
                ADD_RENDERABLE_ONLY.invoke(screen, new OverlayWidget(containerScreen));
                lastAttached = new WeakReference<>(screen);
            }
        } catch (ReflectiveOperationException ignored) {
        }
    }

    /**
     * A missing or empty status falls back to one fixed accent, so pings from players with no
     * status still get a colour.
     */
    private static int accentFor(StatusClient client, UUID sender, long now) {
        PlayerStatus status = client.statusOf(sender, now);
        return status == null || status.isNone() ? 0x45E6FF : StatusIcon.accentRgb(status);
    }

    /**
     * Matches the field by its exact generic type, List<Widget>, rather than by name, with the
     * name "renderables" only as a fallback. Returns null when neither exists, since
     * NoSuchFieldException is a ReflectiveOperationException.
     */
    private static Field findListField() {
        for (Field f : Screen.class.getDeclaredFields()) {
            if (f.getType() == List.class) {
                Type generic = f.getGenericType();
                if (generic instanceof ParameterizedType pt) {
                    Type[] args = pt.getActualTypeArguments();
                    // Requires the type argument to be exactly Widget; a List<? extends Widget> or
                    // a raw List does not match.
                    if (args.length == 1 && args[0] == Widget.class) {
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
     * Prefers a method named addRenderableOnly. Otherwise it takes the first declared method with
     * one Widget parameter that also returns Widget. The result depends on getDeclaredMethods
     * order when several such methods exist.
     */
    private static Method findAddMethod() {
        Method byName = null;
        Method byType = null;
        for (Method m : Screen.class.getDeclaredMethods()) {
            Class<?>[] params = m.getParameterTypes();
            if (params.length == 1 && params[0] == Widget.class) {
                m.setAccessible(true);
                // The name match ends the search at once, so a type-only match seen earlier is
                // discarded.
                if ("addRenderableOnly".equals(m.getName())) {
                    byName = m;
                    break;
                }
                if (m.getReturnType() == Widget.class && byType == null) {
                    byType = m;
                }
            }
        }
        return byName != null ? byName : byType;
    }

    /**
     * Holds the container screen it was attached to, so slot and banner coordinates are computed
     * against that screen's layout.
     */
    private static final class OverlayWidget implements Widget {
        private final AbstractContainerScreen<?> screen;

        OverlayWidget(AbstractContainerScreen<?> screen) {
            this.screen = screen;
        }

        /**
         * Draws nothing unless ALLOW_HOLO_PINGS is exactly Boolean.TRUE; a null or false setting
         * disables the overlay for this frame.
         */
        @Override
        public void m_6305_(PoseStack poseStack, int mouseX, int mouseY, float partialTick) {
            StatusClient client = ClientSide.core();
            if (!Boolean.TRUE.equals(client.settings().get(ClientSettings.ALLOW_HOLO_PINGS))) return;
            long now = System.currentTimeMillis();
            List<HoloState.Event> pings = client.activeLocalScreenPings(now);
            // Returning early here also protects the pings.size() - 1 index used for the banner
            // below.
            if (pings.isEmpty()) return;
            Minecraft mc = Minecraft.m_91087_();
            // Adapts HoloCapture's integer rectangle callback to GuiComponent fills on this
            // frame's poseStack, so the same capture code can draw here and elsewhere.
            HoloCapture.RectIntSink sink = new HoloCapture.RectIntSink() {
                @Override
                public void fill(int x0, int y0, int x1, int y1, int argb) {
                    GuiComponent.m_93172_(poseStack, x0, y0, x1, y1, argb);
                }
            };
            for (int i = 0; i < pings.size(); i++) {
                HoloState.Event ev = pings.get(i);
                // Only PING_SLOT events get a slot highlight, and a slot that cannot be mapped to
                // screen coordinates is skipped. Every other event still takes part in the banner
                // step below.
                if (ev.action() != HoloState.Action.PING_SLOT) continue;
                int[] coords = HoloCapture.slotScreenCoords(screen, ev.slotIndex());
                if (coords == null) continue;
                // Age is clamped at zero, so an event stamped slightly in the future is drawn as
                // brand new instead of with a negative age.
                long age = Math.max(0L, now - ev.createdAtMs());
                int accent = HoloScreenOverlay.accentFor(client, ev.sender(), now);
                HoloCapture.drawSlotPingRects(sink, coords[0], coords[1], accent, age);
            }
            // The banner always shows the last element of the list, whatever its action. For
            // example, with a slot ping followed by another event, the banner describes the second
            // one.
            HoloState.Event latest = pings.get(pings.size() - 1);
            Component banner = HoloCapture.pingBannerComponent(mc, latest);
            // box is read as x, y, width and height. The text width is measured first so that
            // bannerGeometry can size the box around it.
            int[] box = HoloCapture.bannerGeometry(screen, mc.f_91062_.m_92852_(banner));
            long age = Math.max(0L, now - latest.createdAtMs());
            int accent = HoloScreenOverlay.accentFor(client, latest.sender(), now);
            HoloCapture.drawBannerBox(sink, box[0], box[1], box[2], box[3], accent, age);
            // The text anchor is the box's horizontal middle (x plus half the width), 4 units
            // below the top. Its colour fades with the same age used for the box.
            GuiComponent.m_93215_(poseStack, mc.f_91062_, banner,
                    box[0] + box[2] / 2, box[1] + 4, HoloCapture.fadeTextColor(0xF6F8FC, age));
        }
    }
}
