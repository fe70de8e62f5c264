/*
 * Attaches one hidden class_4068 widget to a class_465 screen so that its render call paints the
 * local slot pings and a banner after the screen's other renderables. The renderables list field
 * and the add method are looked up once, when the class loads. attachIfNeeded first checks the
 * live list for an existing OverlayWidget, so it can be called every frame. If the list field
 * cannot be found, it falls back to remembering the last screen it attached to. At draw time the
 * widget reads active pings from the shared client core and colours each one by its sender's
 * status.
 */
package com.peltatix.playerstatuses.b.mc1_17.client;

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

/**
 * Draws the local screen pings (slot highlights and the banner) on top of an open container
 * screen by attaching a renderable widget to it via reflection.
 */
public final class HoloScreenOverlay {
    /**
     * Found once when the class initialises. It is null when neither the generic-type match nor
     * the name fallback finds the field, and then attachIfNeeded takes its fallback path.
     */
    private static final Field RENDERABLES_FIELD = findListField();
    /**
     * Null when class_437 declares no single-argument method taking class_4068. The overlay is
     * then appended straight into the list, or not attached at all on the fallback path.
     */
    private static final Method ADD_RENDERABLE_ONLY = findAddMethod();
    /**
     * Held weakly so that remembering a screen never keeps a closed screen alive. It is only
     * consulted when the list field is unavailable.
     */
    private static WeakReference<net.minecraft.class_437> lastAttached = new WeakReference<>(null);

    private HoloScreenOverlay() {}

