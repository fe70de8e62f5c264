/*
 * Draws holo ping highlights and a banner over an open container screen by adding an extra
 * renderable to that screen. attachIfNeeded finds the screen's renderables list and its add method
 * by reflection once, then adds one OverlayWidget per screen. The widget is then drawn with the
 * screen's other renderables on every frame. Each frame it reads the active local screen pings
 * from the shared StatusClient, highlights each pinged slot and draws a banner for the last ping
 * in the list.
 */
package com.peltatix.playerstatuses.b.mc1_18.client;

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

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_4068;
import net.minecraft.class_437;
import net.minecraft.class_4587;
import net.minecraft.class_465;

/**
 * Renders the local player's holo screen pings on top of an open container screen.
 *
 * <p>The overlay is added as a renderable-only widget of the screen, found by
 * reflection, so it is drawn together with the screen's other renderables.
 */
public final class HoloScreenOverlay {

    /** The screen's renderables list, found by its generic element type, else by name. */
    private static final Field RENDERABLES_FIELD = findListField();

    /** The screen's single-argument renderable-add method, preferred by name, else by signature. */
    private static final Method ADD_RENDERABLE_ONLY = findAddMethod();

    /**
     * The screen that last received an overlay, used to stop duplicates when the renderables list
     * cannot be read; the weak reference lets a closed screen be collected.
     */
    private static WeakReference<class_437> lastAttached = new WeakReference<>(null);

    private HoloScreenOverlay() {}

    /**
     * Ignores anything that is not a class_465 container screen. When the renderables list can be
     * read, repeated calls on the same screen add at most one overlay, because an existing
     * OverlayWidget ends the call.
     */
    public static void attachIfNeeded(class_437 screen) {
        if (!(screen instanceof class_465<?> containerScreen)) return;
        try {
            if (RENDERABLES_FIELD != null) {
                Object raw = RENDERABLES_FIELD.get(screen);
                if (raw instanceof List<?> list) {
                    for (int i = 0; i < list.size(); i++) {
                        if (list.get(i) instanceof OverlayWidget) return; // idempotent
                    }
                    OverlayWidget overlay = new OverlayWidget(containerScreen);
                    // Prefers the screen's own add method. Without it the overlay is appended
                    // straight into the list, which only works if that list is mutable.
                    if (ADD_RENDERABLE_ONLY != null) ADD_RENDERABLE_ONLY.invoke(screen, overlay);
                    else {
                        // Fallback: append to the live list directly.
                        @SuppressWarnings("unchecked") List<Object> mutable = (List<Object>) list;
                        mutable.add(overlay);
                    }
                    // Recorded here as well, so that the name-only path below also recognises this
                    // screen.
                    lastAttached = new WeakReference<>(screen);
                    return;
                }
            }
            // Without the list no dedup is possible: attach once per screen instance.
            if (lastAttached.get() == screen) return;
            // If neither the list nor an add method was found, nothing is attached and the overlay
            // stays absent.
            if (ADD_RENDERABLE_ONLY != null) {
                ADD_RENDERABLE_ONLY.invoke(screen, new OverlayWidget(containerScreen));
                lastAttached = new WeakReference<>(screen);
            }
        } catch (ReflectiveOperationException ignored) {
            // Overlay is best-effort.
        }
    }

    /**
     * Uses a fixed default accent when the sender has no status or a none status. Otherwise it
     * uses the accent colour of the sender's status.
     */
    private static int accentFor(StatusClient client, UUID sender, long now) {
        PlayerStatus status = client.statusOf(sender, now);
        return status == null || status.isNone()
                ? 0x45E6FF
                : StatusIcon.accentRgb(status);
    }

    /** The field of generic type {@code List<class_4068>}, else the field named {@code renderables}. */
    private static Field findListField() {
        // Takes the first declared field whose raw type is List and whose single type argument is
        // exactly class_4068. A raw or differently typed List is skipped.
        for (Field f : class_437.class.getDeclaredFields()) {
            if (f.getType() != List.class) continue;
            Type generic = f.getGenericType();
            if (!(generic instanceof ParameterizedType pt)) continue;
            Type[] args = pt.getActualTypeArguments();
            if (args.length == 1 && args[0] == class_4068.class) {
                f.setAccessible(true);
                return f;
            }
        }
        // Falls back to a field looked up by name. A null result is handled by attachIfNeeded,
        // which then relies on the add method alone.
        try {
            Field fallback = class_437.class.getDeclaredField("renderables");
            fallback.setAccessible(true);
            return fallback;
        } catch (ReflectiveOperationException ignored) { return null; }
    }

