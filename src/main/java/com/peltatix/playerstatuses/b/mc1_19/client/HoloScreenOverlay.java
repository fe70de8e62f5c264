/*
 * Adds a drawable overlay to class_465 screens that highlights pinged slots and shows a banner for
 * the newest local screen ping. The reflective lookups run once when the class loads, and every
 * call shares their results. attachIfNeeded runs per screen: it scans the list field for an
 * existing overlay, and when that list cannot be read it compares against the lastAttached weak
 * reference instead. At draw time the widget reads settings and active pings from
 * ClientSide.core(), maps each PING_SLOT event to slot coordinates, and passes rectangles to
 * HoloCapture through a sink that fills on the current pose stack.
 */
package com.peltatix.playerstatuses.b.mc1_19.client;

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
 * screen-pane pings drawn over container screens. attaches only to screens that
 * extend {@code class_465} (inventory-style containers), so crafting and other menus
 * work without a per-screen edit. the overlay draws nothing while
 * {@code ALLOW_HOLO_PINGS} is off.
 *
 * <p>the renderables list on {@code class_437} is found by reflection: the first
 * field typed {@code List<class_4068>}, else a field named {@code renderables}. the
 * add method is a {@code class_4068}-accepting method, preferring
 * {@code addRenderableOnly} by name. without the list the overlay is attached once
 * per screen through the add method; without either it is not attached at all.
 */
public final class HoloScreenOverlay {

    /**
     * resolved once at class load; when no matching field exists this is null, and attachIfNeeded
     * uses its weak-reference path.
     */
    private static final Field RENDERABLES_FIELD = findListField();
    /**
     * null when class_437 declares no one-argument class_4068 method; then the list branch appends
     * to the list directly and the fallback branch attaches nothing.
     */
    private static final Method ADD_RENDERABLE_ONLY = findAddMethod();

    /** used to dedupe when the list field can't be read. */
    private static WeakReference<class_437> lastAttached = new WeakReference<>(null);

    private HoloScreenOverlay() {}

    /** attaches the overlay once; no-op for non-container screens. */
    public static void attachIfNeeded(class_437 screen) {
        // the pattern binding keeps the typed container that the widget needs for slot
        // coordinates; every other screen returns with nothing added.
        if (!(screen instanceof class_465<?> container)) {
            return;
        }
        try {
            if (RENDERABLES_FIELD != null) {
                // reads the live list, so the scan below sees widgets added earlier to this same
                // screen instance; a non-list value falls through to the weak-reference check.
                Object raw = RENDERABLES_FIELD.get(screen);
                if (raw instanceof List<?> list) {
                    // any OverlayWidget already present means this screen was handled, so repeated
                    // calls never stack two overlays.
                    for (int i = 0; i < list.size(); i++) {
                        if (list.get(i) instanceof OverlayWidget) {
                            return; // already attached for this screen.
                        }
                    }
                    OverlayWidget overlay = new OverlayWidget(container);
                    // the add method is preferred; only when none was found is the overlay
                    // appended straight to the list.
                    if (ADD_RENDERABLE_ONLY != null) {
                        ADD_RENDERABLE_ONLY.invoke(screen, overlay);
                    } else {
                        @SuppressWarnings("unchecked")
                        List<Object> mutable = (List<Object>) list;
                        mutable.add(overlay);
                    }
                    // kept current on this path too, so the fallback comparison below always holds
                    // the most recently attached screen.
                    lastAttached = new WeakReference<>(screen);
                    return;
                }
            }
            // cannot inspect the list: fall back to attach-once-per-screen tracking.
            if (lastAttached.get() == screen) {
                // identity check against a single remembered screen: only the last one is tracked,
                // so a different screen instance always gets a new overlay, and the weak reference
                // does not keep a closed screen alive.
                return;
            }
            // with no add method this path attaches nothing and leaves lastAttached unchanged, so
            // later calls for the same screen come back here and again add nothing.
            if (ADD_RENDERABLE_ONLY != null) {
                ADD_RENDERABLE_ONLY.invoke(screen, new OverlayWidget(container));
                lastAttached = new WeakReference<>(screen);
            }
        } catch (ReflectiveOperationException ignored) {
            // fail closed: a broken overlay must never break the screen.
        }
    }

    /**
     * uses the sender's current status accent; a null or none status falls back to the fixed
     * colour 0x45E6FF.
     */
    private static int accentFor(StatusClient client, UUID sender, long now) {
        PlayerStatus status = client.statusOf(sender, now);
        return (status == null || status.isNone()) ? 0x45E6FF : StatusIcon.accentRgb(status);
    }

