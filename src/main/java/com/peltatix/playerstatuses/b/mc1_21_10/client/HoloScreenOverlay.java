/*
 * Adds a drawable overlay to container screens so that, each frame, pinged slots get a marker and
 * the newest ping gets a banner. attachIfNeeded is the entry point: it accepts only class_465
 * screens, reads the screen's renderable list through RENDERABLES_FIELD and returns if an
 * OverlayRenderable is already there; otherwise it adds one through ADD_RENDERABLE_ONLY or appends
 * it to the list directly. Both reflection lookups run once during static initialisation, and
 * either may be null. OverlayRenderable then fetches active pings from the shared client on every
 * frame and draws them through HoloCapture, tinted by each sender's status accent.
 */
package com.peltatix.playerstatuses.b.mc1_21_10.client;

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
import net.minecraft.class_465;

/**
 * Client-only screen overlay: when the open container screen has active
 * pings, draws the ping marker on each pinged slot plus a coloured-border
 * banner naming the latest one. Implemented as a {@link class_4068}
 * renderable injected reflectively into the screen's renderable list.
 */
public final class HoloScreenOverlay {
    // Reflection caches: the screen's List<class_4068> field and the helper
    // method that adds a single class_4068. Resolved defensively so missing
    // members degrade to a no-op instead of crashing.
    private static final Field RENDERABLES_FIELD = findListField();
    /**
     * Null when class_437 declares no single-class_4068 method that is named addRenderableOnly or
     * returns class_4068. Callers then append to the list directly, or do nothing.
     */
    private static final Method ADD_RENDERABLE_ONLY = findAddMethod();
    /**
     * Only the fallback path reads this, to tell whether it already attached to this screen. It is
     * a weak reference, so holding it does not keep a closed screen alive.
     */
    private static WeakReference<class_437> lastAttached = new WeakReference<>(null);

    private HoloScreenOverlay() {}

    /**
     * Can be called repeatedly on the same screen, because either the list scan or the
     * lastAttached comparison stops a second overlay from being added. Screens that are not
     * class_465 return at once.
     */
    public static void attachIfNeeded(class_437 screen) {
        if (!(screen instanceof class_465<?> container)) return;
        try {
            if (RENDERABLES_FIELD != null) {
                Object raw = RENDERABLES_FIELD.get(screen);
                if (raw instanceof List<?> list) {
                    // Bail if the overlay is already present in this screen's list.
                    for (int i = 0; i < list.size(); i++) {
                        // Any OverlayRenderable instance counts, so one screen gets at most one
                        // overlay through this path.
                        if (list.get(i) instanceof OverlayRenderable) return;
                    }
                    OverlayRenderable overlay = new OverlayRenderable(container);
                    if (ADD_RENDERABLE_ONLY != null) {
                        // The helper is tried first. The raw list is changed directly only when
                        // findAddMethod found nothing.
                        ADD_RENDERABLE_ONLY.invoke(screen, overlay);
                    } else {
                        @SuppressWarnings("unchecked")
                        List<Object> mutable = (List<Object>) list;
                        mutable.add(overlay);
                    }
                    // Updated on this path as well, even though only the fallback branch below
                    // reads it.
                    lastAttached = new WeakReference<>(screen);
                    return;
                }
            }
            // Fallback: no list reflection — attach once via the helper if it
            // exists, else no-op.
            if (lastAttached.get() == screen) return;
            // Without list access, duplicates are prevented only by comparing identity with the
            // last attached screen.
            if (ADD_RENDERABLE_ONLY != null) {
                ADD_RENDERABLE_ONLY.invoke(screen, new OverlayRenderable(container));
                lastAttached = new WeakReference<>(screen);
            }
        } catch (ReflectiveOperationException ignored) {
            // Reflection issue — never crash the client over an overlay.
        }
    }

    /** The sender's status accent colour (RGB), or a default accent. */
    private static int accentFor(StatusClient client, UUID sender, long now) {
        // A null status and a none status are both treated as having no accent, so both get the
        // default colour.
        PlayerStatus s = client.statusOf(sender, now);
        if (s != null && !s.isNone()) {
            return StatusIcon.accentRgb(s);
        }
        return 0x45E6FF;
    }

