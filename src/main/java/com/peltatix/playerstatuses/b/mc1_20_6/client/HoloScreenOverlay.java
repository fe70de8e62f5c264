/*
 * Adds a drawable to class_465 screens. Each frame it highlights the slots named by active local
 * PING_SLOT events and draws a banner for the newest ping. The list field and add method are found
 * by reflection once, when the class loads. attachIfNeeded uses them to insert one
 * OverlayRenderable per screen, falling back to a direct list add or a weak last-screen check when
 * one of them is missing. HoloCapture does the drawing through a RectIntSink that forwards each
 * rect to the graphics object, coloured by the sender's status accent.
 */
package com.peltatix.playerstatuses.b.mc1_20_6.client;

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
 * Draws local holo screen pings (slot highlights and a banner) on top of
 * container screens.
 */
public final class HoloScreenOverlay {

    /**
     * Null when neither the generic-type scan nor the name lookup finds the field; attachIfNeeded
     * then relies only on the weak-reference check below.
     */
    private static final Field RENDERABLES_FIELD = findListField();
    /**
     * Null when no matching method exists. The overlay is then appended straight to the list, or
     * not attached at all on the fallback path.
     */
    private static final Method ADD_RENDERABLE_ONLY = findAddMethod();
    /**
     * Weak, so a closed screen can still be collected. It is only consulted when the list field is
     * missing, because the list scan already detects duplicates.
     */
    private static WeakReference<class_437> lastAttached = new WeakReference<>(null);

    private HoloScreenOverlay() {
    }

    // Injects our overlay renderable into a container screen's renderable list
    // exactly once. Idempotent per screen instance.
    public static void attachIfNeeded(class_437 screen) {
        // Non-container screens never get the overlay. The pattern variable is the screen the
        // renderable later hands to HoloCapture for slot positions.
        if (!(screen instanceof class_465<?> container)) {
            return;
        }
        try {
            if (RENDERABLES_FIELD != null) {
                Object raw = RENDERABLES_FIELD.get(screen);
                if (raw instanceof List<?> list) {
                    // Scanning the list itself, rather than trusting lastAttached, makes repeated
                    // calls for the same screen harmless even after other screens were attached in
                    // between.
                    for (int i = 0; i < list.size(); i++) {
                        if (list.get(i) instanceof OverlayRenderable) {
                            return; // already attached to this screen
                        }
                    }
                    OverlayRenderable overlay = new OverlayRenderable(container);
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
            // Fallback path (field not found): add only once per screen instance.
            if (lastAttached.get() == screen) {
                return;
            }
            // If neither reflective handle exists, nothing is attached and lastAttached stays
            // unchanged.
            if (ADD_RENDERABLE_ONLY != null) {
                ADD_RENDERABLE_ONLY.invoke(screen, new OverlayRenderable(container));
                lastAttached = new WeakReference<>(screen);
            }
        } catch (ReflectiveOperationException ignored) {
            // Reflection failures just leave the overlay out.
        }
    }

    /**
     * Uses the fixed colour 0x45E6FF when the sender has no status or its status isNone; otherwise
     * uses StatusIcon's accent for that status.
     */
    private static int accentFor(StatusClient client, UUID sender, long now) {
        PlayerStatus status = client.statusOf(sender, now);
        return status != null && !status.isNone() ? StatusIcon.accentRgb(status) : 0x45E6FF;
    }

    // First List<class_4068> field declared in class_437 holds the screen's renderables.
    private static Field findListField() {
        // getDeclaredFields returns fields in no guaranteed order, so "first" means first returned
        // by reflection. A raw List or a List of another element type is skipped.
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
        try { // last resort: look the field up by its unobfuscated name
            Field fallback = class_437.class.getDeclaredField("renderables");
            fallback.setAccessible(true);
            return fallback;
        } catch (ReflectiveOperationException ignored) {
            return null; // feature degrades; never crashes
        }
    }

    /**
     * Prefers a method named addRenderableOnly; otherwise takes the first method seen that both
     * takes and returns a class_4068. Methods with one class_4068 parameter but another return
     * type are made accessible yet never chosen.
     */
    private static Method findAddMethod() {
        Method byName = null;
        Method byType = null;
        for (Method m : class_437.class.getDeclaredMethods()) {
            Class<?>[] params = m.getParameterTypes();
            if (params.length == 1 && params[0] == class_4068.class) {
                m.setAccessible(true);
                if ("addRenderableOnly".equals(m.getName())) {
                    byName = m;
                    // The name match wins outright, so there is no point looking at later methods.
                    break;
                }
                if (m.getReturnType() == class_4068.class && byType == null) {
                    byType = m;
                }
            }
        }
        return byName != null ? byName : byType;
    }

    /**
     * Keeps the container screen it was made for, so slot coordinates are always computed against
     * that same screen.
     */
    private static final class OverlayRenderable implements class_4068 {
        private final class_465<?> screen;

        OverlayRenderable(class_465<?> screen) {
            this.screen = screen;
        }

        @Override
        public void method_25394(class_332 graphics, int mouseX, int mouseY, float partialTick) {
            StatusClient client = ClientSide.core();
            // Read on every frame, so toggling the setting takes effect without re-attaching. A
            // null setting value counts as off.
            if (!Boolean.TRUE.equals(client.settings().get(ClientSettings.ALLOW_HOLO_PINGS))) {
                return;
            }
            long now = System.currentTimeMillis();
            List<HoloState.Event> pings = client.activeLocalScreenPings(now);
            // The early return on an empty list is what makes pings.size() - 1 below valid.
            if (pings.isEmpty()) {
                return;
            }
            class_310 mc = class_310.method_1551();
            HoloCapture.RectIntSink sink = (x0, y0, x1, y1, argb) -> graphics.method_25294(x0, y0, x1, y1, argb);
            for (int i = 0; i < pings.size(); i++) {
                HoloState.Event ev = pings.get(i);
                // Only PING_SLOT events get slot highlights, and events whose slot has no screen
                // coordinates are skipped.
                if (ev.action() != HoloState.Action.PING_SLOT) {
                    continue;
                }
                int[] coords = HoloCapture.slotScreenCoords(screen, ev.slotIndex());
                if (coords == null) {
                    continue;
                }
                // Clamped to zero so a creation time slightly ahead of now is treated as just
                // created.
                long age = Math.max(0L, now - ev.createdAtMs());
                int accent = accentFor(client, ev.sender(), now);
                HoloCapture.drawSlotPingRects(sink, coords[0], coords[1], accent, age);
            }
            // The banner always uses the last event in the list, whatever its action, so a
            // non-slot ping still gets a banner.
            HoloState.Event latest = pings.get(pings.size() - 1);
            class_2561 banner = HoloCapture.pingBannerComponent(mc, latest);
            // Judging by use, box holds x, y, width and height: the text is centred at box[0] +
            // box[2] / 2 and sits 4 pixels below box[1].
            int[] box = HoloCapture.bannerGeometry(screen, mc.field_1772.method_27525(banner));
            long age = Math.max(0L, now - latest.createdAtMs());
            int accent = accentFor(client, latest.sender(), now);
            HoloCapture.drawBannerBox(sink, box[0], box[1], box[2], box[3], accent, age);
            graphics.method_27534(mc.field_1772, banner, box[0] + box[2] / 2, box[1] + 4,
                    HoloCapture.fadeTextColor(0xF6F8FC, age));
        }
    }
}
