/*
 * Adds a renderable to container screens so that active local slot pings are drawn over their
 * slots, plus a banner for the newest ping. At class load, reflection finds the screen's
 * renderables list field and a single-argument add method. attachIfNeeded uses these to register
 * one OverlayRenderable per screen: it checks the list for an existing overlay or, when no list
 * can be read, compares against a weak reference to the last screen attached. Each frame the
 * renderable reads settings and pings from ClientSide.core(), maps slot indexes to screen
 * coordinates through HoloCapture, and draws rectangles and text tinted with the sender's status
 * accent.
 */
package com.peltatix.playerstatuses.b.mc1_21_8.client;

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
 * 2D holo-ping overlay for open container screens, attached locally as an extra renderable of the screen.
 */
public final class HoloScreenOverlay {

    /**
     * Resolved once when the class loads; when it is null, duplicate detection falls back to
     * lastAttached.
     */
    private static final Field RENDERABLES_FIELD = findListField();
    /**
     * Null when no matching method exists; the overlay is then appended to the list directly, or
     * not attached at all if the list is also unavailable.
     */
    private static final Method ADD_RENDERABLE_ONLY = findAddMethod();
    /** Guards the path without a usable renderables list against adding twice to the same screen. */
    private static WeakReference<class_437> lastAttached = new WeakReference<>(null);

    private HoloScreenOverlay() {
    }

    /**
     * Attaches the overlay to a container screen unless the screen's renderables already hold one.
     * Non-container screens are ignored.
     */
    public static void attachIfNeeded(class_437 screen) {
        // Only container screens get the overlay, because the renderable needs their slot
        // positions; the pattern variable is handed to the renderable.
        if (!(screen instanceof class_465<?> container)) {
            return;
        }
        try {
            if (RENDERABLES_FIELD != null) {
                Object raw = RENDERABLES_FIELD.get(screen);
                if (raw instanceof List<?> list) {
                    // The list is scanned by type, so a second call for the same screen adds
                    // nothing, however many other renderables the list holds.
                    for (int i = 0; i < list.size(); i++) {
                        if (list.get(i) instanceof OverlayRenderable) {
                            return; // already attached to this screen
                        }
                    }
                    OverlayRenderable overlay = new OverlayRenderable(container);
                    if (ADD_RENDERABLE_ONLY != null) {
                        ADD_RENDERABLE_ONLY.invoke(screen, overlay);
                    } else {
                        // No add method found: append to the renderables list directly.
                        List<Object> mutable = (List<Object>) list;
                        mutable.add(overlay);
                    }
                    lastAttached = new WeakReference<>(screen);
                    return;
                }
            }
            // Compared by identity against one weakly held screen; a cleared reference yields
            // null, which never equals the non-null screen here.
            if (lastAttached.get() == screen) {
                return; // this screen instance already got the overlay
            }
            // When no add method exists on this path, nothing is attached and lastAttached stays
            // unchanged, so the lookup repeats on the next call.
            if (ADD_RENDERABLE_ONLY != null) {
                ADD_RENDERABLE_ONLY.invoke(screen, new OverlayRenderable(container));
                lastAttached = new WeakReference<>(screen); // remembered only when something was added
            }
        } catch (ReflectiveOperationException e) {
            // The overlay is cosmetic; a reflection failure must not break the screen.
        }
    }

    /**
     * Accent of the sender's status icon, or the default ping accent when the sender has no status.
     */
    private static int accentFor(StatusClient client, UUID sender, long now) {
        PlayerStatus status = client.statusOf(sender, now);
        if (status == null || status.isNone()) {
            return 0x45E6FF;
        }
        return StatusIcon.accentRgb(status);
    }

    /**
     * The declared List&lt;class_4068&gt; field of the screen, found by its generic type, with a
     * fallback to the field name; null when neither is found.
     */
    private static Field findListField() {
        // Only fields declared directly on class_437 are checked; the first List whose single type
        // argument is exactly class_4068 wins.
        for (Field f : class_437.class.getDeclaredFields()) {
            if (f.getType() == List.class) {
                Type g = f.getGenericType();
                if (g instanceof ParameterizedType pt
                        && pt.getActualTypeArguments().length == 1
                        && pt.getActualTypeArguments()[0] == class_4068.class) {
                    f.setAccessible(true);
                    return f;
                }
            }
        }
        try { // lookup by name, for environments with named mappings
            Field f = class_437.class.getDeclaredField("renderables");
            f.setAccessible(true);
            return f;
        } catch (ReflectiveOperationException ignored) {
            // A null result disables the list-based path in attachIfNeeded.
            return null;
        }
    }

