/*
 * Adds a Renderable to container screens that draws highlight rectangles over pinged slots and a
 * banner for the newest ping. attachIfNeeded uses the renderable list and add method that were
 * found by reflection when the class loaded, and adds one OverlayRenderable per screen. When the
 * list cannot be read, a weak reference to the last screen is what stops duplicates. Each frame
 * the overlay checks the holo-ping setting and reads the active pings. It maps slot indices to
 * screen coordinates through HoloCapture and draws through graphics.fill, fading each shape by the
 * ping's age.
 */
package com.peltatix.playerstatuses.b.neoforge_1_21_5.client;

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
 * Draws pending {@link HoloState.Action#PING_SLOT} events on top of the current container screen,
 * plus a banner for the most recent ping.
 *
 * <p>The overlay is added to the screen's renderables via reflection, at most once per screen.
 */
public final class HoloScreenOverlay {
    /**
     * Resolved once when the class loads. It is null when neither the generic-type match nor the
     * name lookup succeeds, and attachIfNeeded then takes its fallback path.
     */
    private static final Field RENDERABLES_FIELD = findListField();
    /**
     * Null when no matching method exists. The overlay is then added straight to the list, or, on
     * the fallback path, never attached.
     */
    private static final Method ADD_RENDERABLE_ONLY = findAddMethod();
    /**
     * Held weakly so a closed screen can still be garbage-collected. It is consulted only on the
     * fallback path, where the list cannot be scanned.
     */
    private static WeakReference<Screen> lastAttached = new WeakReference<>(null);

    private HoloScreenOverlay() {}

    /** Attach the overlay to {@code screen} if it is a container screen and not already attached. */
    public static void attachIfNeeded(Screen screen) {
        // Only container screens qualify, because slot coordinates and the banner geometry are
        // computed from an AbstractContainerScreen.
        if (!(screen instanceof AbstractContainerScreen<?> containerScreen)) {
            return;
        }
        try {
            if (RENDERABLES_FIELD != null) {
                Object raw = RENDERABLES_FIELD.get(screen);
                if (raw instanceof List<?> list) {
                    // Scanning for an existing instance makes repeated calls idempotent. Without
                    // it, each call would stack another overlay and every ping would be drawn
                    // several times.
                    for (int i = 0; i < list.size(); i++) {
                        if (list.get(i) instanceof OverlayRenderable) {
                            return; // already attached
                        }
                    }
                    OverlayRenderable overlay = new OverlayRenderable(containerScreen);
                    // The screen's own add method is preferred. The raw list add runs only when no
                    // such method was found.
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
            // Fallback: without access to the list, attach at most once per screen.
            if (lastAttached.get() == screen) {
                return;
            }
            // With neither the list nor the add method available, nothing is attached and
            // lastAttached is left unchanged.
            if (ADD_RENDERABLE_ONLY != null) {
                ADD_RENDERABLE_ONLY.invoke(screen, new OverlayRenderable(containerScreen));
                lastAttached = new WeakReference<>(screen);
            }
        } catch (ReflectiveOperationException ignore) {
            // Reflection failed; the overlay simply doesn't appear.
        }
    }

    /** Accent colour for {@code sender}'s status, or a neutral fallback. */
    private static int accentFor(StatusClient client, UUID sender, long now) {
        // statusOf may return null. Both null and a NONE status get the fallback accent instead of
        // StatusIcon's colour.
        PlayerStatus status = client.statusOf(sender, now);
        return status == null || status.isNone() ? 0x45E6FF : StatusIcon.accentRgb(status);
    }

    /**
     * Matching by generic type still works when the field has another name. The "renderables" name
     * is tried only if no List<Renderable> field is declared on Screen itself, and null is
     * returned if that lookup fails too.
     */
    private static Field findListField() {
        // Match the List<Renderable> field by generic type; fall back to the name "renderables".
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
            Field f = Screen.class.getDeclaredField("renderables");
            f.setAccessible(true);
            return f;
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }

    /**
     * A name match breaks the loop at once. Among type-only matches the first one seen wins, and
     * getDeclaredMethods returns methods in no particular order. Every single-Renderable method
     * that is inspected is made accessible.
     */
    private static Method findAddMethod() {
        // Prefer addRenderableOnly by name; otherwise the first method taking a single Renderable
        // and returning Renderable.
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

    /**
     * Keeps the screen it was created for, so slot and banner positions are computed against that
     * screen's layout.
     */
    private static final class OverlayRenderable implements Renderable {
        private final AbstractContainerScreen<?> screen;

        OverlayRenderable(AbstractContainerScreen<?> screen) {
            this.screen = screen;
        }

        @Override
        public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            StatusClient client = ClientSide.core();
            // Any value other than Boolean.TRUE, including a missing or null setting, turns
            // drawing off for this frame.
            if (!Boolean.TRUE.equals(client.settings().get(ClientSettings.ALLOW_HOLO_PINGS))) {
                return;
            }
            long now = System.currentTimeMillis();
            // The last element is treated as the most recent ping for the banner below. The
            // emptiness check also guarantees that element exists.
            List<HoloState.Event> pings = client.activeLocalScreenPings(now);
            if (pings.isEmpty()) {
                return;
            }
            Minecraft mc = Minecraft.getInstance();
            // Method reference that lets HoloCapture's helpers emit rectangles straight into this
            // frame's GuiGraphics.
            HoloCapture.RectIntSink sink = graphics::fill;
            for (int i = 0; i < pings.size(); i++) {
                HoloState.Event ev = pings.get(i);
                // Only slot pings get rectangles. Any event can still supply the banner if it is
                // the last in the list.
                if (ev.action() != HoloState.Action.PING_SLOT) {
                    continue;
                }
                int[] coords = HoloCapture.slotScreenCoords(screen, ev.slotIndex());
                // A null result, meaning the slot could not be placed on this screen, skips that
                // ping.
                if (coords == null) {
                    continue;
                }
                // Clamped so that a creation time ahead of the local clock gives age 0 rather than
                // a negative value. For example, createdAt 1005 and now 1000 gives 0, not -5.
                long age = Math.max(0L, now - ev.createdAtMs());
                int accent = accentFor(client, ev.sender(), now);
                HoloCapture.drawSlotPingRects(sink, coords[0], coords[1], accent, age);
            }
            // Banner for the most recent ping.
            HoloState.Event latest = pings.get(pings.size() - 1);
            Component banner = HoloCapture.pingBannerComponent(mc, latest);
            // box is x, y, width, height. The text is centred at x + width/2, 4 units below the
            // top; for example x 100 and width 80 put the centre at 140.
            int[] box = HoloCapture.bannerGeometry(screen, mc.font.width(banner));
            long age = Math.max(0L, now - latest.createdAtMs());
            int accent = accentFor(client, latest.sender(), now);
            HoloCapture.drawBannerBox(sink, box[0], box[1], box[2], box[3], accent, age);
            graphics.drawCenteredString(mc.font, banner, box[0] + box[2] / 2, box[1] + 4,
                    HoloCapture.fadeTextColor(0xF6F8FC, age));
        }
    }
}