    /** A method taking one {@code class_4068}: {@code addRenderableOnly} by name, else the first one returning {@code class_4068}. */
    private static Method findAddMethod() {
        // A method named addRenderableOnly ends the scan at once. Otherwise the first one-argument
        // class_4068 method that also returns class_4068 is kept. setAccessible runs on every
        // candidate before this choice is made.
        Method byName = null, byType = null;
        for (Method m : class_437.class.getDeclaredMethods()) {
            Class<?>[] p = m.getParameterTypes();
            if (p.length != 1 || p[0] != class_4068.class) continue;
            m.setAccessible(true);
            if ("addRenderableOnly".equals(m.getName())) { byName = m; break; }
            if (m.getReturnType() == class_4068.class && byType == null) byType = m;
        }
        return byName != null ? byName : byType;
    }

    /**
     * Holds the container screen so that slot indices can be turned into screen coordinates at
     * draw time.
     */
    private static final class OverlayWidget implements class_4068 {
        private final class_465<?> screen;

        OverlayWidget(class_465<?> screen) { this.screen = screen; }

        @Override
        public void method_25394(class_4587 poseStack, int mouseX, int mouseY, float partialTick) {
            StatusClient client = ClientSide.core();
            // Only an explicit TRUE counts as enabled, so a null setting turns the overlay off.
            if (!Boolean.TRUE.equals(client.settings().get(ClientSettings.ALLOW_HOLO_PINGS))) return;
            long now = System.currentTimeMillis();
            List<HoloState.Event> pings = client.activeLocalScreenPings(now);
            if (pings.isEmpty()) return;
            class_310 mc = class_310.method_1551();
            // Turns each rectangle from HoloCapture into a class_332 fill in this frame's
            // poseStack.
            HoloCapture.RectIntSink sink = new HoloCapture.RectIntSink() {
                @Override
                public void fill(int x0, int y0, int x1, int y1, int argb) {
                    class_332.method_25294(poseStack, x0, y0, x1, y1, argb);
                }
            };

            for (int i = 0; i < pings.size(); i++) {
                HoloState.Event ev = pings.get(i);
                // Only slot pings get a slot highlight. A slot whose coordinates cannot be
                // resolved is skipped rather than drawn at a guessed spot.
                if (ev.action() != HoloState.Action.PING_SLOT) continue;
                int[] coords = HoloCapture.slotScreenCoords(screen, ev.slotIndex());
                if (coords == null) continue;
                // Clamped so that an event stamped later than now counts as age 0 instead of a
                // negative age.
                long age = Math.max(0L, now - ev.createdAtMs());
                int accent = accentFor(client, ev.sender(), now);
                HoloCapture.drawSlotPingRects(sink, coords[0], coords[1], accent, age);
            }

            // The banner always shows the last event in the returned list, even when that event is
            // not a slot ping.
            HoloState.Event latest = pings.get(pings.size() - 1);
            class_2561 banner = HoloCapture.pingBannerComponent(mc, latest);
            // box[2] works as the width: with box[0] = 100 and box[2] = 60, the banner text is
            // centred at x = 130 and drawn 4 units below box[1].
            int[] box = HoloCapture.bannerGeometry(screen, mc.field_1772.method_27525(banner));
            long age = Math.max(0L, now - latest.createdAtMs());
            int accent = accentFor(client, latest.sender(), now);
            HoloCapture.drawBannerBox(sink, box[0], box[1], box[2], box[3], accent, age);
            // The text colour goes through the same age-based fade as the box, so both fade out
            // together.
            class_332.method_27534(poseStack, mc.field_1772, banner, box[0] + box[2] / 2, box[1] + 4, HoloCapture.fadeTextColor(0xF6F8FC, age));
        }

    }
}