    /**
     * Scans only the fields that class_437 itself declares, not its superclasses. It looks for a
     * field whose raw type is exactly List and whose single type argument is class_4068, and the
     * first match wins. setAccessible lets get() read the field even if it is private.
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
        // Reached only when no generic match exists. If the named field is also absent, the method
        // returns null instead of throwing, which leaves RENDERABLES_FIELD null.
        try {
            // Name-based fallback.
            Field fallback = class_437.class.getDeclaredField("renderables");
            fallback.setAccessible(true);
            return fallback;
        } catch (ReflectiveOperationException ignored) {
            return null;
        }
    }

    /**
     * One pass over class_437's declared methods. A name match ends the loop at once, while byType
     * keeps the first method that takes one class_4068 and also returns class_4068. Every
     * single-class_4068 candidate is made accessible, including ones that are not chosen, and null
     * is returned when neither kind is found.
     */
    private static Method findAddMethod() {
        // `addRenderableOnly(class_4068)` — prefer the exact name; fall back to
        // any method taking a single class_4068 and returning one.
        Method byName = null;
        Method byType = null;
        for (Method m : class_437.class.getDeclaredMethods()) {
            Class<?>[] params = m.getParameterTypes();
            if (params.length == 1 && params[0] == class_4068.class) {
                m.setAccessible(true);
                if ("addRenderableOnly".equals(m.getName())) { byName = m; break; }
                if (m.getReturnType() == class_4068.class && byType == null) byType = m;
            }
        }
        return byName != null ? byName : byType;
    }

    /** Renderable drawn each frame on the container screen with its slot pings. */
    private static final class OverlayRenderable implements class_4068 {
        /**
         * Used for slot-coordinate and banner-geometry lookups on every frame.
         */
        private final class_465<?> screen;

        OverlayRenderable(class_465<?> screen) {
            this.screen = screen;
        }

        /**
         * Runs on every frame. It exits early when holo pings are disabled or none are active, and
         * Boolean.TRUE.equals treats a missing setting as disabled.
         */
        @Override
        public void method_25394(class_332 graphics, int mouseX, int mouseY, float partialTick) {
            StatusClient client = ClientSide.core();
            if (!Boolean.TRUE.equals(client.settings().get(ClientSettings.ALLOW_HOLO_PINGS))) return;
            long now = System.currentTimeMillis();
            // The banner below takes the last element of this list as the latest ping.
            List<HoloState.Event> pings = client.activeLocalScreenPings(now);
            if (pings.isEmpty()) return;

            class_310 mc = class_310.method_1551();
            // Adapter so the portable HoloCapture helpers draw via the live
            // graphics context, in the screen's GUI coordinates.
            HoloCapture.RectIntSink sink = (x0, y0, x1, y1, argb) -> graphics.method_25294(x0, y0, x1, y1, argb);

            // Ping marker on each pinged slot.
            for (int i = 0; i < pings.size(); i++) {
                HoloState.Event ev = pings.get(i);
                // Only PING_SLOT events get slot markers, but the banner still names the last
                // event whatever its action.
                if (ev.action() != HoloState.Action.PING_SLOT) continue;
                int[] coords = HoloCapture.slotScreenCoords(screen, ev.slotIndex());
                // A slot index that maps to no on-screen position is skipped rather than drawn at
                // a guessed place.
                if (coords == null) continue;
                // Clamped so that a creation time slightly ahead of now reads as zero age:
                // createdAtMs 1200 with now 1195 gives 0, not -5.
                long age = Math.max(0L, now - ev.createdAtMs());
                int accent = accentFor(client, ev.sender(), now);
                HoloCapture.drawSlotPingRects(sink, coords[0], coords[1], accent, age);
            }

            // One banner box naming the latest ping.
            HoloState.Event latest = pings.get(pings.size() - 1);
            class_2561 banner = HoloCapture.pingBannerComponent(mc, latest);
            // Box is x, y, width, height, as the text centring below shows. For example, {100, 20,
            // 80, 16} puts the banner text centred at x 140, y 24.
            int[] box = HoloCapture.bannerGeometry(screen, mc.field_1772.method_27525(banner));
            long age = Math.max(0L, now - latest.createdAtMs());
            int accent = accentFor(client, latest.sender(), now);
            HoloCapture.drawBannerBox(sink, box[0], box[1], box[2], box[3], accent, age);
            // Drawn after the box so the text sits on top of it. Its colour fades with the same
            // age that drives the box.
            graphics.method_27534(mc.field_1772, banner,
                box[0] + box[2] / 2, box[1] + 4, HoloCapture.fadeTextColor(0xF6F8FC, age));
        }
    }
}