    /** Attach the overlay widget so the overlay paints above vanilla widgets, idempotent per screen. */
    public static void attachIfNeeded(net.minecraft.class_437 screen) {
        // Only class_465 screens get the overlay, because the widget needs one to turn slot
        // indices into screen coordinates.
        if (!(screen instanceof net.minecraft.class_465<?> container)) return;
        try {
            if (RENDERABLES_FIELD != null) {
                Object raw = RENDERABLES_FIELD.get(screen);
                if (raw instanceof List<?> list) {
                    // Scanning the live list makes repeated calls idempotent: once the widget is
                    // in the list, every later call returns without adding another.
                    for (int i = 0; i < list.size(); i++) if (list.get(i) instanceof OverlayWidget) return;
                    OverlayWidget overlay = new OverlayWidget(container);
                    // The screen's own add method is preferred, so whatever that method does
                    // besides storing the widget still happens; the raw list add is the second
                    // choice.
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
            // Fallback: add only when the screen changed.
            if (lastAttached.get() == screen) return;
            if (ADD_RENDERABLE_ONLY != null) {
                ADD_RENDERABLE_ONLY.invoke(screen, new OverlayWidget(container));
                lastAttached = new WeakReference<>(screen);
            }
        } catch (ReflectiveOperationException ignored) {}
    }

    /** The ping's accent: the remote player's status colour, or the client accent fallback. */
    private static int accentFor(StatusClient client, UUID sender, long now) {
        // The status is looked up at the same now as the ping, so a sender whose status has lapsed
        // falls back too.
        PlayerStatus status = client.statusOf(sender, now);
        // A missing status or a status that is none gets this fixed fallback accent instead of a
        // status colour.
        if (status == null || status.isNone()) return 0x45_E6_FF;
        return StatusIcon.accentRgb(status);
    }

    /** The member list of net.minecraft.class_437, typed List&lt;class_4068&gt;. */
    private static Field findListField() {
        // Fields are matched by element type rather than by name: the first List field whose
        // single type argument is exactly class_4068 wins.
        for (Field f : net.minecraft.class_437.class.getDeclaredFields()) {
            if (f.getType() != List.class) continue;
            Type generic = f.getGenericType();
            if (!(generic instanceof ParameterizedType pt)) continue;
            Type[] args = pt.getActualTypeArguments();
            if (args.length == 1 && args[0] == net.minecraft.class_4068.class) {
                f.setAccessible(true);
                return f;
            }
        }
        try { // name fallback
            // This runs only when no generic match exists. A missing field yields null instead of
            // an exception during class initialisation.
            Field f = net.minecraft.class_437.class.getDeclaredField("renderables");
            f.setAccessible(true);
            return f;
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }

    /** addRenderableOnly by name, or any (class_4068) -> class_4068 method. */
    private static Method findAddMethod() {
        Method byName = null, byType = null;
        // Only methods declared on class_437 itself are searched, not inherited ones.
        for (Method m : net.minecraft.class_437.class.getDeclaredMethods()) {
            Class<?>[] params = m.getParameterTypes();
            if (params.length != 1 || params[0] != net.minecraft.class_4068.class) continue;
            m.setAccessible(true);
            // A method with the exact name wins and stops the scan. Otherwise the first match that
            // also returns class_4068 is kept in byType.
            if ("addRenderableOnly".equals(m.getName())) { byName = m; break; }
            if (m.getReturnType() == net.minecraft.class_4068.class && byType == null) byType = m;
        }
        return byName != null ? byName : byType;
    }

    /** Invisible widget whose render paints the ping overlay (z order above the other renderables). */
    private static final class OverlayWidget implements net.minecraft.class_4068 {
        /**
         * Kept so that slot indices can be turned into coordinates and the banner can be placed
         * relative to this screen.
         */
        private final net.minecraft.class_465<?> screen;

        OverlayWidget(net.minecraft.class_465<?> screen) {
            this.screen = screen;
        }

        /**
         * Runs whenever the screen renders its renderables. The setting check and the ping lookup
         * happen every frame, so disabling pings hides the overlay at once while the widget stays
         * attached.
         */
        @Override
        public void method_25394(net.minecraft.class_4587 poseStack, int mouseX, int mouseY, float partialTick) {
            StatusClient client = ClientSide.core();
            // Boolean.TRUE.equals treats a null setting value as disabled.
            if (!Boolean.TRUE.equals(client.settings().get(ClientSettings.ALLOW_HOLO_PINGS))) return;
            long now = System.currentTimeMillis();
            List<HoloState.Event> pings = client.activeLocalScreenPings(now);
            // This early return also protects the banner code below, which reads the last element
            // of the list.
            if (pings.isEmpty()) return;
            var mc = net.minecraft.class_310.method_1551();
            // Forwards each rectangle that HoloCapture produces as a flat fill on the current
            // poseStack.
            HoloCapture.RectIntSink sink = new HoloCapture.RectIntSink() {
                @Override
                public void fill(int x0, int y0, int x1, int y1, int argb) {
                    net.minecraft.class_332.method_25294(poseStack, x0, y0, x1, y1, argb);
                }
            };
            for (int i = 0; i < pings.size(); i++) {
                HoloState.Event ev = pings.get(i);
                // Only slot pings get highlights; the last event still drives the banner whatever
                // its action is.
                if (ev.action() != HoloState.Action.PING_SLOT) continue;
                int[] coords = HoloCapture.slotScreenCoords(screen, ev.slotIndex());
                if (coords == null) continue;
                // A creation time later than now counts as age 0, so fades never see a negative
                // age.
                long age = Math.max(0L, now - ev.createdAtMs());
                int accent = accentFor(client, ev.sender(), now);
                HoloCapture.drawSlotPingRects(sink, coords[0], coords[1], accent, age);
            }
            // Banner for the most recent ping.
            net.minecraft.class_2561 banner = HoloCapture.pingBannerComponent(mc, pings.get(pings.size() - 1));
            // The banner always describes the last event in the list. Its text width sizes the
            // box, and the returned array holds x, y, width and height.
            int[] box = HoloCapture.bannerGeometry(screen, mc.field_1772.method_27525(banner));
            long age = Math.max(0L, now - pings.get(pings.size() - 1).createdAtMs());
            int accent = accentFor(client, pings.get(pings.size() - 1).sender(), now);
            HoloCapture.drawBannerBox(sink, box[0], box[1], box[2], box[3], accent, age);
            // The text is centred on the box and sits 4 pixels below its top. For example, a box
            // at x 100 with width 80 centres the text at x 140. It fades with the same age as the
            // box.
            net.minecraft.class_332.method_27534(poseStack, mc.field_1772, banner,
                    box[0] + box[2] / 2, box[1] + 4, HoloCapture.fadeTextColor(0xF6F8FC, age));
        }
    }
}