    /**
     * The screen method taking a single class_4068: addRenderableOnly by name if present, otherwise
     * the first such method that also returns class_4068; null when none exists.
     */
    private static Method findAddMethod() {
        Method best = null;
        Method byName = null;
        // Only class_437's own declared methods are searched, and every single-class_4068
        // candidate is made accessible even if it is not returned.
        for (Method m : class_437.class.getDeclaredMethods()) {
            Class<?>[] param = m.getParameterTypes();
            if (param.length != 1 || param[0] != class_4068.class) continue;
            m.setAccessible(true);
            if ("addRenderableOnly".equals(m.getName())) {
                byName = m;
                // An exact name match stops the search; otherwise the first method returning
                // class_4068 is kept, in the order reflection reports methods, which the JDK does
                // not fix.
                break;
            }
            if (m.getReturnType() == class_4068.class && best == null) best = m;
        }
        return byName != null ? byName : best;
    }

    /** The overlay as a renderable: draws slot pings and a banner for the latest ping. */
    private static final class OverlayRenderable implements class_4068 {

        /** The container whose slot coordinates the pings are drawn at. */
        private final class_465<?> screen;

        OverlayRenderable(class_465<?> screen) {
            this.screen = screen;
        }

        /**
         * Runs on every frame the screen draws; it returns early when the holo-ping setting is not
         * TRUE or when no pings are active.
         */
        @Override
        public void method_25394(class_332 g, int mouseX, int mouseY, float delta) {
            StatusClient client = ClientSide.core();
            // Boolean.TRUE.equals treats a missing or null setting as off without unboxing a null.
            if (!Boolean.TRUE.equals(client.settings().get(ClientSettings.ALLOW_HOLO_PINGS))) {
                return;
            }
            long now = System.currentTimeMillis();
            List<HoloState.Event> pings = client.activeLocalScreenPings(now);
            if (pings.isEmpty()) {
                return;
            }
            class_310 mc = class_310.method_1551();
            // The method reference adapts the graphics fill call to HoloCapture's sink, so the
            // shared HoloCapture helpers draw through this frame's graphics object.
            HoloCapture.RectIntSink sink = g::method_25294;
            for (int i = 0; i < pings.size(); i++) {
                HoloState.Event ev = pings.get(i);
                // Only slot pings get a marker, but other actions still count for the banner
                // below, which uses the last event whatever its action.
                if (ev.action() != HoloState.Action.PING_SLOT) {
                    continue;
                }
                int[] sc = HoloCapture.slotScreenCoords(screen, ev.slotIndex());
                if (sc == null) {
                    continue; // slot not in this container
                }
                // Clamped so that a creation time ahead of the local clock gives age zero; for
                // example, now 1000 and createdAt 1005 give 0, not -5.
                long age = Math.max(0L, now - ev.createdAtMs());
                int accent = accentFor(client, ev.sender(), now);
                HoloCapture.drawSlotPingRects(sink, sc[0], sc[1], accent, age);
            }
            // The latest ping's name is shown in a small box.
            HoloState.Event latest = pings.get(pings.size() - 1);
            // pings is non-empty here, so the last entry exists; the banner is drawn even when no
            // slot marker was, such as when the latest slot is not in this container.
            class_2561 banner = HoloCapture.pingBannerComponent(mc, latest);
            // The box is sized from the rendered text width; geo[0] and geo[1] are its origin and
            // geo[2] its width, which centers the text at geo[0] + geo[2] / 2.
            int[] geo = HoloCapture.bannerGeometry(screen, mc.field_1772.method_27525(banner));
            long age = Math.max(0L, now - latest.createdAtMs());
            int accent = accentFor(client, latest.sender(), now);
            HoloCapture.drawBannerBox(sink, geo[0], geo[1], geo[2], geo[3], accent, age);
            // The text is centered 4 pixels below the box top, and its color fades with the same
            // age as the box.
            g.method_27534(mc.field_1772, banner, geo[0] + geo[2] / 2, geo[1] + 4,
                    HoloCapture.fadeTextColor(0xF6F8FC, age));
        }
    }
}
