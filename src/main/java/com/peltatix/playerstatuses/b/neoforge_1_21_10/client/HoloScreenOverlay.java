/*
 * Attaches a drawing hook to an open container screen so that local slot pings and a banner are
 * painted as part of that screen's own render pass. attachIfNeeded finds the screen's renderable
 * list and an add method through reflection, looked up once when the class loads. It then adds one
 * OverlayRenderable per screen. Each frame, that renderable asks the shared StatusClient for
 * active pings and hands the geometry work to HoloCapture through a sink. The sink forwards fills
 * to GuiGraphics.
 */
package com.peltatix.playerstatuses.b.neoforge_1_21_10.client;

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
 * Draws local screen pings (slot highlights and a banner) on top of an open
 * {@link AbstractContainerScreen}.
 *
 * <p>The overlay is added to the screen's own {@link Renderable} list, found by
 * reflection: first by the field's generic type, then by the field name.</p>
 */
public final class HoloScreenOverlay {
    /**
     * Resolved once at class load; null when neither the generic-type search nor the name lookup
     * finds a field, which sends attachIfNeeded to its remember-the-last-screen path.
     */
    private static final Field RENDERABLES_FIELD = findListField();
    /**
     * Null when Screen declares no one-argument Renderable method; the list path then adds to the
     * list directly, and the fallback path attaches nothing.
     */
    private static final Method ADD_RENDERABLE_ONLY = findAddMethod();
    /**
     * Held weakly so remembering a screen does not keep a closed screen alive; it is only compared
     * by identity to avoid adding the overlay twice.
     */
    private static WeakReference<Screen> lastAttached = new WeakReference<>(null);

    private HoloScreenOverlay() {
    }

