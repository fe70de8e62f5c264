/*
 * Adds one drawable to class_465 screens that paints hologram slot pings and a banner over the
 * screen. The drawable-list field and the add method are located once by reflection in static
 * initialisers. attachIfNeeded uses them to add the overlay, scanning the list so a screen never
 * gets a second copy. When the list can't be read, it instead remembers the last screen it
 * attached to. Each frame the overlay checks the setting and the active local screen pings,
 * highlights every pinged slot that is visible, then draws a banner for the newest ping, with
 * everything fading by age.
 */
package com.peltatix.playerstatuses.b.mc1_20_1.client;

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

public final class HoloScreenOverlay {
    /** The screen's renderables list, located on class_437 by its generic type or by name. */
    private static final Field RENDERABLES_FIELD = findListField();
    /**
     * The single-argument class_4068 method on class_437, preferring one named addRenderableOnly;
     * when it is null, attachIfNeeded appends to the list directly instead.
     */
    private static final Method ADD_RENDERABLE_ONLY = findAddMethod();
    /** Fallback de-dup for when the renderables list can't be read. */
    private static WeakReference<class_437> lastAttached = new WeakReference<>(null);

    private HoloScreenOverlay() {}

    /**
     * Ignores screens that aren't class_465, so calling it for every screen is harmless. All
     * reflection failures are swallowed, leaving the screen without an overlay rather than
     * breaking it.
     */
    public static void attachIfNeeded(class_437 screen) {
        if (!(screen instanceof class_465<?>)) return;
        class_465<?> container = (class_465<?>) screen;
        try {
            if (RENDERABLES_FIELD != null) {
                Object raw = RENDERABLES_FIELD.get(screen);
                if (raw instanceof List<?>) {
                    List<?> list = (List<?>) raw;
                    for (int i = 0; i < list.size(); i++) {
                        // Matching by type rather than by identity means any overlay already in
                        // the list, even one built for an earlier call, blocks a second one.
                        if (list.get(i) instanceof OverlayRenderable) return; // already attached
                    }
                    OverlayRenderable overlay = new OverlayRenderable(container);
                    if (ADD_RENDERABLE_ONLY != null) {
                        // Going through the screen's own add method keeps whatever else that
                        // method does; the raw list add below is taken only when no such method
                        // was found.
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
            // Reflection couldn't find the list: fall back to one attempt per screen instance.
            if (lastAttached.get() == screen) return;
            // Without the list, the overlay can only be added through the method; if neither was
            // found, nothing is attached and lastAttached stays unchanged.
            if (ADD_RENDERABLE_ONLY != null) {
                ADD_RENDERABLE_ONLY.invoke(screen, new OverlayRenderable(container));
                lastAttached = new WeakReference<>(screen);
            }
        } catch (ReflectiveOperationException ignored) {
            // Platform field/method layout proved incompatible: ping overlay on inventories is skipped.
        }
    }

    /**
     * The sender's accent comes from StatusIcon.accentRgb, with a fixed default colour when the
     * sender has no status or a none status.
     */
    private static int accentFor(StatusClient client, UUID sender, long now) {
        PlayerStatus s = client.statusOf(sender, now);
        return (s == null || s.isNone()) ? 4581119 : StatusIcon.accentRgb(s);
    }

    /**
     * Only fields declared directly on class_437 are searched. The first List field whose single
     * generic argument is exactly class_4068 wins, and the name lookup is tried only after that. A
     * null result sends attachIfNeeded down its fallback path.
     */
    private static Field findListField() {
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
        // No type info matched: fall back to the field name.
        try {
            Field fallback = class_437.class.getDeclaredField("renderables");
            fallback.setAccessible(true);
            return fallback;
        } catch (ReflectiveOperationException ignored) {
            return null;
        }
    }

    /**
     * A method named addRenderableOnly ends the scan at once. Otherwise the first candidate
     * returning class_4068 is kept, so among several unnamed matches the result depends on
     * reflection order.
     */
    private static Method findAddMethod() {
        Method byName = null;
        Method byType = null;
        for (Method m : class_437.class.getDeclaredMethods()) {
            Class<?>[] params = m.getParameterTypes();
            if (params.length != 1 || params[0] != class_4068.class) continue;
            m.setAccessible(true);
            if ("addRenderableOnly".equals(m.getName())) {
                byName = m;
                break; // the named helper wins
            }
            if (m.getReturnType() == class_4068.class && byType == null) byType = m;
        }
        return byName != null ? byName : byType;
    }

    /**
     * Keeps the class_465 it was built for, so slot coordinates and banner placement are computed
     * against that screen.
     */
    private static final class OverlayRenderable implements class_4068 {
        private final class_465<?> screen;

        OverlayRenderable(class_465<?> screen) {
            this.screen = screen;
        }

        @Override
        public void method_25394(class_332 graphics, int mouseX, int mouseY, float partialTick) {
            StatusClient client = ClientSide.core();
            // Checked every frame, so toggling the setting takes effect without reattaching; a
            // null setting value counts as off.
            if (!Boolean.TRUE.equals(client.settings().get(ClientSettings.ALLOW_HOLO_PINGS))) return;
            long now = System.currentTimeMillis();
            List<HoloState.Event> pings = client.activeLocalScreenPings(now);
            if (pings.isEmpty()) return;
            class_310 mc = class_310.method_1551();
            // Adapter that lets HoloCapture's rectangle drawing fill into this frame's graphics.
            HoloCapture.RectIntSink sink = new HoloCapture.RectIntSink() {
                @Override
                public void fill(int x0, int y0, int x1, int y1, int argb) {
                    graphics.method_25294(x0, y0, x1, y1, argb);
                }
            };
            for (int i = 0; i < pings.size(); i++) {
                HoloState.Event ev = pings.get(i);
                // Only slot pings get a slot highlight, but other actions still reach the banner
                // below.
                if (ev.action() != HoloState.Action.PING_SLOT) continue;
                int[] sc = HoloCapture.slotScreenCoords(screen, ev.slotIndex());
                if (sc == null) continue; // slot not currently visible
                // Clamped so that a creation time later than now gives age 0 rather than a
                // negative age.
                long age = Math.max(0L, now - ev.createdAtMs());
                int accent = accentFor(client, ev.sender(), now);
                HoloCapture.drawSlotPingRects(sink, sc[0], sc[1], accent, age);
            }
            // The banner always shows the last list entry, even if it isn't a slot ping; the list
            // is non-empty here because of the earlier return.
            HoloState.Event latest = pings.get(pings.size() - 1);
            class_2561 banner = HoloCapture.pingBannerComponent(mc, latest);
            int[] box = HoloCapture.bannerGeometry(screen, mc.field_1772.method_27525(banner));
            long age = Math.max(0L, now - latest.createdAtMs());
            int accent = accentFor(client, latest.sender(), now);
            HoloCapture.drawBannerBox(sink, box[0], box[1], box[2], box[3], accent, age);
            // Text is centred on the box, treating box[2] as its width, and sits four pixels below
            // its top; for example, a box at x 100 with width 80 centres the text at 140.
            graphics.method_27534(mc.field_1772, banner, box[0] + box[2] / 2, box[1] + 4, HoloCapture.fadeTextColor(0xF6F8FC, age));
        }
    }
}