    /**
     * scans only fields declared directly on class_437 and takes the first whose type is exactly
     * List with the single type argument class_4068; wildcard or subtype arguments do not match.
     */
    private static Field findListField() {
        for (Field f : class_437.class.getDeclaredFields()) {
            if (f.getType() == List.class) {
                Type generic = f.getGenericType();
                if (generic instanceof ParameterizedType pt) {
                    Type[] args = pt.getActualTypeArguments();
                    if (args.length == 1 && args[0] == class_4068.class) {
                        f.setAccessible(true);
                        return f;
                    }
                }
            }
        }
        // fallback: look the field up by its mapped name.
        try {
            // reached only when no generic match was found; an absent name throws
            // NoSuchFieldException, which is a ReflectiveOperationException, so null is returned.
            Field fallback = class_437.class.getDeclaredField("renderables");
            fallback.setAccessible(true);
            return fallback;
        } catch (ReflectiveOperationException ignored) {
        }
        return null;
    }

    /**
     * considers only one-parameter methods taking exactly class_4068, and makes each match
     * accessible as soon as it is seen.
     */
    private static Method findAddMethod() {
        Method byName = null;
        Method byType = null;
        for (Method m : class_437.class.getDeclaredMethods()) {
            Class<?>[] params = m.getParameterTypes();
            if (params.length == 1 && params[0] == class_4068.class) {
                m.setAccessible(true);
                // an exact name match wins at once and stops the scan.
                if ("addRenderableOnly".equals(m.getName())) {
                    byName = m;
                    break;
                }
                // otherwise the first candidate that also returns class_4068 is kept;
                // getDeclaredMethods has no defined order, so when several methods qualify, which
                // one is chosen is not fixed.
                if (m.getReturnType() == class_4068.class && byType == null) {
                    byType = m;
                }
            }
        }
        return byName != null ? byName : byType;
    }

    /**
     * holds the container screen it was created for, so every draw computes slot coordinates
     * against that screen.
     */
    private static final class OverlayWidget implements class_4068 {
        private final class_465<?> screen;

        OverlayWidget(class_465<?> screen) {
            this.screen = screen;
        }

        @Override
        public void method_25394(class_4587 poseStack, int mouseX, int mouseY, float partialTick) {
            StatusClient client = ClientSide.core();
            // Boolean.TRUE.equals treats a null setting as off.
            if (!Boolean.TRUE.equals(client.settings().get(ClientSettings.ALLOW_HOLO_PINGS))) {
                return;
            }
            long now = System.currentTimeMillis();
            List<HoloState.Event> pings = client.activeLocalScreenPings(now);
            // returning on an empty list also guarantees the size() - 1 index used for the banner
            // below is valid.
            if (pings.isEmpty()) {
                return;
            }
            class_310 mc = class_310.method_1551();
            // adapts HoloCapture's rectangle callbacks to fills on this frame's pose stack; it
            // captures poseStack, so it is rebuilt on each draw.
            HoloCapture.RectIntSink sink = new HoloCapture.RectIntSink() {
                @Override
                public void fill(int x0, int y0, int x1, int y1, int argb) {
                    class_332.method_25294(poseStack, x0, y0, x1, y1, argb);
                }
            };
            for (int i = 0; i < pings.size(); i++) {
                HoloState.Event ev = pings.get(i);
                // only PING_SLOT events get a slot highlight, while the banner still uses the last
                // event of any kind.
                if (ev.action() != HoloState.Action.PING_SLOT) {
                    continue;
                }
                int[] coords = HoloCapture.slotScreenCoords(screen, ev.slotIndex());
                // null coordinates skip the highlight for that event only.
                if (coords == null) {
                    continue;
                }
                // clamped at zero so a creation time ahead of now starts at age 0; for example,
                // created at 1005 with now at 1000 gives 0, not -5.
                long age = Math.max(0L, now - ev.createdAtMs());
                int accent = accentFor(client, ev.sender(), now);
                HoloCapture.drawSlotPingRects(sink, coords[0], coords[1], accent, age);
            }
            // one banner for the most recent ping.
            HoloState.Event latest = pings.get(pings.size() - 1);
            class_2561 banner = HoloCapture.pingBannerComponent(mc, latest);
            // the result is used as x, y, width, height: drawBannerBox takes all four, and the
            // text is centred using box[2].
            int[] box = HoloCapture.bannerGeometry(screen, mc.field_1772.method_27525(banner));
            long age = Math.max(0L, now - latest.createdAtMs());
            int accent = accentFor(client, latest.sender(), now);
            HoloCapture.drawBannerBox(sink, box[0], box[1], box[2], box[3], accent, age);
            // text is centred at box[0] + box[2] / 2 and placed 4 pixels below the box top, faded
            // by the same age as the box; for example, a box at x 100 with width 80 centres at
            // 140.
            class_332.method_27534(poseStack, mc.field_1772, banner,
                    box[0] + box[2] / 2, box[1] + 4, HoloCapture.fadeTextColor(0xF6F8FC, age));
        }
    }
}