    /**
     * Adds the overlay to {@code screen} once, if it is a container screen.
     */
    public static void attachIfNeeded(Screen screen) {
        // Only container screens qualify, because the overlay needs the screen to map slot indices
        // to coordinates; every other screen returns with nothing added.
        if (!(screen instanceof AbstractContainerScreen<?> acs)) {
            return;
        }
        try {
            if (RENDERABLES_FIELD != null) {
                Object raw = RENDERABLES_FIELD.get(screen);
                if (raw instanceof List<?> list) {
                    // Scanning for an existing overlay makes repeated calls on the same screen add
                    // at most one instance.
                    for (int i = 0; i < list.size(); i++) {
                        if (list.get(i) instanceof OverlayRenderable) {
                            return; // already attached
                        }
                    }
                    OverlayRenderable overlay = new OverlayRenderable(acs);
                    // The screen's own add method is preferred; the raw list is changed only when
                    // no such method was found.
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
            // Fallback without access to the list: remember the last screen
            // the overlay was added to, so it is added only once per screen.
            if (lastAttached.get() == screen) {
                return;
            }
            // With neither the list nor a method available, nothing is added and lastAttached is
            // left unchanged, so later calls try again and fail the same way.
            if (ADD_RENDERABLE_ONLY != null) {
                ADD_RENDERABLE_ONLY.invoke(screen, new OverlayRenderable(acs));
                lastAttached = new WeakReference<>(screen);
            }
        } catch (ReflectiveOperationException ignored) {
            // the overlay is simply not shown
        }
    }

    /**
     * Renders with the screen it belongs to, keeping a reference to it so ping slot indices can be
     * turned into on-screen positions.
     */
    private static final class OverlayRenderable implements Renderable {
        private final AbstractContainerScreen<?> screen;

        OverlayRenderable(AbstractContainerScreen<?> screen) {
            this.screen = screen;
        }

        @Override
        public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            StatusClient client = ClientSide.core();
            // Boolean.TRUE.equals treats a missing (null) setting as off.
            if (!Boolean.TRUE.equals(client.settings().get(ClientSettings.ALLOW_HOLO_PINGS))) {
                return;
            }
            long now = System.currentTimeMillis();
            List<HoloState.Event> pings = client.activeLocalScreenPings(now);
            if (pings.isEmpty()) {
                return;
            }
            Minecraft mc = Minecraft.getInstance();
            // Adapts HoloCapture's integer-rectangle callback to this frame's GuiGraphics, so
            // every fill HoloCapture computes lands in the current draw.
            HoloCapture.RectIntSink sink =
                new HoloCapture.RectIntSink() {
                    @Override
                    public void fill(int x0, int y0, int x1, int y1, int argb) {
                        graphics.fill(x0, y0, x1, y1, argb);
                    }
                };
            for (int i = 0; i < pings.size(); i++) {
                HoloState.Event ev = pings.get(i);
                // Only slot pings get a highlight; pings with other actions can still show up in
                // the banner through the latest event below.
                if (ev.action() != HoloState.Action.PING_SLOT) continue;
                int[] coords = HoloCapture.slotScreenCoords(screen, ev.slotIndex());
                if (coords == null) continue;
                // Clamps to zero when the event's timestamp is ahead of the local clock, so fades
                // never see a negative age.
                long age = Math.max(0L, now - ev.createdAtMs());
                int accent = accentFor(client, ev.sender(), now);
                HoloCapture.drawSlotPingRects(sink, coords[0], coords[1], accent, age);
            }
            // The last list element is used as the newest ping; the list is known to be non-empty
            // here because of the earlier return.
            HoloState.Event latest = pings.get(pings.size() - 1);
            Component banner = HoloCapture.pingBannerComponent(mc, latest);
            // box holds x, y, width and height: for x=100 and width=80 the text is centred at
            // 100+40=140, and 4 pixels below the box top.
            int[] box = HoloCapture.bannerGeometry(screen, mc.font.width(banner));
            long age = Math.max(0L, now - latest.createdAtMs());
            int accent = accentFor(client, latest.sender(), now);
            HoloCapture.drawBannerBox(sink, box[0], box[1], box[2], box[3], accent, age);
            graphics.drawCenteredString(mc.font, banner,
                    box[0] + box[2] / 2, box[1] + 4,
                    HoloCapture.fadeTextColor(0xF6F8FC, age));
        }
    }

    /** Accent colour of the sender's status, or a default colour when there is none. */
    private static int accentFor(StatusClient client, UUID sender, long now) {
        PlayerStatus status = client.statusOf(sender, now);
        if (status == null || status.isNone()) {
            return 0x45E6FF;
        }
        return StatusIcon.accentRgb(status);
    }

    /** Finds the {@code List<Renderable>} field declared on {@link Screen}. */
    private static Field findListField() {
        // getDeclaredFields sees only fields declared on Screen itself, not on subclasses.
        for (Field f : Screen.class.getDeclaredFields()) {
            // An exact List.class comparison, so a field declared with any other list type is
            // skipped here.
            if (f.getType() != List.class) continue;
            Type generic = f.getGenericType();
            if (generic instanceof ParameterizedType pt) {
                Type[] args = pt.getActualTypeArguments();
                if (args.length == 1 && args[0] == Renderable.class) {
                    f.setAccessible(true);
                    return f;
                }
            }
        }
        // Fall back to the field name.
        try {
            Field fallback = Screen.class.getDeclaredField("renderables");
            fallback.setAccessible(true);
            return fallback;
        } catch (ReflectiveOperationException ignored) {
            return null;
        }
    }

    /**
     * Scans Screen's declared methods for any that take exactly one parameter of type Renderable.
     */
    private static Method findAddMethod() {
        Method byName = null;
        Method byType = null;
        for (Method m : Screen.class.getDeclaredMethods()) {
            Class<?>[] params = m.getParameterTypes();
            if (params.length != 1 || params[0] != Renderable.class) continue;
            // setAccessible runs on every matching candidate before the name test, so whichever
            // method is returned can be invoked.
            m.setAccessible(true);
            if ("addRenderableOnly".equals(m.getName())) {
                byName = m;
                break;
            }
            // Keeps only the first match. getDeclaredMethods returns methods in no guaranteed
            // order, so with several candidates the choice may vary.
            if (m.getReturnType() == Renderable.class && byType == null) {
                byType = m;
            }
        }
        // Prefer addRenderableOnly by name; otherwise the first method taking and returning a Renderable.
        return byName != null ? byName : byType;
    }
}
