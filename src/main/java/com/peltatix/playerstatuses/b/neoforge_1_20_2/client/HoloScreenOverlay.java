/*
 * Adds one overlay renderable to each open container screen. It does this through reflection on
 * Screen's renderables list and its single-Renderable add method, both looked up once when the
 * class loads. attachIfNeeded may be called repeatedly for the same screen. It scans the list so a
 * screen never gets two overlays, and falls back to a weak reference to the last screen when the
 * list cannot be read. Each frame the overlay reads active screen pings from the StatusClient and
 * draws slot highlights through HoloCapture. It then draws a banner for the newest ping, colored
 * by the sender's status accent.
 */
package com.peltatix.playerstatuses.b.neoforge_1_20_2.client;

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
 * Appends a {@link Renderable} to container screens that draws holo pings over slots and a
 * banner naming the latest ping.
 */
public final class HoloScreenOverlay {
    /**
     * Resolved once at class load. It is null when Screen has neither a List<Renderable> field nor
     * a field named renderables, and then attachIfNeeded takes the weak-reference path.
     */
    private static final Field RENDERABLES_FIELD = findListField();
    /**
     * Null when Screen declares no one-argument method taking a Renderable; the overlay is then
     * added straight into the list, or not at all if the list is unreadable too.
     */
    private static final Method ADD_RENDERABLE_ONLY = findAddMethod();
    /**
     * Remembers the last screen given an overlay without keeping it alive; it is read only when
     * the renderables list cannot be read.
     */
    private static WeakReference<Screen> lastAttached = new WeakReference<>(null);

    private HoloScreenOverlay() {
    }

    public static void attachIfNeeded(Screen screen) {
        // Only container screens have slots to ping; every other screen is left untouched.
        if (!(screen instanceof AbstractContainerScreen<?> container)) {
            return;
        }
        try {
            if (RENDERABLES_FIELD != null) {
                Object raw = RENDERABLES_FIELD.get(screen);
                if (raw instanceof List<?> list) {
                    // An overlay already in the list means this screen was handled before, so
                    // repeated calls add nothing.
                    for (int i = 0; i < list.size(); i++) {
                        if (list.get(i) instanceof OverlayRenderable) {
                            return;
                        }
                    }
                    OverlayRenderable overlay = new OverlayRenderable(container);
                    // The screen's own add method is preferred; adding straight into the list is
                    // the fallback when no such method was found.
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

            // Reached only when the list is unavailable. This identity check is then the only
            // guard against a second overlay, and it only knows the last screen attached.
            if (lastAttached.get() == screen) {
                return;
            }
            // With neither the list nor the add method, no overlay is attached and lastAttached
            // keeps its old value.
            if (ADD_RENDERABLE_ONLY != null) {
                ADD_RENDERABLE_ONLY.invoke(screen, new OverlayRenderable(container));
                lastAttached = new WeakReference<>(screen);
            }
        } catch (ReflectiveOperationException ignored) {
            // Field layout changed; holo ping on inventories skipped.
        }
    }

    /**
     * Uses the sender's status accent, or a fixed default color when the sender has no status or a
     * none status.
     */
    private static int accentFor(StatusClient client, UUID sender, long now) {
        PlayerStatus status = client.statusOf(sender, now);
        if (status == null || status.isNone()) {
            return 0x45E6FF;
        }
        return StatusIcon.accentRgb(status);
    }

    private static Field findListField() {
        // Matches by generic type rather than name. The first declared field typed exactly
        // List<Renderable> wins; a raw List or a List of another element type is skipped.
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
        // Lookup by name is the second try; null is returned when that fails too.
        try {
            Field fallback = Screen.class.getDeclaredField("renderables");
            fallback.setAccessible(true);
            return fallback;
        } catch (ReflectiveOperationException ignored) {
            return null;
        }
    }

    private static Method findAddMethod() {
        Method byName = null;
        Method byType = null;
        // Only methods taking exactly one Renderable qualify, and each one is made accessible as
        // it is met.
        for (Method m : Screen.class.getDeclaredMethods()) {
            Class<?>[] params = m.getParameterTypes();
            if (params.length != 1 || params[0] != Renderable.class) {
                continue;
            }
            m.setAccessible(true);
            // A method named addRenderableOnly ends the search at once. Otherwise the first
            // candidate returning Renderable is kept as the fallback.
            if ("addRenderableOnly".equals(m.getName())) {
                byName = m;
                break;
            }
            if (m.getReturnType() == Renderable.class && byType == null) {
                byType = m;
            }
        }
        return byName != null ? byName : byType;
    }

    /**
     * Keeps the screen it was created for, so slot and banner positions come from that screen's
     * layout.
     */
    private static final class OverlayRenderable implements Renderable {
        private final AbstractContainerScreen<?> screen;

        OverlayRenderable(AbstractContainerScreen<?> screen) {
            this.screen = screen;
        }

        @Override
        public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            StatusClient client = ClientSide.core();
            // Drawing is skipped unless the setting is exactly Boolean.TRUE, so a null value
            // counts as off.
            if (!Boolean.TRUE.equals(client.settings().get(ClientSettings.ALLOW_HOLO_PINGS))) {
                return;
            }
            long now = System.currentTimeMillis();
            List<HoloState.Event> pings = client.activeLocalScreenPings(now);
            if (pings.isEmpty()) {
                return;
            }
            Minecraft mc = Minecraft.getInstance();
            // Adapts HoloCapture's rectangle sink to GuiGraphics.fill so the shared drawing code
            // paints on this screen.
            HoloCapture.RectIntSink sink = new HoloCapture.RectIntSink() {
                @Override
                public void fill(int x0, int y0, int x1, int y1, int argb) {
                    graphics.fill(x0, y0, x1, y1, argb);
                }
            };
            for (int i = 0; i < pings.size(); i++) {
                HoloState.Event ev = pings.get(i);
                // Only slot pings are drawn over slots; a ping with another action can still
                // become the banner below.
                if (ev.action() != HoloState.Action.PING_SLOT) {
                    continue;
                }
                int[] coords = HoloCapture.slotScreenCoords(screen, ev.slotIndex());
                // A null result means the slot index has no position on this screen, so that ping
                // is skipped.
                if (coords == null) {
                    continue;
                }
                // Age is clamped at zero, so a ping stamped slightly in the future draws as brand
                // new.
                long age = Math.max(0L, now - ev.createdAtMs());
                int accent = accentFor(client, ev.sender(), now);
                HoloCapture.drawSlotPingRects(sink, coords[0], coords[1], accent, age);
            }

            // The last element is taken as the newest ping; the list is known non-empty from the
            // check above. Its banner is drawn whether or not it is a slot ping.
            HoloState.Event latest = pings.get(pings.size() - 1);
            net.minecraft.network.chat.Component banner = HoloCapture.pingBannerComponent(mc, latest);
            // box[0] and box[1] are the left and top edges and box[2] is the width, as the
            // centering below reads them. For example, left 10 and width 100 centers the text at x
            // 60, 4 pixels below the top.
            int[] box = HoloCapture.bannerGeometry(screen, mc.font.width(banner));
            long age = Math.max(0L, now - latest.createdAtMs());
            int accent = accentFor(client, latest.sender(), now);
            HoloCapture.drawBannerBox(sink, box[0], box[1], box[2], box[3], accent, age);
            graphics.drawCenteredString(
                    mc.font,
                    banner,
                    box[0] + box[2] / 2,
                    box[1] + 4,
                    HoloCapture.fadeTextColor(0xF6F8FC, age));
        }
    }
}
