/*
 * Injects one drawing component into open container screens, so that active local slot pings and a
 * banner for the most recent ping are painted over the container. Screen's renderables list and
 * its single-Renderable adder are found once by reflection when the class loads. attachIfNeeded
 * uses them to add one OverlayRenderable per screen, and the overlay reads the current pings from
 * the client core on every frame. Reflective failures are swallowed, so where neither member
 * resolves the container shows no overlay.
 */
package com.peltatix.playerstatuses.b.forge_26.client;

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
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;

/**
 * Renderable attached to open container screens so slot pings and the latest
 * ping banner draw over them.
 */
public final class HoloScreenOverlay {
    private HoloScreenOverlay() {}

    /**
     * Null when Screen has neither a List<Renderable> field nor a field named renderables;
     * attachIfNeeded then uses only the adder method.
     */
    private static final Field RENDERABLES_FIELD = findListField();
    /** Screen's single-Renderable adder, resolved reflectively. */
    private static final Method ADD_RENDERABLE_ONLY = findAddMethod();

    /**
     * Matches by generic signature rather than name and returns the first declared field whose
     * type is exactly List<Renderable>; an ArrayList-typed field or a List<Object> is skipped.
     */
    private static Field findListField() {
        for (Field f : Screen.class.getDeclaredFields()) {
            if (f.getType() != List.class) continue;
            Type generic = f.getGenericType();
            if (!(generic instanceof ParameterizedType pt)) continue;
            Type[] args = pt.getActualTypeArguments();
            if (args.length == 1 && args[0] == Renderable.class) {
                f.setAccessible(true);
                return f;
            }
        }
        // Reached only when no field matched by type; a missing field gives null instead of an
        // exception during class initialisation.
        try {
            Field fallback = Screen.class.getDeclaredField("renderables");
            fallback.setAccessible(true);
            return fallback;
        } catch (ReflectiveOperationException ignored) {
            return null;
        }
    }

    /** Prefers addRenderableOnly by name, else any method taking and
     *  returning a Renderable. */
    private static Method findAddMethod() {
        Method byName = null;
        Method byType = null;
        for (Method m : Screen.class.getDeclaredMethods()) {
            Class<?>[] params = m.getParameterTypes();
            if (params.length != 1 || params[0] != Renderable.class) continue;
            m.setAccessible(true);
            // An exact name match wins at once, even over a type match found earlier in the loop.
            if ("addRenderableOnly".equals(m.getName())) {
                byName = m;
                break;
            }
            // Among candidates without that name, the first in getDeclaredMethods order is kept,
            // and that order is not defined by the JVM.
            if (m.getReturnType() == Renderable.class && byType == null) {
                byType = m;
            }
        }
        return byName != null ? byName : byType;
    }

    /** Adds the overlay to a container screen once. */
    public static void attachIfNeeded(Screen screen) {
        if (!(screen instanceof AbstractContainerScreen<?> container)) return;
        try {
            if (RENDERABLES_FIELD != null) {
                // Scanning the live list makes repeated calls for the same screen idempotent,
                // because any OverlayRenderable already present ends the call.
                Object raw = RENDERABLES_FIELD.get(screen);
                if (raw instanceof List<?> list) {
                    for (Object r : list) {
                        if (r instanceof OverlayRenderable) return;
                    }
                    OverlayRenderable overlay = new OverlayRenderable(container);
                    if (ADD_RENDERABLE_ONLY != null) {
                        ADD_RENDERABLE_ONLY.invoke(screen, overlay);
                    } else {
                        // Without the adder, the overlay is appended straight to the list, which
                        // relies on that list accepting additions.
                        @SuppressWarnings("unchecked")
                        List<Object> mutable = (List<Object>) list;
                        mutable.add(overlay);
                    }
                    lastAttached = new WeakReference<>(screen);
                    return;
                }
            }
            // Used when the list cannot be read: identity with the single most recently attached
            // screen is then the only guard against a duplicate overlay.
            if (lastAttached.get() == screen) return;
            if (ADD_RENDERABLE_ONLY != null) {
                ADD_RENDERABLE_ONLY.invoke(screen, new OverlayRenderable(container));
                lastAttached = new WeakReference<>(screen);
            }
        } catch (ReflectiveOperationException ignored) {
            // The overlay is best-effort only.
        }
    }

    /** Accent for a ping: the sender's status color, fixed fallback. */
    private static int accentFor(Minecraft mc, StatusClient client, UUID sender, long now) {
        PlayerStatus status = client.statusOf(sender, now);
        if (status == null || status.isNone()) {
            return 0x45E6FF;
        }
        return StatusIcon.accentRgb(status);
    }

    /**
     * A weak reference, so remembering the last screen does not keep a closed screen from being
     * garbage-collected; it starts out holding null.
     */
    private static WeakReference<Screen> lastAttached = new WeakReference<>(null);

    /** Draws slot pings and the latest ping banner over the container. */
    private static final class OverlayRenderable implements Renderable {
        private final AbstractContainerScreen<?> screen;

        OverlayRenderable(AbstractContainerScreen<?> screen) {
            this.screen = screen;
        }

        @Override
        public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
            StatusClient client = ClientSide.core();
            // A null or non-Boolean setting counts as disabled.
            if (!Boolean.TRUE.equals(client.settings().get(ClientSettings.ALLOW_HOLO_PINGS))) return;

            long now = System.currentTimeMillis();
            List<HoloState.Event> pings = client.activeLocalScreenPings(now);
            if (pings.isEmpty()) return;

            Minecraft mc = Minecraft.getInstance();
            // Adapts GuiGraphicsExtractor.fill to the rect sink that the shared drawing helpers
            // write to.
            HoloCapture.RectIntSink sink = graphics::fill;

            for (HoloState.Event ev : pings) {
                if (ev.action() != HoloState.Action.PING_SLOT) continue;
                int[] coords = HoloCapture.slotScreenCoords(screen, ev.slotIndex());
                if (coords == null) continue;
                // Age is clamped at zero, so a ping stamped ahead of the local clock (for example
                // created at 1500 with now 1000) draws as brand new.
                long age = Math.max(0L, now - ev.createdAtMs());
                int accent = accentFor(mc, client, ev.sender(), now);
                HoloCapture.drawSlotPingRects(sink, coords[0], coords[1], accent, age);
            }

            // The banner always uses the last list element, even when that event is not a slot
            // ping; the isEmpty check above guarantees there is one.
            HoloState.Event latest = pings.get(pings.size() - 1);
            net.minecraft.network.chat.Component banner = HoloCapture.pingBannerComponent(mc, latest);
            int[] box = HoloCapture.bannerGeometry(screen, mc.font.width(banner));
            long age = Math.max(0L, now - latest.createdAtMs());
            int accent = accentFor(mc, client, latest.sender(), now);
            HoloCapture.drawBannerBox(sink, box[0], box[1], box[2], box[3], accent, age);
            // The text is centred at box[0] plus half of box[2] and sits 4 pixels below box[1]; it
            // fades with the same age as its box.
            graphics.centeredText(mc.font, banner, box[0] + box[2] / 2, box[1] + 4,
                    HoloCapture.fadeTextColor(0xF6F8FC, age));
        }
    }
}
