/*
 * Attaches a class_4068 drawing element to class_465 screens and, whenever that element draws,
 * paints slot highlights and a banner for the client's active local screen pings. The list field
 * and add method used for attaching are found by reflection once, when the class loads.
 * attachIfNeeded then uses them per screen. The element reads settings, pings and sender statuses
 * from ClientSide.core() at draw time. The only shared mutable state is the weak reference to the
 * last screen an element was attached to.
 */
package com.peltatix.playerstatuses.b.mc1_19_4.client;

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
 * Draws local screen pings (slot highlights and a banner) on top of container screens.
 *
 * Attach strategy, most specific first:
 *  1. reflectively inject an overlay element into the screen's renderables list, either through
 *     the screen's add method or by adding to the list directly;
 *  2. when the list cannot be reflected, add the element through the add method once per screen.
 */
public final class HoloScreenOverlay {

    /**
     * Resolved once during class initialisation. It is null when neither the typed scan nor the
     * name lookup finds the field, which sends attachIfNeeded down its fallback path.
     */
    private static final Field RENDERABLES_FIELD = findListField();
    /**
     * Null when no declared method takes a single class_4068. In that case attaching writes
     * straight into the list, or does nothing when the list is also unavailable.
     */
    private static final Method ADD_RENDERABLE_ONLY = findAddMethod();

    /** Screen the overlay was last attached to. */
    private static WeakReference<class_437> lastAttached = new WeakReference<>(null);

    private HoloScreenOverlay() {}

