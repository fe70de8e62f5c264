/*
 * Adds a drawable to open container screens that paints active local screen pings over the GUI: an
 * outline around the pinged slot for slot-scoped pings, and one banner for the newest ping. The
 * screen's renderable list and its add method are found once by reflection when the class loads.
 * attachIfNeeded uses them to give each screen at most one overlay. It looks for an existing
 * overlay in the list, or remembers the last screen attached when the list cannot be read. All
 * drawing is handed to HoloCapture through a rectangle sink that forwards to GuiGraphics.fill.
 */
package com.peltatix.playerstatuses.b.forge_1_21_11.client;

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
    /**
     * Resolved once at class load. It is null when Screen has neither a List<Renderable> field nor
     * a field named renderables, which sends attachIfNeeded to its fallback branch.
     */
    private static final Field RENDERABLES_FIELD = findListField();

    /**
     * Null when no method matches; the overlay is then appended straight into the reflected list
     * instead.
     */
    private static final Method ADD_RENDERABLE_ONLY = findAddMethod();
    /**
     * Held weakly so a closed screen can still be garbage-collected. It is only consulted in the
     * branch where the renderables list cannot be read.
     */
    private static WeakReference<Screen> lastAttached = new WeakReference<>(null);

    private HoloScreenOverlay() {
    }

    /**
     * Meant to be called over and over for the current screen; anything that is not a container
     * screen is ignored. The scan for an existing OverlayRenderable makes repeated calls add
     * nothing, so a screen never ends up with two overlays drawing the same pings.
     */
    public static void attachIfNeeded(Screen screen) {
        if (!(screen instanceof AbstractContainerScreen<?> acs)) {
            return;
        }
        try {
            if (RENDERABLES_FIELD != null) {
                Object raw = RENDERABLES_FIELD.get(screen);
                if (raw instanceof List<?> list) {
                    for (int i = 0; i < list.size(); i++) {
                        if (list.get(i) instanceof OverlayRenderable) {
                            return;
                        }
                    }
                    // The screen's own add method is preferred; direct list insertion is used only
                    // when no such method was found.
                    OverlayRenderable overlay = new OverlayRenderable(acs);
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
            // Fallback path could not inspect the list; avoid attaching the same screen every frame.
            if (lastAttached.get() == screen) {
                return;
            }
            // Without an add method nothing is attached here and lastAttached is left unchanged.
            if (ADD_RENDERABLE_ONLY != null) {
                ADD_RENDERABLE_ONLY.invoke(screen, new OverlayRenderable(acs));
                lastAttached = new WeakReference<>(screen);
            }
        } catch (ReflectiveOperationException ignored) {
            // A missing overlay is cosmetic; reflection failures are ignored.
        }
    }

    /**
     * Returns the sender's status accent, or a fixed default accent when the sender has no status
     * or only the none status.
     */
    private static int accentFor(StatusClient client, UUID sender,
                                 long now) {
        PlayerStatus status = client.statusOf(sender, now);
        return status == null || status.isNone() ? 0x45E6FF : StatusIcon.accentRgb(status);
    }

    /**
     * Matches on the exact generic type List<Renderable> among Screen's own declared fields, so
     * the field is found whatever it is called. The name renderables is tried only when no field
     * matches.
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
        try {
            Field fallback = Screen.class.getDeclaredField("renderables");
            fallback.setAccessible(true);
            return fallback;
        } catch (ReflectiveOperationException ignored) {
            return null;
        }
    }

    /**
     * Prefers a method named addRenderableOnly with a single Renderable parameter. Otherwise it
     * takes the first method encountered that both takes and returns a Renderable. Every
     * single-Renderable-parameter method seen is made accessible, including ones that are not
     * returned.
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
                } else if (m.getReturnType() == Renderable.class && byType == null) {
                    byType = m;
                }
            }
        }
        return byName != null ? byName : byType;
    }

    /**
     * Keeps the screen it was made for, so slot and banner positions are computed from that
     * screen's layout at draw time.
     */
    private static final class OverlayRenderable implements Renderable {
        private final AbstractContainerScreen<?> screen;

        OverlayRenderable(AbstractContainerScreen<?> screen) {
            this.screen = screen;
        }

        @Override
        public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            StatusClient client = ClientSide.core();
            // Comparing with Boolean.TRUE treats a null setting as disabled.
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

            // Slot-scoped pings: outline the exact slot in its sender's accent colour.
            for (int i = 0; i < pings.size(); i++) {
                HoloState.Event ev = pings.get(i);
                if (ev.action() != HoloState.Action.PING_SLOT) {
                    continue;
                }
                // Null coordinates mean the slot index has no slot on this screen, so that ping
                // gets no outline but still counts for the banner.
                int[] coords = HoloCapture.slotScreenCoords(screen, ev.slotIndex());
                if (coords == null) {
                    continue;
                }
                // Clamped at zero so a creation time later than now starts the animation at its
                // beginning rather than at a negative age.
                long age = Math.max(0L, now - ev.createdAtMs());
                int accent = accentFor(client, ev.sender(), now);
                HoloCapture.drawSlotPingRects(sink, coords[0], coords[1], accent, age);
            }

            // One banner carrying the newest ping.
            HoloState.Event latest = pings.get(pings.size() - 1);
            // pings is non-empty here because of the earlier check, so the last element, taken as
            // the newest, always exists.
            Component banner = HoloCapture.pingBannerComponent(mc, latest);
            // As the centring below uses it, box[0] and box[1] are the banner's left and top and
            // box[2] is its width. The text sits at x + width / 2, 4 pixels below the top.
            int[] box = HoloCapture.bannerGeometry(screen, mc.font.width(banner));
            long age = Math.max(0L, now - latest.createdAtMs());
            int accent = accentFor(client, latest.sender(), now);
            HoloCapture.drawBannerBox(sink, box[0], box[1], box[2], box[3], accent, age);
            // The text fades with the same age as the box, so both disappear together.
            graphics.drawCenteredString(mc.font, banner, box[0] + box[2] / 2, box[1] + 4,
                    HoloCapture.fadeTextColor(0xF6F8FC, age));
        }
    }
}
