/*
 * When a container screen opens, attachIfNeeded adds one OverlayRenderable to that screen's
 * renderables. It finds a Screen field of type List<Renderable> and a one-argument Renderable
 * method by reflection, once, when the class loads. On each render the overlay reads the client's
 * active local screen pings and highlights every pinged slot. It also draws a banner box with
 * centered text for the newest ping, tinting both by the sender's status accent. A second overlay
 * is avoided by scanning the list for an existing one, or, when the list can't be read, by weakly
 * remembering the last screen. Reflection failures are swallowed, so the screen just gets no
 * overlay.
 */
package com.peltatix.playerstatuses.b.forge_1_21_10.client;

import com.peltatix.playerstatuses.ClientSettings;
import com.peltatix.playerstatuses.HoloState;
import com.peltatix.playerstatuses.PlayerStatus;
import com.peltatix.playerstatuses.StatusClient;
import com.peltatix.playerstatuses.StatusIcon;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;

/**
 * Attaches a Renderable to open container screens (reflectively, through the screen's
 * renderables list) that draws the local slot ping highlights and the latest ping banner.
 */
public final class HoloScreenOverlay {
    /**
     * Resolved once, and null if Screen has neither a List<Renderable> field nor one named
     * "renderables", which sends attachIfNeeded down the no-list path.
     */
    private static final Field RENDERABLES_FIELD = findListField();
    /**
     * Null when Screen declares no matching method; the list is then appended to directly, or
     * nothing is attached if the list is missing too.
     */
    private static final Method ADD_RENDERABLE_ONLY = findAddMethod();
    // Last screen the overlay was attached to; keeps the no-list path to one attach per screen.
    private static WeakReference<Screen> lastAttached = new WeakReference<>(null);

    private HoloScreenOverlay() {
    }

    /**
     * Non-container screens are ignored, and repeated calls on the same screen never add a second
     * overlay.
     */
    public static void attachIfNeeded(Screen screen) {
        if (!(screen instanceof AbstractContainerScreen<?> containerScreen)) {
            return;
        }
        try {
            if (RENDERABLES_FIELD != null) {
                Object raw = RENDERABLES_FIELD.get(screen);
                if (raw instanceof List<?> list) {
                    // Scanning the live list rather than trusting lastAttached means an overlay
                    // that has left the list is added again on the next call.
                    for (int i = 0; i < list.size(); i++) {
                        if (list.get(i) instanceof OverlayRenderable) {
                            return;
                        }
                    }
                    OverlayRenderable overlay = new OverlayRenderable(containerScreen);
                    if (ADD_RENDERABLE_ONLY != null) {
                        ADD_RENDERABLE_ONLY.invoke(screen, overlay);
                    } else {
                        // No add method found: append to the list directly.
                        @SuppressWarnings("unchecked")
                        List<Object> mutable = (List<Object>) list;
                        mutable.add(overlay);
                    }
                    // Recorded on the list path as well, so the no-list check below always sees
                    // the latest screen.
                    lastAttached = new WeakReference<>(screen);
                    return;
                }
            }
            // No readable renderables list: attach at most once per screen.
            if (lastAttached.get() == screen) {
                return;
            }
            // With neither a readable list nor an add method there is no way to attach, so the
            // call does nothing.
            if (ADD_RENDERABLE_ONLY != null) {
                ADD_RENDERABLE_ONLY.invoke(screen, new OverlayRenderable(containerScreen));
                lastAttached = new WeakReference<>(screen);
            }
        } catch (ReflectiveOperationException ignored) {
        }
    }

    /**
     * Returns plain RGB with no alpha: the fixed cyan fallback when the sender has no status or a
     * NONE status, otherwise the status icon's accent.
     */
    private static int accentFor(StatusClient client, UUID sender, long now) {
        PlayerStatus status = client.statusOf(sender, now);
        if (status == null || status.isNone()) {
            return 0x45E6FF;
        }
        return StatusIcon.accentRgb(status);
    }

    /**
     * Prefers the field whose generic type is exactly List<Renderable>, matched by type so its
     * name doesn't matter, and falls back to the name "renderables"; setAccessible lets get() read
     * it even if it isn't public.
     */
    private static Field findListField() {
        for (Field f : Screen.class.getDeclaredFields()) {
            if (f.getType() == List.class) {
                java.lang.reflect.Type generic = f.getGenericType();
                if (generic instanceof ParameterizedType pt) {
                    java.lang.reflect.Type[] args = pt.getActualTypeArguments();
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
     * An exact "addRenderableOnly" match wins and ends the scan; otherwise the first
     * Renderable-taking method that also returns Renderable is kept, and methods with any other
     * return type are never chosen.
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

        /**
         * Draws nothing when holo pings are off in the settings or no local pings are active.
         */
        @Override
        public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            StatusClient client = ClientSide.core();
            if (!Boolean.TRUE.equals(client.settings().get(ClientSettings.ALLOW_HOLO_PINGS))) {
                return;
            }
            long now = System.currentTimeMillis();
            List<HoloState.Event> pings = client.activeLocalScreenPings(now);
            if (pings.isEmpty()) {
                return;
            }
            Minecraft mc = Minecraft.getInstance();
            HoloCapture.RectIntSink sink = (x0, y0, x1, y1, argb) -> graphics.fill(x0, y0, x1, y1, argb);
            // Only PING_SLOT events get a slot highlight, and slots HoloCapture can't place on
            // this screen (null coords) are skipped.
            for (int i = 0; i < pings.size(); i++) {
                HoloState.Event ev = pings.get(i);
                if (ev.action() != HoloState.Action.PING_SLOT) {
                    continue;
                }
                int[] coords = HoloCapture.slotScreenCoords(screen, ev.slotIndex());
                if (coords == null) {
                    continue;
                }
                // Clamped so that a createdAtMs slightly ahead of the local clock gives age 0,
                // never a negative age, to the fade math.
                long age = Math.max(0L, now - ev.createdAtMs());
                int accent = accentFor(client, ev.sender(), now);
                HoloCapture.drawSlotPingRects(sink, coords[0], coords[1], accent, age);
            }
            // The banner always uses the last list entry whatever its action; the list is
            // non-empty here because of the early return above.
            HoloState.Event latest = pings.get(pings.size() - 1);
            net.minecraft.network.chat.Component banner = HoloCapture.pingBannerComponent(mc, latest);
            // box is read as x, y, width, height; the text is centered at x + width/2 and placed 4
            // px below the box top.
            int[] box = HoloCapture.bannerGeometry(screen, mc.font.width(banner));
            long age = Math.max(0L, now - latest.createdAtMs());
            int accent = accentFor(client, latest.sender(), now);
            HoloCapture.drawBannerBox(sink, box[0], box[1], box[2], box[3], accent, age);
            // The text fades on the same age as the banner box.
            graphics.drawCenteredString(mc.font, banner, box[0] + box[2] / 2, box[1] + 4,
                    HoloCapture.fadeTextColor(0xF6F8FC, age));
        }
    }
}