    /** Attaches the overlay element to {@code screen} if it is a container screen without one. */
    public static void attachIfNeeded(class_437 screen) {
        if (!(screen instanceof class_465<?>)) {
            return; // only container screens have slots to ping
        }
        class_465<?> container = (class_465<?>) screen;
        // Every reflective failure below is swallowed by the catch at the end, including an
        // exception thrown inside the invoked add method, and the screen is simply left without an
        // overlay.
        try {
            if (RENDERABLES_FIELD != null) {
                Object raw = RENDERABLES_FIELD.get(screen);
                if (raw instanceof List<?>) {
                    List<?> list = (List<?>) raw;
                    // Scanning for an existing element makes repeated calls on the same screen
                    // instance harmless, because only the first call adds one.
                    for (int i = 0; i < list.size(); i++) {
                        if (list.get(i) instanceof OverlayRenderable) {
                            return; // already attached to this screen instance
                        }
                    }
                    OverlayRenderable overlay = new OverlayRenderable(container);
                    // The add method is used when it exists. Adding to the list directly happens
                    // only when no such method was found.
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
            // Renderables list unavailable: attach through the add method, once per screen.
            if (lastAttached.get() == screen) {
                // Without the list there is no way to see an existing element, so this check
                // relies on the single remembered screen, compared by identity.
                return;
            }
            // When the add method is also missing, nothing is attached and lastAttached is left
            // unchanged, so every later call takes this same path and does nothing.
            if (ADD_RENDERABLE_ONLY != null) {
                ADD_RENDERABLE_ONLY.invoke(screen, new OverlayRenderable(container));
                lastAttached = new WeakReference<>(screen);
            }
        } catch (ReflectiveOperationException ignored) {
            // Overlay is best-effort.
        }
    }

    /** The sender's current status accent colour, or the default accent when they have none. */
    private static int accentFor(StatusClient client, UUID sender, long now) {
        // A null status, or one whose isNone is true, falls back to 0x45E6FF. Otherwise StatusIcon
        // supplies the RGB for the status looked up at time now.
        PlayerStatus status = client.statusOf(sender, now);
        return status == null || status.isNone() ? 0x45E6FF : StatusIcon.accentRgb(status);
    }

    /**
     * Finds the {@code List<class_4068>} renderables field by its parameterised type, falling back to
     * looking it up by name.
     */
    private static Field findListField() {
        // Only fields declared directly on class_437 are scanned. The first one whose declared
        // type is exactly List, with the single type argument class_4068, wins.
        for (Field f : class_437.class.getDeclaredFields()) {
            if (f.getType() == List.class) {
                Type generic = f.getGenericType();
                if (generic instanceof ParameterizedType) {
                    Type[] args = ((ParameterizedType) generic).getActualTypeArguments();
                    if (args.length == 1 && args[0] == class_4068.class) {
                        f.setAccessible(true);
                        return f;
                    }
                }
            }
        }
        // The name lookup runs only when the typed scan found nothing. If it also fails, the
        // method yields null instead of throwing out of the static initialiser.
        try {
            Field fallback = class_437.class.getDeclaredField("renderables");
            fallback.setAccessible(true);
            return fallback;
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }

    /** Finds {@code addRenderableOnly(class_4068)} by name, else by its signature. */
    private static Method findAddMethod() {
        Method byName = null;
        Method byType = null;
        // An exact name match stops the scan at once. Otherwise the first method that takes one
        // class_4068 and also returns class_4068 is kept as the fallback. Every method with a
        // single class_4068 parameter is made accessible along the way.
        for (Method m : class_437.class.getDeclaredMethods()) {
            Class<?>[] params = m.getParameterTypes();
            if (params.length == 1 && params[0] == class_4068.class) {
                m.setAccessible(true);
                if ("addRenderableOnly".equals(m.getName())) {
                    byName = m;
                    break;
                }
                if (m.getReturnType() == class_4068.class && byType == null) {
                    byType = m;
                }
            }
        }
        return byName != null ? byName : byType;
    }

    /** Draws the active screen pings' slot highlights and banner in the container screen's GUI space. */
    private static final class OverlayRenderable implements class_4068 {
        /** The screen the element is attached to, used for slot coordinate mapping. */
        private final class_465<?> screen;

        OverlayRenderable(class_465<?> screen) {
            this.screen = screen;
        }

        @Override
        public void method_25394(class_4587 poseStack, int mouseX, int mouseY, float partialTick) {
            // Settings and pings are read afresh on every draw, so a change to the setting applies
            // on the next frame. A null value counts as off, the same as false.
            StatusClient client = ClientSide.core();
            if (!Boolean.TRUE.equals(client.settings().get(ClientSettings.ALLOW_HOLO_PINGS))) {
                return;
            }
            long now = System.currentTimeMillis();
            List<HoloState.Event> pings = client.activeLocalScreenPings(now);
            if (pings.isEmpty()) {
                return;
            }
            class_310 mc = class_310.method_1551();
            // One sink adapts HoloCapture's rectangle callbacks to class_332.method_25294 on this
            // frame's poseStack, so the slot highlights and the banner share the same transform.
            HoloCapture.RectIntSink sink = (x0, y0, x1, y1, argb) -> class_332.method_25294(poseStack, x0, y0, x1, y1, argb);

            for (int i = 0; i < pings.size(); i++) {
                HoloState.Event ev = pings.get(i);
                // Only PING_SLOT events get a slot highlight. Events with other actions can still
                // supply the banner below.
                if (ev.action() != HoloState.Action.PING_SLOT) {
                    continue;
                }
                int[] coords = HoloCapture.slotScreenCoords(screen, ev.slotIndex());
                if (coords == null) {
                    continue; // slot not on this screen
                }
                // Age is clamped at zero, so an event stamped slightly ahead of now starts its
                // fade from the beginning instead of with a negative age.
                long age = Math.max(0, now - ev.createdAtMs());
                HoloCapture.drawSlotPingRects(sink, coords[0], coords[1], accentFor(client, ev.sender(), now), age);
            }

            // Banner for the newest ping.
            HoloState.Event latest = pings.get(pings.size() - 1);
            // The banner uses the last event in the list, whatever its action. The list was
            // checked to be non-empty above, so the index is valid.
            class_2561 banner = HoloCapture.pingBannerComponent(mc, latest);
            int[] box = HoloCapture.bannerGeometry(screen, mc.field_1772.method_27525(banner));
            long age = Math.max(0, now - latest.createdAtMs());
            HoloCapture.drawBannerBox(sink, box[0], box[1], box[2], box[3], accentFor(client, latest.sender(), now), age);
            // The text is centred on the box: with box[0] = 100 and box[2] = 80 it is centred at x
            // 140. It sits four units below box[1], and its colour fades with the same age as the
            // box.
            class_332.method_27534(poseStack, mc.field_1772, banner, box[0] + box[2] / 2, box[1] + 4,
                    HoloCapture.fadeTextColor(0xF6F8FC, age));
        }
    }
}
